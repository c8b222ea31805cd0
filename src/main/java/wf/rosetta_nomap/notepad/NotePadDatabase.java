/*
 * SQLiteOpenHelper creates the notes table on first open and hands out the database. Each method
 * opens the database for reading or writing and runs one query, insert, update or delete on the
 * table, with ids bound as text arguments.
 */
package wf.rosetta_nomap.notepad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The note pad's notes: one table of rows holding an id and the note's text.
 */
public class NotePadDatabase extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "notepad.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_NAME = "notes";
	/**
	 * Named "_id" so a cursor over the table can back a CursorAdapter.
	 */
	public static final String ID = "_id";
	public static final String BODY = "body";

	public NotePadDatabase(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// AUTOINCREMENT keeps ids rising and never reuses a deleted one, so ordering by ID gives
		// insertion order. A null body breaks NOT NULL and makes insert return -1.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ BODY + " TEXT NOT NULL)");
	}

	/**
	 * There is only version 1, so there is nothing to upgrade from.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * All notes, oldest first, with the columns ID and BODY. The caller closes the cursor.
	 */
	public Cursor getNotes()
	{
		return getReadableDatabase().query(TABLE_NAME, new String[] { ID, BODY }, null, null,
				null, null, ID);
	}

	/**
	 * Returns the new note's id, or -1 when the insert failed.
	 */
	public long insertNote(String body)
	{
		ContentValues values = new ContentValues();
		values.put(BODY, body);
		return getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	public void updateNote(long id, String body)
	{
		ContentValues values = new ContentValues();
		values.put(BODY, body);
		// The id is passed as a bound argument; an id with no row changes nothing and raises no
		// error.
		getWritableDatabase().update(TABLE_NAME, values, ID + "=?",
				new String[] { Long.toString(id) });
	}

	public void deleteNote(long id)
	{
		getWritableDatabase().delete(TABLE_NAME, ID + "=?", new String[] { Long.toString(id) });
	}
}
