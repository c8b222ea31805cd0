/*
 * Tests the alerts that hold a link until the user answers. One is a roaming alert, raised after
 * the TelephonyManager shadow reports roaming; the other is a data-usage alert with a checkbox to
 * stop prompting. Titles are looked up by Localization index, and alertShowing polls until the
 * latest AlertDialog is showing with that title. The last test builds EvaluationCopy directly and
 * waits for its toast.
 */
package wf.rosetta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wf.rosetta.ui.RosettaActivity;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.utils.Localization;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	static AlertDialog alertShowing(String title) {
		// String.valueOf turns a null title into "null", so a dialog without a title never matches
		// and the wait keeps polling.
		Engine.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())),
				"the alert " + title);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void roamingAlertHoldsTheLinkUntilAccepted() {
		Engine e = Engine.launch("nav/alerts.html", "Roam");
		TelephonyManager tm = (TelephonyManager) e.activity.getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setIsNetworkRoaming(true);
		e.click("Roam");
		AlertDialog alert = alertShowing(Localization.getInstance().get(20));
		// Checked before the positive button is pressed: the link's page must not load while the
		// alert is up.
		assertNull(e.findText("On page B"));
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		e.waitForText("On page B");
		e.close();
	}

	@Test
	public void dataUsageAlertHoldsTheLinkAndCanStopPrompting() {
		Engine e = Engine.launch("nav/alerts.html", "Data");
		e.click("Data");
		String title = Localization.getInstance().get(57);
		AlertDialog alert = alertShowing(title);
		// Ticks the first checkbox in the dialog's view tree before accepting.
		Engine.all(alert.getWindow().getDecorView(), CheckBox.class).get(0).performClick();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		e.waitForText("On page C");
		NavigationTest.back(e);
		e.click("Data");
		e.waitForText("On page C");
		// Counts every dialog shown with this title during the test; a count of one means the
		// second Data click went through without a prompt.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count());
		e.close();
	}

	@Test
	public void declinedAlertsDropTheLinkAndPromptAgain() {
		Engine e = Engine.launch("nav/alerts.html", "Roam");
		TelephonyManager tm = (TelephonyManager) e.activity.getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setIsNetworkRoaming(true);
		// The number of fetches of both target pages so far; after two declines the sum must be
		// unchanged.
		long fetched = NavigationTest.count("/nav/b.html") + NavigationTest.count("/nav/c.html");
		e.click("Roam");
		alertShowing(Localization.getInstance().get(20)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		String title = Localization.getInstance().get(57);
		e.click("Data");
		AlertDialog first = alertShowing(title);
		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		e.click("Data");
		// A fresh dialog instance shows that declining did not store the choice.
		assertNotSame(first, alertShowing(title));
		assertNotNull(e.findText("Roam"));
		assertEquals(fetched, NavigationTest.count("/nav/b.html") + NavigationTest.count("/nav/c.html"));
		e.close();
	}

	/** The start activity's shell built as an evaluation copy. */
	public static class EvaluationCopy extends RosettaActivity {
		public EvaluationCopy() {
			// Reads the start URL from the system property when constructed, so the property must
			// be set before the activity is built.
			super(System.getProperty(StartActivity.START_URL_PROPERTY), null, true);
		}

		@Override
		public void assignResourceIdToLibrary() {
			UI.SplashScreenResId = R.drawable.splash;
			UI.TitleBarId = R.drawable.title_bar;
		}
	}

	@Test
	public void evaluationCopyShowsItsNotice() {
		System.setProperty(StartActivity.START_URL_PROPERTY, Engine.SERVER.url("nav/b.html"));
		ActivityController<EvaluationCopy> c = Robolectric.buildActivity(EvaluationCopy.class).setup();
		Engine.waitFor(() -> UI.Message.EvaluationCopy.equals(ShadowToast.getTextOfLatestToast()),
				"the evaluation-copy notice");
		c.pause().stop().destroy();
	}
}
