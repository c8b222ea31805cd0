/*
 * Uses Engine to check tab bars: a plain tab bar keeps a separate page stack for each tab, a
 * custom one switches through its wf tab links and draws with native graphics, and a tab-bar page
 * needs a reset link and won't switch tabs while a load is under way.
 */
package wf.rosetta;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import wf.rosetta_nomap.constants.UI;

@RunWith(RobolectricTestRunner.class)
public class TabTest {
	@Test
	public void tabBarKeepsAStackPerTab() {
		Engine e = Engine.launch("nav/tabs.html", "Tab one page");
		e.click("Deeper");
		e.waitForText("On page B");
		e.click("Two");
		e.waitForText("Tab two page");
		// Page B was opened in tab one, so it must not show while tab two is current.
		assertNull(e.findText("On page B"));
		e.click("One");
		e.waitForText("On page B");
		NavigationTest.back(e);
		e.waitForText("Tab one page");
		e.close();
	}

	@Test
	public void customTabBarSwitchesByWfTabLinks() {
		Engine e = Engine.launch("nav/custom.html", "Tab one page");
		e.click("Deeper");
		e.waitForText("On page B");
		e.click("Second");
		e.waitForText("Tab two page");
		// The custom bar's link text changes with the selected tab, so after switching it shows
		// 2nd, and back on tab one it shows Second again.
		e.waitForText("2nd");
		e.click("1st");
		e.waitForText("On page B");
		e.waitForText("Second");
		e.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void customTabBarDraws() {
		Engine e = Engine.launch("nav/custom.html", "Tab one page");
		ElementsTest.draw(e);
		assertNotNull(e.findText("Second"));
		e.close();
	}

	@Test
	public void tabBarNeedsAResetAndHoldsItsTabWhileLoading() {
		Engine e = Engine.launch("nav/totabs.html", "Tabs plain");
		e.click("Tabs plain");
		// Following the plain link with no reset must raise the TabFail toast and leave the page,
		// with its reset link, in place.
		Engine.waitFor(() -> UI.Message.TabFail.equals(ShadowToast.getTextOfLatestToast()), "the tab-bar alert");
		assertNotNull(e.findText("Tabs reset"));
		e.click("Tabs reset");
		e.waitForText("Tab one page");
		// Setting mIsLoading around the click makes it arrive mid-load; the bar must go back to
		// tab 0 and keep tab one's page.
		e.activity.mController.mIsLoading = true;
		e.click("Two");
		e.activity.mController.mIsLoading = false;
		Engine.waitFor(() -> e.activity.mController.mTabHost.getCurrentTab() == 0, "the tab bar set back");
		assertNotNull(e.findText("Tab one page"));
		e.close();
	}
}
