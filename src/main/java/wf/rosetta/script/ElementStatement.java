/*
 * Script statement aimed at a page element by its id. execute looks the id up among the screen's
 * UI elements and lets that element apply the statement, while getNode returns the document node
 * with the same id. If the id is absent or the script has no screen, execute does nothing.
 */
package wf.rosetta.script;

import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.ui.UIElement;

/**
 * "&lt;id&gt;.&lt;property&gt;": hands itself to the replaceContent of the element with that id on
 * the script's screen (text, value, src, href, navigate, bgcolor, onChange; see the elements'
 * overrides). Scripts run on the UI thread (EXECUTE_WF_SCRIPT and the view listeners). It never
 * runs its own body: an onChange body is kept by the element, an onClick body is found through
 * getNode() by UIElement.onClick.
 */
public class ElementStatement extends WfScriptStatement {
	private String mId;

	public ElementStatement(WfScript script, String id) {
		super(script);
		mId = id;
	}

	public Node getNode() {
		// Uses the document's id map, and returns null when no node has the id.
		return mScript.getDocument().mIDNodesDict.get(mId);
	}

	public WfScript getScript() {
		return mScript;
	}

	@Override
	public boolean execute() {
		Screen screen = mScript.getScreen();
		UIElement uiEl = screen != null ? screen.mIDUIElements.get(mId) : null;
		if (uiEl != null) {
			// The element reads the function and value from this statement itself.
			uiEl.replaceContent(this);
		}
		return false;
	}
}
