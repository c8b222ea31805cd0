package wf.rosetta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import wf.rosetta_nomap.ui.PostLoadImageButton;
import wf.rosetta_nomap.utils.Localization;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	static void back(Engine e) {
		e.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static View find(View v, Class<?> c) {
		if (c.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), c);
				if (f != null)
					return f;
			}
		return null;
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
		find(e.root(), PostLoadImageButton.class).performClick();
		e.waitForText("On page C");
		back(e);
		e.waitForText("Text link");
		e.activity.mController.mNeedPromptExit = true;
		back(e);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Localization.getInstance().get(54), shadowOf(prompt).getMessage().toString());
		assertFalse(e.activity.isFinishing());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		e.activity.mController.mNeedPromptExit = false;
		back(e);
		assertTrue(e.activity.isFinishing());
		e.close();
	}
}
