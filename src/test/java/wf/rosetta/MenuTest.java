/*
 * Checks the title bar and the options menu that a page declares. menu and item are shared with
 * other tests: menu builds the menu the way the activity fills it, and item picks an entry by its
 * title.
 */
package wf.rosetta;

import static org.junit.Assert.*;

import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import wf.rosetta_nomap.utils.Localization;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	static Menu menu(Engine e) {
		Menu m = new RoboMenu(e.activity);
		// The activity fills the menu when it is asked to prepare it, so a fresh menu reflects the
		// current page and the loading state.
		e.activity.onPrepareOptionsMenu(m);
		return m;
	}

	static MenuItem item(Menu m, String title) {
		for (int i = 0; i < m.size(); i++)
			if (title.equals(m.getItem(i).getTitle().toString()))
				return m.getItem(i);
		fail("no menu item " + title);
		// Never reached, because fail throws.
		return null;
	}

	@Test
	public void titleBarShowsThePageTitle() {
		Engine e = Engine.launch("nav/links.html", "Text link");
		assertEquals("Links", e.activity.getTitle().toString());
		assertEquals(2, e.texts().stream().filter("Links"::equals).count());
		e.close();
	}

	@Test
	public void titleBarLinkButtonNavigates() {
		Engine e = Engine.launch("nav/menu.html", "Bar title");
		e.click("Go");
		e.waitForText("On page B");
		e.close();
	}

	@Test
	public void optionsMenuFollowsItemsIsDisabledWhileLoadingAndExits() {
		Engine e = Engine.launch("nav/menu.html", "With a menu");
		Menu m = menu(e);
		assertTrue(item(m, "To B").isEnabled());
		e.activity.onOptionsItemSelected(item(m, "To C"));
		e.waitForText("On page C");
		NavigationTest.back(e);
		e.waitForText("With a menu");
		// Sets the loading flag directly instead of catching a real load while it is in progress.
		e.activity.mController.mIsLoading = true;
		assertFalse(item(menu(e), "To B").isEnabled());
		e.activity.mController.mIsLoading = false;
		e.activity.onOptionsItemSelected(item(menu(e), Localization.getInstance().get(26)));
		assertTrue(e.activity.isFinishing());
		e.close();
	}
}
