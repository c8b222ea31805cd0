/*
 * Drives the push receiver by broadcasting the push service's intents into the application, and
 * drives the crash reporter by letting a thread die. It then checks stored preferences,
 * notifications, started services and the requests the page server recorded. The receiver's sender
 * and registration link, and the reporter's switch, are static fields: tests set them directly and
 * tearDown restores them for the next test.
 */
package wf.rosetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pageserver.PageServer;
import wf.rosetta_nomap.app.RosettaBugReporter;
import wf.rosetta_nomap.app.RosettaPushReceiver;

/** Push messages, sent as Google's push service would, and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class PushAndCrashTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		RosettaPushReceiver.sSenderEmail = "";
		RosettaPushReceiver.sRegistrationLink = "";
		RosettaBugReporter.sBugReportEnabled = false;
	}

	private void push(String action, String name, String value) {
		// Every push carries the category and a title extra. Idling the main looper afterwards
		// lets the receiver run before push returns.
		mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent." + action).addCategory("wf.rosetta")
				.putExtra(name, value).putExtra("title", "News"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registrationIsStoredAndReported() {
		RosettaPushReceiver.sSenderEmail = "sender@push.example";
		RosettaPushReceiver.sRegistrationLink = "http://push.example/register";
		Engine e = Engine.launch("smartone/index.html", "SmarTone home");
		// Launching with a sender set and no stored id asks the push service to register.
		Intent register = shadowOf(mApp).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("sender@push.example", register.getStringExtra("sender"));
		push("REGISTRATION", "registration_id", "reg-1");
		// The registration id is kept in the default shared preferences under
		// push_registration_id.
		assertEquals("reg-1", PreferenceManager.getDefaultSharedPreferences(mApp).getString("push_registration_id", ""));
		Engine.waitFor(() -> !Engine.SERVER.requests("push.example").isEmpty(), "the report");
		String query = Engine.SERVER.requests("push.example").get(0).query;
		// The report's query carries the new id first, then a device id.
		assertTrue(query, query.startsWith("registration_id=reg-1&device_id=android-"));
		e.close();
		// With the id stored, a second launch starts no REGISTER service.
		Engine.launch("smartone/index.html", "SmarTone home").close(); // the stored id is kept
		assertNull(shadowOf(mApp).getNextStartedService());
	}

	@Test
	public void registrationIsAskedForAgainAfterAFailedReportAndAfterUnregistering() {
		RosettaPushReceiver.sSenderEmail = "sender@push.example";
		// The report goes to a page the server lacks, so it fails.
		RosettaPushReceiver.sRegistrationLink = Engine.SERVER.url("push/register"); // no such page
		Engine e = Engine.launch("smartone/index.html", "SmarTone home");
		push("REGISTRATION", "registration_id", "reg-1");
		// The id is forgotten once its report fails, so the next launch asks again.
		Engine.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(mApp).getString("push_registration_id", "").isEmpty(),
				"the id that the server did not take to be forgotten");
		e.close();
		RosettaPushReceiver.sRegistrationLink = "http://push.example/register";
		// Clearing the recorded services makes getNextStartedService see only what the next launch
		// starts.
		shadowOf(mApp).clearStartedServices();
		e = Engine.launch("smartone/index.html", "SmarTone home");
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(mApp).getNextStartedService().getAction());
		push("REGISTRATION", "registration_id", "reg-2");
		// Unregistering also forgets the id, so the following launch registers again.
		RosettaPushReceiver.unregister(e.activity);
		e.close();
		shadowOf(mApp).clearStartedServices();
		Engine.launch("smartone/index.html", "SmarTone home").close();
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(mApp).getNextStartedService().getAction());
	}

	@Test
	public void messageShowsNotificationThatOpensTheApp() throws Exception {
		NotificationManager nm = mApp.getSystemService(NotificationManager.class);
		push("RECEIVE", "message", "Hello"); // ignored until the app sets up push
		assertEquals(0, shadowOf(nm).size());
		RosettaPushReceiver.sSenderEmail = "sender@push.example";
		RosettaPushReceiver.sRegistrationLink = "http://push.example/register";
		push("RECEIVE", "message", "Hello");
		Notification n = shadowOf(nm).getNotification(RosettaPushReceiver.ID);
		assertEquals("News", shadowOf(n).getContentTitle());
		assertEquals("Hello", shadowOf(n).getContentText());
		// Sending the notification's PendingIntent starts StartActivity, which Robolectric records
		// as the next started activity.
		n.contentIntent.send();
		assertEquals(StartActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void uncaughtExceptionIsReported() throws Exception {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		RosettaBugReporter.sBugReportEnabled = true;
		Engine e = Engine.launch("smartone/index.html", "SmarTone home");
		try {
			// The reporter installs its handler after launch, so the crash is thrown only once the
			// default handler has changed.
			Engine.waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() != previous, "the crash reporter");
			Thread t = new Thread(() -> {
				throw new IllegalStateException("crash for the report");
			});
			t.start();
			// The uncaught exception handler runs on the dying thread, so joining it lets the
			// handler finish before the request log is read.
			t.join();
			PageServer.Request r = Engine.SERVER.requests("debug.example").get(0);
			assertEquals("POST /server.php", r.method + " " + r.path);
			// The message arrives form-encoded, with its spaces turned into plus signs.
			assertTrue(r.body.contains("crash+for+the+report"));
		} finally {
			// Restored so that a later uncaught exception in the JVM is not reported.
			Thread.setDefaultUncaughtExceptionHandler(previous);
			e.close();
		}
	}
}
