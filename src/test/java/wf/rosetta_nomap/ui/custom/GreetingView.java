/*
 * An app-style custom view: built from the page element, it adds one greeting TextView, and its
 * two static methods are the hooks that decide which elements it takes and answer action links.
 */
package wf.rosetta_nomap.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.UpdateUIHandler;

/**
 * A custom view as an app supplies one: shown for <wf_custom_view wf_module_id="greeting">, and
 * answering custom_action links by showing the action's path.
 */
public class GreetingView extends CustomView {
	private final TextView mText;

	public GreetingView(Context context, Element el, UpdateUIHandler updateUIHandler, OnNavigateListener nav, int maxWidth) {
		super(context, el, updateUIHandler, nav, maxWidth);
		mText = new TextView(context);
		mText.setText("Hello from the app");
		addView(mText);
	}

	public static boolean checkModuleId(Element el) {
		// The empty default turns a missing attribute into a non-match instead of a null.
		return "greeting".equals(el.getAttribute(ID_ATTRIBUTE_KEY, ""));
	}

	/**
	 * Looks up the view registered as greeting through CustomViewFactory and sets its text to
	 * Action plus the URI path (a path of /wave gives "Action /wave"), then returns
	 * ABORT_NAVIGATION.
	 */
	public static int performGetAction(Uri u, Element el, Activity act, OnNavigateListener nav) {
		((GreetingView) CustomViewFactory.getCustomView("greeting")).mText.setText("Action " + u.getPath());
		return CustomViewFactory.ABORT_NAVIGATION;
	}
}
