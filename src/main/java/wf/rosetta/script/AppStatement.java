package wf.rosetta.script;

public class AppStatement extends WfScriptStatement {
	public AppStatement(WfScript script) {
		super(script);
	}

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
