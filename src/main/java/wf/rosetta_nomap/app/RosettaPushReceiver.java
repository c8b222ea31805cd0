/*
 * Android C2DM push client. register asks the platform for a registration id unless one is already
 * stored. The receiver takes the REGISTRATION reply, stores the id and reports it to the app
 * server on a background thread, while RECEIVE broadcasts become a notification. The static link
 * and sender fields must be filled before register, since push counts as enabled only when both
 * the sender and the registration link are non-empty.
 */
package wf.rosetta_nomap.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.constants.Variable;

public class RosettaPushReceiver extends BroadcastReceiver {
	private static final String PREF_KEY = "push_registration_id";
	// notification id
	public static final int ID = 19088743;

	public static String sRegistrationLink = "";
	public static String sUnregistrationLink = "";
	public static String sSenderEmail = "";
	public static String sTitle;
	/**
	 * Holds the id last read from preferences or received, and UrlThread sends it in every report.
	 */
	public static String sRegistrationId = "";

	public static boolean isEnabled() {
		return !sSenderEmail.equals("") && !sRegistrationLink.equals("");
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive while push is disabled are ignored, registration replies
		// included.
		if (isEnabled()) {

			if (intent.getAction().equals(
					"com.google.android.c2dm.intent.REGISTRATION")) {
				handleRegistration(context, intent);
			} else if (intent.getAction().equals(
					"com.google.android.c2dm.intent.RECEIVE")) {
				handleMessage(context, intent);
				Log.d("PUSH", "message received");
			}
		}
	}

	private void handleMessage(Context context, Intent intent) {
		String message = intent.getExtras().getString("message");
		String title = intent.getExtras().getString("title");

		// The notification shows the title and message extras, and tapping it opens the app's
		// launch activity.
		Notification notification = new Notification(UI.AppIcon, title,
				System.currentTimeMillis());
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(context, title, message, contentIntent);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(ID, notification);
	}

	private void handleRegistration(Context context, Intent intent) {
		String registration = intent.getStringExtra("registration_id");
		Log.d("PUSH", "registration id received = " + (registration != null));
		// Checked in order: error, then unregistered, then a new id. An error reply stores and
		// reports nothing.
		if (intent.getStringExtra("error") != null) {
			// Registration failed
			Log.d("PUSH",
					"registration id = error" + intent.getStringExtra("error"));
		} else if (intent.getStringExtra("unregistered") != null) {
			new UrlThread(sUnregistrationLink, context).start();
		} else if (registration != null) {
			// The id is saved before it is reported, so a later register does not ask again while
			// the report is still running.
			sRegistrationId = registration;
			saveRegistrationId(context);
			// Send the registration ID to the application server.
			new UrlThread(sRegistrationLink, context).start();
		}
	}

	private static String getRegistrationIdFromPreference(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty default is what register treats as "not registered".
		return pref.getString(PREF_KEY, "");
	}

	private static void saveRegistrationId(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_KEY, sRegistrationId);
		editor.commit();
	}

	/**
	 * Reports the registration to the given link by appending registration_id and device_id as
	 * query parameters. Runs off the calling thread because it does network I/O. When the report
	 * fails or is not answered with 200, the stored id is forgotten, so the next register asks
	 * for a registration again and reports it.
	 */
	private class UrlThread extends Thread {
		String mUrl;
		Context mContext;

		public UrlThread(String url, Context context) {
			mUrl = url;
			mContext = context;
		}

		@Override
		public void run() {
			try {
				Uri u = Uri.parse(mUrl);
				// The builder appends to any existing query; for example, a link ending in "?a=1"
				// gains "&registration_id=...&device_id=...".
				Uri.Builder builder = u.buildUpon();
				builder.appendQueryParameter("registration_id", sRegistrationId);
				builder.appendQueryParameter("device_id", Variable
						.getDeviceId());
				u = builder.build();
				URL url = new URL(u.toString());
				Log.d("PUSH", "url=" + mUrl);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				// getResponseCode is the call that actually sends the request.
				int statusCode = c.getResponseCode();
				Log.d("PUSH", "statusCode = " + statusCode);
				if (statusCode != HttpURLConnection.HTTP_OK)
					throw new IOException("The report was answered with " + statusCode);
			} catch (Exception e) {
				e.printStackTrace();
				PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove(PREF_KEY).commit();
			}
		}
	}

	public static void register(Activity a) {
		// Reloads the stored id on every call, overwriting the static field. The reply arrives
		// later through onReceive.
		sRegistrationId = getRegistrationIdFromPreference(a);

		if (isEnabled() && sRegistrationId.equals("")) {
			Log.d("PUSH", "registering");
			Intent registrationIntent = new Intent(
					"com.google.android.c2dm.intent.REGISTER");
			// The "app" extra carries a PendingIntent that identifies this app, and "sender" names
			// the account allowed to push.
			registrationIntent.putExtra("app", PendingIntent
					.getBroadcast(a, 0, new Intent(),
							0));
			registrationIntent.putExtra("sender", sSenderEmail);
			a.startService(registrationIntent);
		}
	}

	/**
	 * The stored id is forgotten, so a later register asks for a new registration. sRegistrationId
	 * is not cleared here, so the unregistration report sends the current id.
	 */
	public static void unregister(Activity a) {
		if (isEnabled()) {
			PreferenceManager.getDefaultSharedPreferences(a).edit().remove(PREF_KEY).commit();
			Intent unregIntent = new Intent(
					"com.google.android.c2dm.intent.UNREGISTER");
			unregIntent.putExtra("app", PendingIntent.getBroadcast(a, 0,
					new Intent(), 0));
			// The reply comes back as a REGISTRATION broadcast with an "unregistered" extra, which
			// triggers the unregistration report.
			a.startService(unregIntent);
		}
	}
}
