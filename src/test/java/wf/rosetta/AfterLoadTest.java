package wf.rosetta;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a page does once loaded: <meta name="wf_action"> and onload links and forms. */
@RunWith(RobolectricTestRunner.class)
public class AfterLoadTest {
	/**
	 * Counts logged requests with this path. A null query matches any query; otherwise the query
	 * must be equal.
	 */
	static long count(String path, String query) {
		return Engine.SERVER.requests("127.0.0.1").stream()
				.filter(r -> r.path.equals(path) && (query == null || query.equals(r.query))).count();
	}

	static void back(Engine e) {
		// Sends only ACTION_DOWN, with no matching key-up.
		e.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void refreshParentReloadsTheParentWhenGoingBack() {
		Engine e = Engine.launch("elements/parent.html", "Refresh parent");
		long before = count("/elements/parent.html", null);
		e.click("Refresh parent");
		e.waitForText("Child page");
		back(e);
		View shownAtOnce = e.findText("Refresh parent");
		// A new view object with the same text marks the parent as rebuilt after its fetch.
		Engine.waitFor(() -> e.findText("Refresh parent") != shownAtOnce, "the parent to be fetched again and shown");
		assertEquals(before + 1, count("/elements/parent.html", null));
		e.close();
	}

	@Test
	public void refreshAllDropsTheStackedScreens() {
		Engine e = Engine.launch("elements/parent.html", "Refresh all");
		long before = count("/elements/parent.html", null);
		e.click("Refresh all");
		e.waitForText("Child page");
		back(e);
		Engine.waitFor(() -> count("/elements/parent.html", null) == before + 1, "the parent to be fetched again");
		e.waitForText("Refresh all");
		e.close();
	}

	@Test
	public void onloadLinkIsFollowed() {
		Engine e = Engine.launch("elements/parent.html", "Onload link");
		e.click("Onload link");
		e.waitForText("via=onload");
		e.close();
	}

	@Test
	public void onloadFormIsSubmitted() {
		Engine e = Engine.launch("elements/parent.html", "Onload form");
		e.click("Onload form");
		e.waitForText("via=form");
		// Exactly one such text shows that the form led to a single result screen.
		assertEquals(1, e.texts().stream().filter(t -> t.equals("via=form")).count());
		e.close();
	}

	@Test
	public void onloadForegroundAndBackgroundFollowOnlyOnTheirKindOfLoad() {
		Engine e = Engine.launch("elements/parent.html", "Background");
		e.click("Background");
		Engine.waitFor(() -> count("/echo", "via=background") == 1, "the background page's onload_background link");
		// A background load follows only the onload_background link. The foreground click
		// afterwards adds the foreground link without repeating the background one, and no form is
		// sent until Send is clicked.
		assertEquals(0, count("/echo", "via=foreground"));
		e.click("Foreground");
		e.waitForText("via=foreground");
		assertEquals(1, count("/echo", "via=background"));
		assertEquals(0, count("/echo", "via=form"));
		back(e);
		e.click("Send");
		e.waitForText("via=form");
		e.close();
	}
}
