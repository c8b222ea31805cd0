/*
 * Checks that StartActivity restores its page stack, form values and per-tab stacks the way
 * Android recreation needs. recreate saves the Engine's activity into a Bundle, closes that
 * activity and sets up a new controller from the bundle. waitFor and back then work on the new
 * activity, which has no Engine around it.
 */
package wf.rosetta;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StateTest {
	/** Saves the activity's state, ends it and starts a new one from that state, as Android does. */
	static ActivityController<StartActivity> recreate(Engine e) {
		// The state must be saved before close, while the first activity is still alive.
		Bundle saved = new Bundle();
		e.controller.saveInstanceState(saved);
		e.close();
		return Robolectric.buildActivity(StartActivity.class).setup(saved);
	}

	/**
	 * Polls the new activity's decor view until a view with the text appears, then looks it up
	 * once more to return it.
	 */
	static View waitFor(ActivityController<StartActivity> c, String text) {
		Engine.waitFor(() -> Engine.find(c.get().getWindow().getDecorView(), text) != null, text);
		return Engine.find(c.get().getWindow().getDecorView(), text);
	}

	static void back(ActivityController<StartActivity> c) {
		// Sends only ACTION_DOWN; the tests that use it still expect the previous page to return.
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void stackAndFormValuesSurviveRecreation() {
		Engine e = Engine.launch("nav/state.html", "To the form");
		e.click("To the form");
		e.waitForText("start");
		e.findText("start").setText("changed");
		e.findText("mail").setText("typed"); // an input type the engine has no class for
		ActivityController<StartActivity> c = recreate(e);
		waitFor(c, "changed");
		waitFor(c, "typed");
		// Going back after recreation must reach the page before the form, which shows the stack
		// itself was restored.
		back(c);
		waitFor(c, "To the form");
		c.pause().stop().destroy();
	}

	@Test
	public void tabsAndTheirStacksSurviveRecreation() {
		Engine e = Engine.launch("nav/tabs.html", "Tab one page");
		e.click("Deeper");
		e.waitForText("On page B");
		e.click("Two");
		e.waitForText("Tab two page");
		ActivityController<StartActivity> c = recreate(e);
		// Tab two must still be current after recreation; tab one is then picked by clicking the
		// parent of its label, and it must come back on page B.
		waitFor(c, "Tab two page");
		((View) waitFor(c, "One").getParent()).performClick();
		waitFor(c, "On page B");
		back(c);
		waitFor(c, "Tab one page");
		c.pause().stop().destroy();
	}
}
