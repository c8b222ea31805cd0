/*
 * Script statement for page navigation, mapping each function onto one controller call; an unknown
 * function does nothing.
 */
package wf.rosetta.script;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.utils.Utils;

/**
 * "Page.&lt;function&gt;", the controller's page operations on WfScript.sController:
 * <ul>
 * <li>refresh: reloads the page; the value, if any, is a wf_style as for a page's refresh
 * (data_update, fetch, force_fetch).</li>
 * <li>delayRefresh: the same after the value's delay in milliseconds.</li>
 * <li>back: goes back (closing the top popup first).</li>
 * <li>closePopup: closes the top popup.</li>
 * <li>redirect: navigates to the value's URL.</li>
 * </ul>
 */
public class PageStatement extends WfScriptStatement {
	public PageStatement(WfScript script) {
		super(script);
	}

	@Override
	public boolean execute() {
		RosettaController controller = WfScript.sController;
		if ("refresh".equals(mFunction)) {
			// refresh is delayRefresh with a delay of 0. The value, null when absent, is passed as
			// the wf_style.
			controller.delayRefresh(0, mValue);
		} else if ("delayRefresh".equals(mFunction)) {
			// A value that doesn't parse gives 0, so "abc" refreshes at once. No wf_style is
			// passed.
			controller.delayRefresh(Utils.tryParse(mValue, 0), null);
		} else if ("back".equals(mFunction)) {
			controller.goBack();
		} else if ("closePopup".equals(mFunction)) {
			controller.popPopup();
		} else if ("redirect".equals(mFunction)) {
			controller.redirect(mValue, "");
		}
		return false;
	}
}
