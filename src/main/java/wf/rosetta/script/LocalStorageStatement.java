/*
 * Script statement over the key/value store. getItem is the involved case: it builds a throwaway
 * script on the same document from the target string, gives that script's statement the stored
 * value, and executes it. The value therefore reaches the element by the same path as an element
 * assignment written in the page.
 */
package wf.rosetta.script;

import wf.rosetta_nomap.db.DBProvider;

/**
 * "LocalStorage.&lt;function&gt;", the local key/value DB (DBProvider) that pages read as
 * [wf:db:KEY]:
 * <ul>
 * <li>setItem: {"key": k, "value": v} stores v under k.</li>
 * <li>getItem: {"key": k, "target": "&lt;id&gt;.&lt;property&gt;"} sets that element property
 * (as an ElementStatement would) to the value stored under k.</li>
 * <li>removeItem: the value is the key to remove.</li>
 * </ul>
 */
public class LocalStorageStatement extends WfScriptStatement {
	public LocalStorageStatement(WfScript script) {
		super(script);
	}

	@Override
	public boolean execute() {
		if ("setItem".equals(mFunction)) {
			DBProvider.insert(getParameterValue("key"), getParameterValue("value"));
		} else if ("getItem".equals(mFunction)) {
			// A new script rather than mScript, so this statement's own function and value stay
			// untouched.
			WfScript target = new WfScript(mScript.getDocument());
			target.setStatement(getParameterValue("target"));
			// The value is set before execute, since the target statement applies its value when
			// it runs.
			target.getStatement().setValue(DBProvider.getValue(getParameterValue("key")));
			target.execute();
		} else if ("removeItem".equals(mFunction)) {
			// Here the plain value is the key, not a "key" parameter.
			DBProvider.delete(mValue);
		}
		return false;
	}
}
