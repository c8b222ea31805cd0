package wf.rosetta.script;

public class PageStatement extends WfScriptStatement {
	public PageStatement(WfScript script) {
		super(script);
	}
}
