/*
 * Base statement: a function name and a text value attached to one script node. Its execute
 * returns false, so the node's children are not run. Subclasses override execute and read their
 * parameters from the node's children through getParameter.
 */
package wf.rosetta.script;

public class WfScriptStatement {
	//--------------------------------------------------------------------------
	//--
	//-- Fields
	//--
	//--------------------------------------------------------------------------
	protected String mFunction = null;
	protected String mValue = null;
	protected WfScript mScript = null;
	
	//--------------------------------------------------------------------------
	//--
	//-- Constructors
	//--
	//--------------------------------------------------------------------------
	public WfScriptStatement() {

	}
	public WfScriptStatement(WfScript _script) {
		mScript = _script;
	}
	public WfScriptStatement(WfScript _script, String function) {
		mScript = _script;
		mFunction = function;
	}
	
	//--------------------------------------------------------------------------
	//--
	//-- Methods
	//--
	//--------------------------------------------------------------------------
	public WfScriptStatement fromStrings(String[] inputesToParse, WfScript script){
		// Builds a new statement only from a one-element array and returns null otherwise; this
		// instance is left untouched.
		WfScriptStatement statement = null;
		if (inputesToParse.length == 1) {
			statement = new WfScriptStatement(script);
			statement.mFunction = inputesToParse[0];
			statement.mScript = script;
		}
		return statement; 
	}

	public void setFunction(String _function){
		mFunction = _function;
	}
	
	public String getFunction() {
		return mFunction;
	}
	
	public void setValue(String value) {
		mValue = value;
	}
	public String getValue() {
		return mValue;
	}
	
	/**
	 * Returning false tells WfScript.execute not to run this node's children.
	 */
	public boolean execute() {
        return false;
    }

	/**
	 * Subclasses that ignore events need to override only the no-argument form.
	 */
	public boolean execute(int event) {
		return execute();
	}

	/**
	 * The child node whose key is name (a parameter of this statement, read as RemoteStatement
	 * reads its own), or null.
	 */
	protected WfScript getParameter(String name) {
		// The first matching child in sibling order wins, so a repeated key resolves to its first
		// occurrence.
		WfScript param = mScript.getChild();
		while (param != null && (param.getStatement() == null || !name.equals(param.getStatement().getFunction()))) {
			param = param.getSlibing();
		}
		return param;
	}

	protected String getParameterValue(String name) {
		WfScript param = getParameter(name);
		// getParameter only returns nodes that have a statement, so null here means the parameter
		// is missing or has no scalar value.
		return param != null ? param.getStatement().getValue() : null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		// Unset fields print as "null", for example "url null".
		return mFunction + " " + mValue;
	}
	
	/* 
	 * Clear
	 */
	public void dispose() {
		
	}
}
