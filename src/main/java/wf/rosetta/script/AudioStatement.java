package wf.rosetta.script;

public class AudioStatement extends WfScriptStatement {
	public AudioStatement(WfScript script) {
		super(script);
	}
}
