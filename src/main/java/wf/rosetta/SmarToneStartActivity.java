/*
 * Start activity for the SmarTone build. Its no-argument constructor, which Android uses to create
 * the activity, passes the app name, start URL and update-log URL to SmarToneActivity, and system
 * properties can override either URL. It adds the app's shared resource ids to the library's own
 * and sets the user agent string.
 */
package wf.rosetta;

import wf.rosetta.ui.smartone.SmarToneActivity;
import wf.rosetta_nomap.http.RequestThread;

/**
 * The SmarTone flavour's start: the start URL from the same setting as StartActivity, the update
 * log from the system property "rosetta.update_log", by default on the update host.
 */
public class SmarToneStartActivity extends SmarToneActivity {
	public static final String UPDATE_LOG_PROPERTY = "rosetta.update_log";

	public SmarToneStartActivity() {
		super("Rosetta", System.getProperty(StartActivity.START_URL_PROPERTY, "http://127.0.0.1:8080/index.html"),
				System.getProperty(UPDATE_LOG_PROPERTY, "http://update.example/update.log"));
	}

	@Override
	public void assignResourceIdToLibrary() {
		// SmarToneActivity's assignment runs first, so the app's ids, set afterwards, win wherever
		// both set the same field.
		super.assignResourceIdToLibrary();
		StartActivity.assignResources();
	}

	@Override
	public void setUserAgent() {
		// A static field, so it applies to every request made after this point.
		RequestThread.USER_AGENT = "Mozilla/5.0 (Android) Rosetta SmarTone/1.0";
	}
}
