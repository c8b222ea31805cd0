/*
 * Launches through Engine and checks that the start page shows and reports to analytics, and that
 * closing the app while a page is still being built leaves a later launch working.
 */
package wf.rosetta;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startPageIsFetchedAndShown() {
		Engine e = Engine.launch("index.html", "Read more");
		e.waitForText("Home");
		assertFalse(Engine.SERVER.requests("analytics.example").isEmpty());
		e.close();
	}

	@Test
	public void closingWhileAPageIsBuiltLeavesTheNextStartWorking() throws Exception {
		Engine e = Engine.launch("home.html", "Read more");
		// Once the count grows, the click's fetch has reached the server; the extra 1.5 seconds
		// lets the screen build begin before close.
		int before = Engine.SERVER.requests().size();
		e.click("Read more");
		// The page is fetched and its screen built off the main thread; the app closes before the
		// main thread shows it.
		while (Engine.SERVER.requests().size() == before)
			Thread.sleep(20);
		Thread.sleep(1500);
		e.close();
		// A launch on another page must still reach that page's text after the interrupted one.
		Engine.launch("more.html", "More to read").close();
	}
}
