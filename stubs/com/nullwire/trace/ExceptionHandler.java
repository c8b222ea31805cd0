/*
 * Stand-in for the crash reporter com.nullwire.trace (android-remote-stacktrace), which no
 * registry serves: an uncaught exception is posted, as a form with the package name and the stack
 * trace, to the given URL, and then handed on to the handler that was there before.
 */
package com.nullwire.trace;

import android.content.Context;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ExceptionHandler {
	public static boolean register(Context context, final String url) {
		final String packageName = context.getPackageName();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				StringWriter trace = new StringWriter();
				e.printStackTrace(new PrintWriter(trace));
				post(url, packageName, trace.toString());
				if (previous != null)
					previous.uncaughtException(thread, e);
			}
		});
		return true;
	}

	static void post(String url, String packageName, String stackTrace) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String body = "package_name=" + URLEncoder.encode(packageName, "UTF-8")
					+ "&stacktrace=" + URLEncoder.encode(stackTrace, "UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception ignored) {
			// The report is lost; the crash goes on to the previous handler.
		}
	}
}
