/*
 * Checks how links move between screens: pushing and popping the back stack, replacing or
 * resetting it, fetching in the background, patching a live screen, popups, links that start other
 * apps, and failed loads. back sends only a key-down for the back key, and the tests rely on the
 * activity acting on that alone. started and popupShowing wait for the activity's effect before a
 * test checks it, since the engine acts from background threads.
 */
package wf.rosetta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wf.rosetta_nomap.ui.PostLoadImageButton;
import wf.rosetta_nomap.utils.Localization;
import wf.rosetta_nomap.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	static void back(Engine e) {
		e.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void linksPushBackPopsAndRootExits() {
		Engine e = Engine.launch("nav/links.html", "Text link");
		e.click("Text link");
		e.waitForText("On page B");
		back(e);
		e.click("Button link");
		e.waitForText("On page B");
		back(e);
		e.waitForText("Button link");
		// The image link has no text to click by, so it is found by its class.
		Engine.find(e.root(), PostLoadImageButton.class).performClick();
		e.waitForText("On page C");
		back(e);
		e.waitForText("Text link");
		// Setting the flag directly makes the next back at the root ask before exiting.
		e.activity.mController.mNeedPromptExit = true;
		back(e);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Localization.getInstance().get(54), shadowOf(prompt).getMessage().toString());
		assertFalse(e.activity.isFinishing());
		// Dismissed with the negative button; the flag is then cleared so that the next back exits
		// at once.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		e.activity.mController.mNeedPromptExit = false;
		back(e);
		assertTrue(e.activity.isFinishing());
		e.close();
	}

	static long count(String path) {
		// Counts by exact path among the loopback requests the server reports.
		return Engine.SERVER.requests("127.0.0.1").stream().filter(r -> r.path.equals(path)).count();
	}

	@Test
	public void unchangedReplacesTheScreen() {
		Engine e = Engine.launch("nav/styles.html", "Replace");
		e.click("Replace");
		e.waitForText("On page B");
		back(e);
		assertTrue(e.activity.isFinishing());
		e.close();
	}

	@Test
	public void resetAndStackResetEmptyTheStack() {
		Engine e = Engine.launch("nav/styles.html", "Push");
		e.click("Push");
		e.click("Reset");
		e.waitForText("On page B");
		back(e);
		assertTrue(e.activity.isFinishing());
		e.close();
		e = Engine.launch("nav/styles.html", "Push");
		e.click("Push");
		e.click("Stack reset");
		e.waitForText("On page C");
		back(e);
		assertTrue(e.activity.isFinishing());
		e.close();
	}

	@Test
	public void backgroundFetchesSilentlyAndUpdateScreenReloads() {
		Engine e = Engine.launch("nav/styles.html", "Background");
		e.click("Background");
		// Exactly one fetch of the background page is expected.
		Engine.waitFor(() -> count("/nav/bg.html") == 1, "the background fetch");
		// Taken before Update, so a later count above it proves the page was fetched again.
		long before = count("/nav/styles.html");
		e.click("Update");
		Engine.waitFor(() -> count("/nav/styles.html") > before, "the page fetched again");
		e.waitForText("Replace");
		// The background reply never reaches the screen.
		assertNull(e.findText("Fetched in the background"));
		back(e);
		assertTrue(e.activity.isFinishing());
		e.close();
	}

	@Test
	public void updateScreenOffsetComesOffTypeZeroToo() {
		assertTrue(Utils.hasNavigationType(1000, 0));
	}

	@Test
	public void dataUpdatePatchesTheLiveScreen() {
		Engine e = Engine.launch("nav/styles.html", "Data");
		View data = e.findText("Data");
		e.click("Data");
		e.waitForText("Price 2");
		// The same view instance still shows the button after the update, so the screen was
		// patched in place, not rebuilt.
		assertSame(data, e.findText("Data"));
		assertNull(e.findText("Price 1"));
		e.close();
	}

	static Dialog popupShowing(String text) {
		// Waits until the latest dialog is showing and holds the text, so neither a popup that is
		// still opening nor an older one satisfies it.
		Engine.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& Engine.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null, "a popup with " + text);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void popupsOpenStackAndClose() {
		Engine e = Engine.launch("nav/popups.html", "Popup");
		e.click("Popup");
		Dialog bottom = popupShowing("In the popup");
		assertEquals(Gravity.BOTTOM, bottom.getWindow().getAttributes().gravity);
		// Clicked inside the popup's own window, which Engine.findText does not search.
		Engine.find(bottom.getWindow().getDecorView(), "Stack").performClick();
		Dialog pushed = popupShowing("On page B");
		assertTrue(bottom.isShowing());
		// Back closes only the top popup; the bottom one stays open for the Close below.
		back(e);
		assertFalse(pushed.isShowing());
		Engine.find(bottom.getWindow().getDecorView(), "Close").performClick();
		e.waitForText("On page C");
		assertFalse(bottom.isShowing());
		// Returns from page C so that the Center and Fragment links are on screen again.
		back(e);
		e.click("Center");
		Dialog center = popupShowing("In the popup");
		assertEquals(Gravity.CENTER, center.getWindow().getAttributes().gravity);
		back(e);
		assertFalse(center.isShowing());
		e.click("Fragment");
		popupShowing("Hidden div");
		// The hidden div shows in the popup but not on the page behind it.
		assertNull(e.findText("Hidden div"));
		e.close();
	}

	static Intent started(Engine e) {
		// peek does not consume the intent, so the one waited for is the one taken next. Each call
		// consumes one, so the links are checked in order.
		Engine.waitFor(() -> shadowOf(e.activity).peekNextStartedActivity() != null, "an activity started");
		return shadowOf(e.activity).getNextStartedActivity();
	}

	@Test
	public void specialLinksStartTheirIntents() {
		Engine e = Engine.launch("nav/special.html", "Call");
		e.click("Call");
		Intent i = started(e);
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:12345", i.getDataString());
		e.click("Text");
		i = started(e);
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		assertEquals("smsto:555", i.getDataString());
		assertEquals("hi", i.getStringExtra("sms_body"));
		e.click("Opaque text");
		assertEquals("smsto:556", started(e).getDataString());
		e.click("Mail");
		i = started(e);
		assertEquals("mailto:a@b.example", i.getDataString());
		assertEquals("S", i.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("B", i.getStringExtra(Intent.EXTRA_TEXT));
		e.click("Plain mail");
		assertEquals("mailto:c@b.example", started(e).getDataString());
		e.click("Outside");
		i = started(e);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.example.com/x", i.getDataString());
		e.click("Video");
		i = started(e);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("video/mp4", i.getType());
		assertTrue(i.getDataString().endsWith("/nav/clip.mp4"));
		e.click("Inside");
		Engine.waitFor(() -> Engine.find(e.root(), WebView.class) != null, "the in-app browser");
		// The in-app browser loads the link's page in a WebView instead of starting another app.
		assertTrue(shadowOf((WebView) Engine.find(e.root(), WebView.class)).getLastLoadedUrl().endsWith("/nav/b.html"));
		e.close();
	}

	@Test
	public void backFollowsAHardwareBackLinkAndFailedLoadsAlert() {
		Engine e = Engine.launch("nav/hwback.html", "Away");
		// On this page, back follows the page's hardware back link instead of popping the stack.
		back(e);
		e.waitForText("On page C");
		back(e);
		e.click("Broken");
		// A failed load leaves the current page on screen and only shows this localized toast.
		Engine.waitFor(() -> Localization.getInstance().get(24).equals(ShadowToast.getTextOfLatestToast()),
				"the connection alert");
		assertNotNull(e.findText("Away"));
		assertFalse(e.activity.isFinishing());
		e.close();
		System.setProperty(StartActivity.START_URL_PROPERTY, Engine.SERVER.url("nav/missing.html"));
		// Built by hand because launch would wait for text that a missing start page never shows.
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
		Engine.waitFor(() -> c.get().isFinishing(), "the app closing when its start page fails");
		c.pause().stop().destroy();
	}
}
