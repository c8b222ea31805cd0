package wf.rosetta.script;

import android.net.Uri;

import java.util.ArrayList;

public class CaseStatement extends WfScriptStatement {
	public CaseStatement(WfScript script, String statement) {
		super(script);
	}

	public static ArrayList<Clause> parse(Uri uri, WfScript script) {
		return new ArrayList<Clause>();
	}

	public static class Clause {
		public boolean hasDbVersion() {
			return false;
		}

		public String toLocalDbWhereClause(ArrayList<String> args) {
			return "";
		}
	}
}
