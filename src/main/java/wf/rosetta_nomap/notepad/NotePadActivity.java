/*
 * Builds its screen in code: a FrameLayout holds a ListView and a text that shows while the list
 * is empty, and the list is bound through a SimpleCursorAdapter to a cursor from NotePadDatabase.
 * Both dialogs write through mDatabase and then call refresh, which swaps a fresh cursor into
 * mAdapter. onDestroy lets go of the cursor before it closes the database.
 */
package wf.rosetta_nomap.notepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import wf.rosetta_nomap.utils.Localization;

/**
 * A note pad: lists the saved notes, the options menu creates one, and tapping one opens it for
 * reading, editing, saving or deleting. Notes are kept in NotePadDatabase. It always finishes
 * with RESULT_CANCELED, because the caller reads no result.
 */
public class NotePadActivity extends Activity
{
	private static final int MENU_INSERT = Menu.FIRST;

	private NotePadDatabase mDatabase;
	private SimpleCursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set first, so every way out, back included, reports RESULT_CANCELED; nothing in this
		// class sets any other result.
		setResult(RESULT_CANCELED);

		Localization localization = Localization.getInstance();
		setTitle(localization.get(Localization.MEMO));

		mDatabase = new NotePadDatabase(this);

		FrameLayout container = new FrameLayout(this);

		ListView list = new ListView(this);
		list.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(list);

		TextView empty = new TextView(this);
		empty.setPadding(10, 10, 10, 10);
		empty.setText(localization.get(Localization.NO_NOTES));
		container.addView(empty);
		// The list hides itself and shows this text while the adapter has no rows, which is why
		// both views sit in the same FrameLayout.
		list.setEmptyView(empty);

		// Flags 0 means the adapter does not requery on its own, so the list changes only when
		// refresh swaps in a new cursor. The cursor's _id column becomes each row's id.
		mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
				mDatabase.getNotes(), new String[] { NotePadDatabase.BODY },
				new int[] { android.R.id.text1 }, 0);
		list.setAdapter(mAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The adapter's item is its cursor moved to the tapped row; id is that row's ID
				// value, and showNote uses it for the update and the delete.
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				showNote(id, c.getString(c.getColumnIndex(NotePadDatabase.BODY)));
			}
		});

		setContentView(container);
	}

	@Override
	protected void onDestroy()
	{
		// changeCursor(null) closes the adapter's cursor before its database is closed.
		mAdapter.changeCursor(null);
		mDatabase.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, MENU_INSERT, Menu.NONE, Localization.getInstance().get(Localization.INSERT));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_INSERT)
		{
			showNewNote();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An empty editor; SAVE adds its text as a new note.
	 */
	private void showNewNote()
	{
		Localization localization = Localization.getInstance();
		final EditText text = new EditText(this);

		new AlertDialog.Builder(this)
			.setTitle(localization.get(Localization.INSERT))
			.setView(text)
			.setPositiveButton(localization.get(Localization.SAVE),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						// An empty editor stores an empty string, which the NOT NULL body column
						// accepts, and the list then shows a blank row.
						mDatabase.insertNote(text.getText().toString());
						refresh();
					}
				})
			.setNegativeButton(localization.get(Localization.CANCEL), null)
			.show();
	}

	/**
	 * The note's text in an editor; SAVE_NOTE stores the edited text, DELETE_NOTE removes the
	 * note, CANCEL leaves it as it was.
	 */
	private void showNote(final long id, String body)
	{
		Localization localization = Localization.getInstance();
		final EditText text = new EditText(this);
		text.setText(body);

		new AlertDialog.Builder(this)
			.setTitle(localization.get(Localization.VIEW_NOTE))
			.setView(text)
			.setPositiveButton(localization.get(Localization.SAVE_NOTE),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						// Writes by id even when the text is unchanged; if the row with that id is
						// gone, nothing is updated.
						mDatabase.updateNote(id, text.getText().toString());
						refresh();
					}
				})
			.setNeutralButton(localization.get(Localization.DELETE_NOTE),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						mDatabase.deleteNote(id);
						refresh();
					}
				})
			.setNegativeButton(localization.get(Localization.CANCEL), null)
			.show();
	}

	/**
	 * Re-reads the notes into the list; the old cursor is closed.
	 */
	private void refresh()
	{
		// Called after every write, and each call runs a full new query.
		mAdapter.changeCursor(mDatabase.getNotes());
	}
}
