/*
 * Registers a crash-report handler for the activity on a new thread, only if sBugReportEnabled is
 * set before initializeBugReporter runs.
 */
package wf.rosetta_nomap.app;

import android.app.Activity;

import com.nullwire.trace.ExceptionHandler;

public class RosettaBugReporter {
	public static boolean sBugReportEnabled = false;

	static void initializeBugReporter(final Activity act) {
		if (sBugReportEnabled) {
			new Thread() {
				public void run() {
					ExceptionHandler.register(act, "http://debug.example:8888/server.php");
				}
			}.start();
		}

	}
}
