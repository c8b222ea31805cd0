/*
 * Stand-in for the device's own content providers that the engine writes to: the calendar's
 * events (content://calendar/events) and the contacts' people, phones and contact methods
 * (content://contacts/people/...). A test registers it under their authorities with Robolectric.
 * Each insert is kept in memory as a row under its URI's path, numbered from 1 as _id, and a query
 * of that path returns those rows with every column they were given.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DeviceProvider extends ContentProvider {
	private final Map<String, List<ContentValues>> mRows = new HashMap<String, List<ContentValues>>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<ContentValues> rows = mRows.computeIfAbsent(uri.getPath(), p -> new ArrayList<ContentValues>());
		ContentValues row = new ContentValues(values);
		row.put("_id", rows.size() + 1);
		rows.add(row);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<ContentValues> rows = mRows.getOrDefault(uri.getPath(), new ArrayList<ContentValues>());
		TreeSet<String> columns = new TreeSet<String>();
		for (ContentValues row : rows)
			columns.addAll(row.keySet());
		MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
		for (ContentValues row : rows) {
			MatrixCursor.RowBuilder b = cursor.newRow();
			for (String column : columns)
				b.add(row.get(column));
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
