/*
 * Runs wf command links. Each test launches a cmd page through Engine and clicks links with run.
 * run returns once the controller has no navigating threads and the main looper has been idled, so
 * the queued command has already taken effect. The tests then check the effect on the DB provider,
 * the device content providers, the views and their animations, the note pad activity, the
 * vibrator, the progress dialog, the options menu and the tab widget. back sends a full down and
 * up key pair.
 */
package wf.rosetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListView;

import device.DeviceProvider;
import wf.rosetta_nomap.db.DBProvider;
import wf.rosetta_nomap.notepad.NotePadActivity;
import wf.rosetta_nomap.ui.Screen;

@RunWith(RobolectricTestRunner.class)
public class WfCommandTest {
	/** Clicks a link and waits until its navigate thread is done and the queued command has run. */
	static void run(Engine e, String link) {
		e.click(link);
		Engine.waitFor(() -> e.activity.mController.mNavigatingThreads.isEmpty(), link + " handled");
		// The command was posted to the main looper, so it only runs once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void back(Engine e) {
		// Down followed by up, as one real key press delivers.
		e.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		e.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void dbRowsAreAddedDeletedAndResetAndReadThroughWfDb() {
		Engine e = Engine.launch("cmd/db.html", "Add fruit");
		run(e, "Add fruit");
		run(e, "Add veg");
		run(e, "Delete veg");
		run(e, "Add price");
		// Read directly from DBProvider, not through a page.
		assertEquals("$12", DBProvider.getValue("price"));
		e.click("Read");
		e.waitForText("fruit=apple");
		// veg was deleted, so it reads with an empty value; after Reset, fruit reads empty too.
		e.waitForText("veg=");
		back(e);
		run(e, "Reset");
		e.click("Read");
		e.waitForText("fruit=");
		e.close();
	}

	@Test
	public void calendarEventAndContactReachTheDeviceProviders() {
		// DeviceProvider is registered under both authorities, so the commands' inserts can be
		// read back through read.
		Robolectric.setupContentProvider(DeviceProvider.class, "calendar");
		Robolectric.setupContentProvider(DeviceProvider.class, "contacts");
		Engine e = Engine.launch("cmd/device.html", "Add event");
		run(e, "Add event");
		run(e, "Add contact");
		assertEquals("Dentist Clinic", read("content://calendar/events", "title") + " "
				+ read("content://calendar/events", "eventLocation"));
		assertEquals("Ann", read("content://contacts/people", "name"));
		assertEquals("5551234", read("content://contacts/people/1/phones", "number"));
		assertEquals("ann@example.com", read("content://contacts/people/1/contact_methods", "data"));
		e.close();
	}

	/**
	 * Queries the URI and returns the named column of the first row, or null when there are no
	 * rows.
	 */
	private static String read(String uri, String column) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse(uri), null, null, null, null);
		if (!c.moveToFirst())
			return null;
		String s = c.getString(c.getColumnIndex(column));
		c.close();
		return s;
	}

	@Test
	public void elementIsHiddenAndShownAgain() {
		Engine e = Engine.launch("cmd/elements.html", "Box");
		run(e, "Hide box");
		assertNull(e.findText("Box"));
		run(e, "Show box");
		assertNotNull(e.findText("Box"));
		e.close();
	}

	@Test
	public void blinkAnimatesTheElement() {
		Engine e = Engine.launch("cmd/elements.html", "Box");
		run(e, "Blink box");
		View v = e.findText("Box");
		// Climbs from the label to the first ancestor that holds an animation, since the animation
		// may be on a container; it stops at the root, whose parent is not a View.
		while (shadowOf(v).getAnimations().isEmpty() && v.getParent() instanceof View)
			v = (View) v.getParent();
		assertEquals(1, shadowOf(v).getAnimations().size());
		e.close();
	}

	@Test
	public void notePadIsStartedAndKeepsASavedNote() {
		Engine e = Engine.launch("cmd/misc.html", "Note pad");
		run(e, "Note pad");
		ShadowActivity.IntentForResult started = shadowOf(e.activity).getNextStartedActivityForResult();
		assertEquals(NotePadActivity.class.getName(), started.intent.getComponent().getClassName());
		// Request codes from INTENT_BARCODE on belong to form elements.
		assertTrue(started.requestCode < Screen.INTENT_BARCODE);
		e.close();

		// A new NotePadActivity built from the intent the command started, whose list must not yet
		// hold the note.
		ActivityController<NotePadActivity> pad = Robolectric.buildActivity(NotePadActivity.class, started.intent).setup();
		assertEquals(-1, notes(pad).findIndexOfItemContainingText("Buy milk"));
		// Menu.FIRST opens the add dialog, whose view is the EditText; idling lets the save finish
		// before the activity is destroyed.
		shadowOf(pad.get()).clickMenuItem(Menu.FIRST);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("Buy milk");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		pad.pause().stop().destroy();

		// A second activity from the same intent must find the note at index 0, so the note was
		// stored and not only kept in the first activity.
		pad = Robolectric.buildActivity(NotePadActivity.class, started.intent).setup();
		assertEquals(0, notes(pad).findIndexOfItemContainingText("Buy milk"));
		pad.pause().stop().destroy();
	}

	/**
	 * The list is the first child of the first child of the content view; populateItems makes the
	 * shadow build its rows so text lookups can find them.
	 */
	private static ShadowListView notes(ActivityController<NotePadActivity> pad) {
		ViewGroup content = pad.get().findViewById(android.R.id.content);
		ListView list = (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		ShadowListView shadow = shadowOf(list);
		shadow.populateItems();
		return shadow;
	}

	@Test
	public void vibrateProgressBarAndCloseApp() {
		Engine e = Engine.launch("cmd/misc.html", "Vibrate");
		run(e, "Vibrate");
		Vibrator vibrator = (Vibrator) e.activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibrate command must ask for 1000 ms.
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
		run(e, "Show progress");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		run(e, "Hide progress");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		run(e, "Close");
		assertTrue(e.activity.isFinishing());
		e.close();
	}

	@Test
	public void redirectFollowsTheUrl() {
		Engine e = Engine.launch("cmd/misc.html", "Redirect");
		e.click("Redirect");
		e.waitForText("Add fruit");
		e.close();
	}

	/** A toolbar button's menu item follows hide and show. */
	@Test
	public void toolbarButtonMenuItemIsHiddenAndShownAgain() {
		Engine e = Engine.launch("cmd/elements.html", "Box");
		// The test keeps this one item and checks it after each command, so hide and show must
		// change the same MenuItem object.
		Menu menu = new RoboMenu(e.activity);
		e.activity.onPrepareOptionsMenu(menu);
		MenuItem tools = menu.getItem(0);
		assertEquals("Tools", tools.getTitle().toString());
		run(e, "Hide tools");
		assertFalse(tools.isVisible());
		run(e, "Show tools");
		assertTrue(tools.isVisible());
		e.close();
	}

	/**
	 * An onclick command of a link in a custom tab bar goes through the tab widget. The tab bar's
	 * content is not yet put on screen (navigation's part), so its link is clicked as its view would.
	 */
	@Test
	public void onclickInCustomTabBarRunsTheCommand() {
		Engine e = Engine.launch("cmd/tabs.html", "Box");
		// Calls the click listener of the tab widget's hider element directly with a null view,
		// then idles so the command runs.
		e.activity.mController.mTabWidget.mIDUIElements.get("hider").onClick(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(e.findText("Box"));
		e.close();
	}
}
