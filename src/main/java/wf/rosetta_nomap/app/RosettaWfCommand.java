package wf.rosetta_nomap.app;

import android.net.Uri;
import android.os.Looper;

import wf.rosetta_nomap.db.DBManager;
import wf.rosetta_nomap.hardware.CalendarManager;
import wf.rosetta_nomap.hardware.ContactManager;

/**
 * Runs the wf:// commands of links, forms, onclick expressions and wf_action metas. The host names
 * the command and, for db, calendar and contact, the path names the action:
 * wf://db/add?key=..&value=.., wf://db/delete?key=.., wf://db/query?.., wf://db/reset,
 * wf://calendar/add?title=..&allday=..&dtstart=..&dtend=..&description=..&location=..,
 * wf://contact/add?name=..&phone=..&email=..&birthday=..,
 * wf://show?wf_id=.. and wf://hide?wf_id=.. (any other parameter must match the element's
 * attribute), wf://blink?wf_id=.., wf://notepad, wf://redirect?url=..&wf_style=..,
 * wf://vibrate, wf://close_app, wf://show_progress_bar and wf://hide_progress_bar.
 * Called off the UI thread, the command is queued and run later by the controller's WF_COMMAND
 * message.
 */
public class RosettaWfCommand extends RosettaOwner {
	public RosettaWfCommand(RosettaController controller) {
		super(controller);
	}

	/**
	 * Returns false for an unknown command; a queued command counts as run.
	 */
	public boolean doWFCommand(Uri uri) {
		// A background thread without a looper has a null myLooper, which also differs from the
		// main looper, so it is queued too.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// The URI is queued before the message is sent, so the handler finds it when
			// WF_COMMAND arrives.
			mController._tmpWfCommandUris.add(uri);
			mController.sendEmptyMessage(RosettaController.WF_COMMAND);
			return true;
		}

		String command = uri.getHost();
		String action = uri.getLastPathSegment();
		// An unrecognised db action returns false.
		if (DBManager.WF_COMMAND_PREFIX.equals(command)) {
			if (DBManager.ACTION_ADD.equals(action))
				DBManager.add(uri);
			else if (DBManager.ACTION_DELETE.equals(action))
				DBManager.delete(uri);
			else if (DBManager.ACTION_QUERY.equals(action))
				DBManager.query(uri);
			else if (DBManager.ACTION_RESET.equals(action))
				DBManager.clear();
			else
				return false;
		} else if ("calendar".equals(command) && CalendarManager.COMMAND_ADD.equals(action)) {
			// CalendarManager.add's own result is returned, the only branch where a recognised
			// command can report false.
			return CalendarManager.add(mController.mActivity, mController, uri);
		} else if ("contact".equals(command) && ContactManager.ACTION_ADD.equals(action)) {
			// The contact outcome isn't checked, so a recognised contact command always returns
			// true.
			ContactManager.addContact(mController.mActivity,
					uri.getQueryParameter(ContactManager.PARAMETER_NAME),
					uri.getQueryParameter(ContactManager.PARAMETER_PHONE),
					uri.getQueryParameter(ContactManager.PARAMETER_EMAIL),
					uri.getQueryParameter(ContactManager.PARAMETER_BIRTHDAY));
		} else if ("show".equals(command)) {
			// The whole encoded query is passed on, so wf_id and any attribute filters stay
			// together, still percent-encoded.
			mController.setElementsVisibility(uri.getEncodedQuery(), true);
		} else if ("hide".equals(command)) {
			mController.setElementsVisibility(uri.getEncodedQuery(), false);
		} else if ("blink".equals(command)) {
			// Passes the full URI and leaves the wf_id lookup to the controller.
			mController.blinkElement(uri);
		} else if ("notepad".equals(command)) {
			mController.openNotePad();
		} else if ("redirect".equals(command)) {
			// A missing parameter arrives as null.
			mController.redirect(uri.getQueryParameter("url"), uri.getQueryParameter("wf_style"));
		} else if ("vibrate".equals(command)) {
			mController.vibrate();
		} else if ("close_app".equals(command)) {
			// Posted as a message rather than run directly, even on the UI thread.
			mController.sendEmptyMessage(RosettaController.CLOSE_APP);
		} else if ("show_progress_bar".equals(command)) {
			mController.sendEmptyMessage(RosettaController.SHOW_PROGRESS_BAR);
		} else if ("hide_progress_bar".equals(command)) {
			mController.sendEmptyMessage(RosettaController.HIDE_PROGRESS_BAR);
		} else {
			// Reached for an unknown host, or for a calendar or contact host with any other
			// action.
			return false;
		}
		return true;
	}
}
