package wf.rosetta.script;

import wf.rosetta_nomap.html.Node;

public class ElementStatement extends WfScriptStatement {
	private String mId;

	public ElementStatement(WfScript script, String id) {
		super(script);
		mId = id;
	}

	public Node getNode() {
		return null;
	}

	public WfScript getScript() {
		return mScript;
	}
}
