/*
 * Conditional statement over the local database. The constructor strips the case: prefix and keeps
 * the rest as a URI, and execute runs that URI through DBProvider.query and holds when anything
 * comes back. parse is the other half: DBProvider calls it to turn the URI's query parameters into
 * Clause objects, each of which yields a WHERE fragment with its operand bound as an argument.
 */
package wf.rosetta.script;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

import wf.rosetta_nomap.db.DBProvider;

/**
 * "case:wf://test?&lt;clauses&gt;": its body runs only when the local DB (DBProvider) holds a row
 * that meets every clause, that is when DBProvider.query gives a row for the same query (so
 * result_filter=is_empty, empty_value and near work here as in wf_source).
 *
 * A clause is a query parameter "subkey&lt;op&gt;=x" (on the Key column) or "value&lt;op&gt;=x" (on
 * the Value column), op being gt, lt, eq, le, ge or li (DBProvider.toSqlLiteOperator), e.g.
 * "subkeyeq=name&valueeq=Bob" or "subkeyli=fav%25". Values compare as text. "db_version" makes
 * DBProvider.query give the DB version instead of rows (so such a case always holds). Other
 * parameters (key, value, result_filter...) are no clauses. parse does not use its script
 * (DBProvider passes null).
 */
public class CaseStatement extends WfScriptStatement {
	private Uri mUri;

	public CaseStatement(WfScript script, String statement) {
		super(script);
		mUri = Uri.parse(statement.substring("case:".length()));
	}

	@Override
	public boolean execute() {
		// The query runs on every execution, so a DB change shows up the next time the case is
		// tested.
		return !DBProvider.query(mUri).isEmpty();
	}

	public static ArrayList<Clause> parse(Uri uri, WfScript script) {
		ArrayList<Clause> clauses = new ArrayList<Clause>();
		// The clause order follows the iteration order of the map that getQueryKey returns.
		for (Map.Entry<String, String> param : DBProvider.getQueryKey(uri).entrySet()) {
			String name = param.getKey();
			if (name.equals("db_version")) {
				// A clause with no column marks the version query, and hasDbVersion tests for it.
				clauses.add(new Clause(null, null, null));
			} else if (name.startsWith("subkey")) {
				// The prefix is cut off by length, so "subkeyge=3" becomes the Key column,
				// operator "ge" and operand "3".
				clauses.add(new Clause(DBProvider.KEY, name.substring(DBProvider.SUBKEY_LENGTH), param.getValue()));
			} else if (name.startsWith("value")) {
				clauses.add(new Clause(DBProvider.VALUE, name.substring(DBProvider.VALUE_LENGTH), param.getValue()));
			}
		}
		return clauses;
	}

	public static class Clause {
		private String mColumn;
		private String mOperator;
		private String mOperand;

		/**
		 * Private, so clauses come only from parse.
		 */
		private Clause(String column, String operator, String operand) {
			mColumn = column;
			mOperator = operator;
			mOperand = operand;
		}

		public boolean hasDbVersion() {
			return mColumn == null;
		}

		/**
		 * "Column op ?" with the operand added to args, or "" (nothing added) for an unknown op.
		 */
		public String toLocalDbWhereClause(ArrayList<String> args) {
			String operator = DBProvider.toSqlLiteOperator(mOperator);
			// An unknown op, such as one from "subkeyxx", yields no text and no argument, which
			// keeps args aligned with the placeholders.
			if (operator.equals("")) {
				return "";
			}
			args.add(mOperand);
			// The operand is bound through args rather than pasted into the SQL text.
			return mColumn + " " + operator + " ?";
		}
	}
}
