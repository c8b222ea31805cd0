/*
 * A picker activity. onCreate queries the legacy People provider for id, name and number and shows
 * each row in a two-line list, and onListItemClick returns the chosen row's id to the caller. The
 * adapter owns the cursor, and onDestroy detaches it so the cursor gets closed.
 */
package wf.rosetta_nomap.hardware;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the device's contacts, name over number, from the same legacy People table that
 * UIContactInputElement reads. Picking one returns its People._ID as the long extra
 * "contact_id" with RESULT_OK; back returns RESULT_CANCELED.
 */
public class ContactsActivity extends ListActivity
{
	private SimpleCursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// _ID must be in the projection, because SimpleCursorAdapter needs an "_id" column.
		Cursor cursor = getContentResolver().query(Contacts.People.CONTENT_URI,
				new String[] { Contacts.People._ID, Contacts.People.NAME, Contacts.People.NUMBER },
				null, null, Contacts.People.DEFAULT_SORT_ORDER);

		mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
				new String[] { Contacts.People.NAME, Contacts.People.NUMBER },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		setListAdapter(mAdapter);
	}

	@Override
	protected void onDestroy()
	{
		// changeCursor closes the old cursor, and this runs before super.onDestroy.
		mAdapter.changeCursor(null);
		super.onDestroy();
	}

	/**
	 * id is the row's People._ID, since the adapter takes item ids from the "_id" column.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Intent data = new Intent();
		data.putExtra("contact_id", id);
		// The result is set before finish, so the caller's onActivityResult receives RESULT_OK and
		// the extra.
		setResult(RESULT_OK, data);
		finish();
	}
}
