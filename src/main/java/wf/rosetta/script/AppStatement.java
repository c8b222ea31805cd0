/*
 * Script statement for app-level actions. execute posts messages to the shared controller rather
 * than acting itself, so the UI work happens when the controller handles them. An alert is queued
 * as an AlertBundle carrying the message and an optional onClose script, for the controller to
 * read when it shows the alert.
 */
package wf.rosetta.script;

import wf.rosetta_nomap.app.RosettaController;

/**
 * "App.&lt;function&gt;", the app operations on WfScript.sController:
 * <ul>
 * <li>alert: shows a message; "App.alert": "text", or "App.alert": {"message": "text", "onClose":
 * {...}} whose onClose body runs when the alert is closed. Alerts queue on _tmpMultiAlertBundles
 * (SHOW_MULTI_ALERT).</li>
 * <li>close: closes the app (CLOSE_APP).</li>
 * <li>showProgressBar, hideProgressBar: SHOW_PROGRESS_BAR, HIDE_PROGRESS_BAR.</li>
 * </ul>
 */
public class AppStatement extends WfScriptStatement {
	public AppStatement(WfScript script) {
		super(script);
	}

	@Override
	public boolean execute() {
		// A static field, so every script drives the same controller.
		RosettaController controller = WfScript.sController;
		if ("alert".equals(mFunction)) {
			// Null when the alert has no onClose parameter.
			WfScript onClose = getParameter("onClose");
			// A plain string value wins. Otherwise the object form's message parameter is used, so
			// "App.alert": "Hi" shows "Hi".
			controller._tmpMultiAlertBundles.add(new AlertBundle(mValue != null ? mValue : getParameterValue("message"),
					onClose != null ? onClose.getChild() : null));
			// The bundle is queued before the message is sent, so it is already in the list when
			// the handler runs.
			controller.sendEmptyMessage(RosettaController.SHOW_MULTI_ALERT);
		} else if ("close".equals(mFunction)) {
			controller.sendEmptyMessage(RosettaController.CLOSE_APP);
		} else if ("showProgressBar".equals(mFunction)) {
			controller.sendEmptyMessage(RosettaController.SHOW_PROGRESS_BAR);
		} else if ("hideProgressBar".equals(mFunction)) {
			controller.sendEmptyMessage(RosettaController.HIDE_PROGRESS_BAR);
		}
		// Returns false for every function; an unknown one does nothing.
		return false;
	}

	/**
	 * Immutable pair of the alert text and the script to run on close. The script may be null.
	 */
	public static class AlertBundle {
		private final String mMessage;
		private final WfScript mScript;

		public AlertBundle(String message, WfScript script) {
			mMessage = message;
			mScript = script;
		}

		public String getMessage() {
			return mMessage;
		}

		public WfScript getScript() {
			return mScript;
		}
	}
}
