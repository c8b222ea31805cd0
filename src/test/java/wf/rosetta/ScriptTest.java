/*
 * Loads pages whose scripts act on launch or on a click, then checks the screen, the alert dialog,
 * the page server's request counts and the local database. Timers are checked by counting requests
 * to the path each timer fetches, over a span during which idle keeps the main looper running.
 */
package wf.rosetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pageserver.PageServer;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.db.DBProvider;

/** Page scripts (<wf_script>): element, App, LocalStorage and case statements, and timers. */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest {
	private static int requests(String path) {
		// Counts by exact path among the loopback requests, so each count includes every fetch
		// made so far.
		int n = 0;
		for (PageServer.Request r : Engine.SERVER.requests("127.0.0.1"))
			if (r.path.equals(path))
				n++;
		return n;
	}

	private static void idle(long millis) {
		// millis must stay under the 20 s limit of waitFor, or the wait fails. The looper keeps
		// running meanwhile, so timers fire.
		long end = System.currentTimeMillis() + millis;
		Engine.waitFor(() -> System.currentTimeMillis() > end, millis + " ms");
	}

	/** The showing alert (UISimpleTextDialog), or null. */
	private static Dialog alert() {
		// The message view id picks out the engine's alert among every dialog that was ever shown.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(UI.AlertDialogMessageId) != null)
				return d;
		return null;
	}

	private static Dialog waitForAlert(String message) {
		Engine.waitFor(() -> alert() != null, "an alert");
		// Checks the first showing alert, so an earlier alert that is still open would fail the
		// check.
		assertEquals(message, ((TextView) alert().findViewById(UI.AlertDialogMessageId)).getText().toString());
		return alert();
	}

	@Test
	public void scriptSetsTextAndImageSrc() {
		Engine e = Engine.launch("script/element.html", "set by script");
		// Polled, since image fetches may land after the launch text is visible.
		Engine.waitFor(() -> requests("/script/pic.png") > 0, "the new src fetched");
		Engine.waitFor(() -> requests("/elements/dot.png") > 0, "the src of a link image that had none fetched");
		e.close();
	}

	@Test
	public void onClickBodyRunsOnClick() {
		Engine e = Engine.launch("script/click.html", "ready");
		assertNull(alert());
		e.click("Tap");
		waitForAlert("clicked");
		e.close();
	}

	@Test
	public void onChangeBodyRunsWhenCheckboxChanges() {
		Engine e = Engine.launch("script/change.html", "ready");
		assertNull(e.findText("changed"));
		Engine.find(e.root(), CheckBox.class).performClick();
		e.waitForText("changed");
		e.close();
	}

	@Test
	public void alertShowsAndItsCloseScriptRuns() {
		Engine e = Engine.launch("script/alert.html", "waiting");
		Dialog d = waitForAlert("Hello alert");
		// Clicking the close icon runs the alert's close script, which writes "closed".
		d.findViewById(UI.AlertDialogCloseIconId).performClick();
		e.waitForText("closed");
		assertFalse(d.isShowing());
		e.close();
	}

	@Test
	public void localStorageKeyIsStoredAndReadBack() {
		Engine e = Engine.launch("script/storage.html", "Bob");
		e.click("Echo");
		e.waitForText("name=Bob");
		e.close();
	}

	@Test
	public void caseBodyRunsOnlyWhenItsConditionHolds() {
		Engine e = Engine.launch("script/case.html", "done");
		assertTrue(e.texts().contains("red holds"));
		assertFalse(e.texts().contains("blue holds"));
		e.close();
	}

	@Test
	public void timerTicksRunsItsBodyAndStops() {
		Engine e = Engine.launch("script/timer.html", "ticked");
		// Counted after launch; if the timer stopped, no tick may follow in the next 1.5 s.
		int ticks = requests("/script/tick.json");
		idle(1500);
		assertEquals(ticks, requests("/script/tick.json"));
		e.close();
	}

	@Test
	public void timerWithoutAnIntervalOrWithAZeroOneLeavesThePageAndItsValidTimerWorking() {
		Engine e = Engine.launch("script/timers.html", "ticked");
		e.close();
	}

	@Test
	public void scriptRunsPastANonObjectEntryAndKeysWithSeveralDots() {
		Engine e = Engine.launch("script/odd.html", "Next page");
		// The value the script stored under odd is read straight from the local database.
		assertEquals("kept", DBProvider.getValue("odd"));
		e.close();
	}

	@Test
	public void resumingDoesNotMultiplyTimerTicks() {
		Engine e = Engine.launch("script/ticking.html", "ticked");
		for (int i = 0; i < 3; i++)
			e.controller.pause().resume();
		int before = requests("/script/tock.json");
		idle(2000);
		int ticks = requests("/script/tock.json") - before;
		assertTrue("ticks in 2 s: " + ticks, ticks <= 5);
		e.close();
	}

	@Test
	public void dbQueryAppliesTheClauses() {
		Engine e = Engine.launch("script/fill.html", "List");
		// The query's clauses keep pear and drop both apple and stone.
		assertTrue(e.texts().contains("pear"));
		assertFalse(e.texts().contains("apple"));
		assertFalse(e.texts().contains("stone"));
		e.close();
	}
}
