package wf.rosetta.script;

public class LocalStorageStatement extends WfScriptStatement {
	public LocalStorageStatement(WfScript script) {
		super(script);
	}
}
