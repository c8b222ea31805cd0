/*
 * Drives SmarToneStartActivity through its start-up checks on a device set up per test. Each test
 * gives launch a SIM operator and a network operator code, and sometimes an active Wi-Fi network
 * or an update-log URL held in a system property. It then waits, through the Engine helpers, for
 * an alert dialog holding some text or for the start page. launch clears the process-wide cached
 * device id so every launch reads the shadowed TelephonyManager again. tearDown destroys the
 * activity and restores the flavour's global analytics, UI and user-agent settings, so these tests
 * don't change the others run in the same process.
 */
package wf.rosetta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.http.AnalyticHook;
import wf.rosetta_nomap.http.RequestThread;

/** The SmarTone flavour's start-up checks, on a device whose SIM and network each test sets. */
@RunWith(RobolectricTestRunner.class)
public class SmarToneTest {
	/**
	 * Read when the class loads, before any launch, so tearDown can put back the user agent as it
	 * was.
	 */
	private static final String USER_AGENT = RequestThread.USER_AGENT;
	/**
	 * Set by every launch; the remind test destroys it by hand and launches again, which replaces
	 * it with the second activity.
	 */
	private ActivityController<SmarToneStartActivity> mController;

	/**
	 * Every setting is made before setup (create, start, resume, visible), so the activity finds
	 * them all when it is created. The start URL points at the test server's SmarTone page.
	 */
	private SmarToneStartActivity launch(String sim, String network) throws Exception {
		System.setProperty(StartActivity.START_URL_PROPERTY, Engine.SERVER.url("smartone/index.html"));
		TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId("356000000000001"); // a phone's IMEI, not one that skips the checks
		shadowOf(tm).setSimOperator(sim);
		shadowOf(tm).setNetworkOperator(network);
		Field id = Variable.class.getDeclaredField("sDeviceId"); // kept for the process
		id.setAccessible(true);
		// setAccessible lets the test write the field whatever its access, and the null target
		// works because the field is static.
		id.set(null, null);
		mController = Robolectric.buildActivity(SmarToneStartActivity.class).setup();
		return mController.get();
	}

	private static AlertDialog waitForDialog(String text) {
		// The latest dialog is null until one is shown, so the null test must come before reading
		// its window; the last argument only describes what is awaited.
		Engine.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& Engine.shows(ShadowAlertDialog.getLatestAlertDialog().getWindow(), text), "a dialog with " + text);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void waitForPage(SmarToneStartActivity a) {
		Engine.waitFor(() -> Engine.shows(a.getWindow(), "SmarTone home"), "the start page");
	}

	@After
	public void tearDown() {
		// Runs the activity down fully so the next test's launch builds a new one.
		mController.pause().stop().destroy();
		// Cleared so an update log set by one test is not read by the next.
		System.clearProperty(SmarToneStartActivity.UPDATE_LOG_PROPERTY);
		// The flavour's settings are process-wide: give the other tests the defaults back.
		AnalyticHook.sEnabled = true;
		UI.AsyncRender = false;
		UI.SplashScreenBgColor = 0;
		RequestThread.USER_AGENT = USER_AGENT;
	}

	@Test
	public void otherCarriersSimShowsErrorAndCloses() throws Exception {
		// With SIM and network both 45400 the exclusive-customer dialog appears, and its positive
		// button must finish the activity.
		SmarToneStartActivity a = launch("45400", "45400");
		waitForDialog("This application is exclusive for SmarTone-Vodafone customers.\n")
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Engine.waitFor(a::isFinishing, "the app to close");
	}

	@Test
	public void carriersSimLoadsStartPage() throws Exception {
		waitForPage(launch("45406", "45406"));
	}

	@Test
	public void roamingAlertGoLoadsStartPage() throws Exception {
		// A SIM of 45406 on network 45400 raises the roaming alert first, and its positive button
		// must go on to the start page.
		SmarToneStartActivity a = launch("45406", "45400");
		waitForDialog("Roaming").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForPage(a);
	}

	@Test
	public void wifiAtHomeShowsError() throws Exception {
		// Set before launch, so the activity finds a connected Wi-Fi network even though the SIM
		// is 45406, which on its own loads the page; the Wi-Fi error dialog is expected instead.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		launch("45406", "45406");
		waitForDialog("此應用程式只供SmarTone-Vodafone SIM Card網絡使用，請關掉wifi再試");
	}

	@Test
	public void newerVersionOffersDownload() throws Exception {
		// The newer log names a later version, and the positive button must open a VIEW intent for
		// the APK that sits beside the log.
		System.setProperty(SmarToneStartActivity.UPDATE_LOG_PROPERTY, "http://update.example/newer.log");
		SmarToneStartActivity a = launch("45406", "45406");
		waitForDialog("下載").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polled because the intent may be started after performClick returns.
		Engine.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, "the download");
		Intent download = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://update.example/rosetta.apk", download.getDataString());
	}

	@Test
	public void versionWithFewerPartsThanOursIsNoUpdate() throws Exception {
		// A one-part version against our two parts must not count as newer, so the page loads with
		// no dialog.
		System.setProperty(SmarToneStartActivity.UPDATE_LOG_PROPERTY, "http://update.example/short.log"); // 1, we are 1.0
		waitForPage(launch("45406", "45406"));
	}

	@Test
	public void versionWithMorePartsThanOursIsAnUpdate() throws Exception {
		System.setProperty(SmarToneStartActivity.UPDATE_LOG_PROPERTY, "http://update.example/longer.log"); // 1.0.1
		launch("45406", "45406");
		waitForDialog("下載");
	}

	@Test
	public void emptyUpdateLogLoadsStartPage() throws Exception {
		System.setProperty(SmarToneStartActivity.UPDATE_LOG_PROPERTY, "http://update.example/empty.log"); // no such log: an empty reply
		waitForPage(launch("45406", "45406"));
	}

	@Test
	public void remindLoadsStartPageAndTheLogIsReadOncePerWeek() throws Exception {
		System.setProperty(SmarToneStartActivity.UPDATE_LOG_PROPERTY, "http://update.example/newer.log");
		SmarToneStartActivity a = launch("45406", "45406");
		// The negative button dismisses the update offer and lets the start page load.
		waitForDialog("稍後再通知我").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitForPage(a);
		// Update-log requests made so far; the relaunch must add none, because the log is read at
		// most once per week.
		int reads = Engine.SERVER.requests("update.example").size();
		// Destroyed by hand before the second launch replaces mController; tearDown then destroys
		// the second one.
		mController.pause().stop().destroy();
		waitForPage(launch("45406", "45406"));
		assertEquals(reads, Engine.SERVER.requests("update.example").size());
	}
}
