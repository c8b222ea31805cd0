/*
 * Holds a script as a tree of nodes; each node has one statement, a first child and a next
 * sibling, and is built from one JSON key. parse turns keys into statements through setStatement,
 * nested objects and arrays into child chains, and scalar values into statement values. execute
 * runs a node's statement, then its siblings, and runs its children only when the statement
 * reports it ran. executeInUiThread hands a node and an event to the shared controller, which is
 * how timer and network callbacks get scripts run.
 */
package wf.rosetta.script;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.utils.Logging;

public class WfScript {
    //--------------------------------------------------------------------------
    //--
    //-- Constants
    //--
    //--------------------------------------------------------------------------
    public static final String TAG = "WfScript";
    /**
     * The first three event codes pair with "onTick", "onPlay" and "onStop" in correctEvent;
     * EVENT_DEFAULT marks ordinary runs.
     */
    public static final int EVENT_TIMER_ONTICK = 0;
    public static final int EVENT_AUDIO_ONPLAY = 1;
    public static final int EVENT_AUDIO_ONSTOP = 2;
    public static final int EVENT_DEFAULT = 255;

    //--------------------------------------------------------------------------
    //--
    //-- Fields
    //--
    //--------------------------------------------------------------------------
    public static RosettaController sController = null;

    private WfScript mChild;
    private WfScript mSlibing;
    private WfScriptStatement mStatement;
    private Document mDocument;

    //--------------------------------------------------------------------------
    //--
    //-- Constructors
    //--
    //--------------------------------------------------------------------------
    public WfScript(Document doc) {
        mDocument = doc;
    }

    public Screen getScreen() {
        return mDocument != null ? mDocument.mScreen : null;
    }


    //--------------------------------------------------------------------------
    //--
    //-- Methods
    //--
    //--------------------------------------------------------------------------
    public void dispose() {
        if (mChild != null) {
            mChild.dispose();
        }
        if (mSlibing != null) {
            mSlibing.dispose();
        }
        if (mStatement != null) {
            mStatement.dispose();
        }
        mChild = null;
        mSlibing = null;
        mDocument = null;
    }

    /**
     * Picks the statement class from the key. "Remote.load" splits into id "Remote" and function
     * "load", giving a RemoteStatement. "t1.started" gives a TimerStatement for id "t1", and
     * "btn.text" falls through to ElementStatement. The fixed ids are checked first, so
     * "App.onTick" is still an AppStatement. A key with no dot becomes a plain statement, while
     * three or more parts, such as "a.b.c", leave mStatement null.
     */
    public void setStatement(String strStatement) {

        mStatement = null;

        if (strStatement.startsWith("case:wf://test?")) {
            mStatement = new CaseStatement(this, strStatement);
        } else {

            String[] unitsStatement = strStatement.split("\\.");
            if (unitsStatement.length == 2) {
                String id = unitsStatement[0];
                String param = unitsStatement[1];
                if ("App".equals(id)) {
                    mStatement = new AppStatement(this);
                } else if ("Audio".equals(id)) {
                    mStatement = new AudioStatement(this);
                } else if ("LocalStorage".equals(id)) {
                    mStatement = new LocalStorageStatement(this);
                } else if ("Page".equals(id)) {
                    mStatement = new PageStatement(this);
                } else if ("Remote".equals(id)) {
                    mStatement = new RemoteStatement(this);
                } else if ("onTick".equals(param)
                        || "started".equals(param)) {
                    mStatement = new TimerStatement(this, id);
                } else {
                    mStatement = new ElementStatement(this, id);
                }
                mStatement.setFunction(param);
            } else if (unitsStatement.length == 1) {
                mStatement = new WfScriptStatement(this);
                mStatement.setFunction(strStatement);
            }
        }
    }

    public WfScriptStatement getStatement() {
        return mStatement;
    }

    /**
     * The node and its event go into two parallel controller lists in the same order, so the two
     * can be paired by index when EXECUTE_WF_SCRIPT is handled.
     */
    public void executeInUiThread(int event) {
        if (sController != null) {
            sController._tmpWfScripts.add(this);
            sController._tmpWfScriptsEvent.add(event);
            sController.sendEmptyMessage(RosettaController.EXECUTE_WF_SCRIPT);
        }
    }

    /**
     * Never follows this node's own sibling chain, though the child still runs its siblings; the
     * child runs whatever the statement returns.
     */
    public void executeNoSlibing(int event) {
        if (mStatement != null) {
            mStatement.execute(event);
        }
        if (mChild != null) {
            mChild.execute(event);
        }
    }

    public void executeNoSlibing() {
        executeNoSlibing(WfScript.EVENT_DEFAULT);
    }

    public void execute() {
        execute(WfScript.EVENT_DEFAULT);
    }
    /**
     * The base statement returns false, so plain parameter nodes never run their own children.
     */
    public void execute(int event) {
        boolean executed = true;
        Logging.d(TAG, "execute-> statement:" + (mStatement == null) + " "
            + "slibing:" + (mSlibing == null) + " "
            + (mChild == null)
        );
        if (mStatement != null) {
            executed = mStatement.execute(event);
            Logging.d(TAG, "executing statement: " + mStatement.toString() + "Child == null?" + (mChild == null));
        }
        // Siblings are skipped when this node handles the event being delivered. A tick delivered
        // to an "onTick" node runs only that node's body, while under EVENT_DEFAULT the same node
        // lets execution move on to its siblings.
        if (mSlibing != null && (mStatement == null || correctEvent(event, mStatement.getFunction()))) {
            mSlibing.execute(event);
        }
        if (mChild != null && executed == true) {
            mChild.execute(event);
        }
    }

    /**
     * False only when the event matches its handler function, for example EVENT_AUDIO_ONPLAY with
     * "onPlay"; true in every other case, including a null function.
     */
    private static boolean correctEvent(int event, String function) {
        return !(
            (event == EVENT_TIMER_ONTICK && "onTick".equals(function))
                || (event == EVENT_AUDIO_ONSTOP && "onStop".equals(function))
                || (event == EVENT_AUDIO_ONPLAY && "onPlay".equals(function)));
    }
    //--------------------------------------------------------------------------
    //--
    //-- Property Accessors
    //--
    //--------------------------------------------------------------------------
    public WfScript getSlibing() {
        return mSlibing;
    }

    public WfScript getChild() {
        return mChild;
    }

    /**
     * Tries the text as an object first. If that fails, it reads the text as an array whose
     * elements hang under the returned root as its child chain, leaving the root without a
     * statement. Parse errors are printed, not thrown.
     */
    public static WfScript parse(String strInput, Document document) {
        Logging.d(TAG, "Start Parsing");
        JSONObject jsonObject = null;
        WfScript wfScript = new WfScript(document);

        try {
            jsonObject = new JSONObject(strInput);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject != null) {
            parse(wfScript, jsonObject, null);
        }
        else {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(strInput);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            wfScript.mChild = new WfScript(document);
            WfScript.parse(wfScript.mChild, jsonArray, 0);
        }

        Logging.d(TAG, "END Parsing");
        return wfScript;
    }

    /**
     * Turns element i and the ones after it into a sibling chain. The walk to the last sibling is
     * needed because an object element with several keys has already grown siblings:
     * [{"a":1,"b":2},{"c":3}] yields a, b, c. An element that is not an object leaves an empty
     * node in the chain.
     */
    public static void parse(WfScript root, JSONArray jsonArray, int i) {
        if (jsonArray != null
            && i < jsonArray.length()) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject != null) {
                parse(root, jsonObject, null);
            }
            if (i + 1 < jsonArray.length()) {
                while (root.mSlibing != null) {
                    root = root.mSlibing;
                }
                root.mSlibing = new WfScript(root.mDocument);
                parse(root.mSlibing, jsonArray, i + 1);
            }
        }
    }

    /**
     * Each key fills root, and the remaining keys go to a new sibling that shares the same
     * iterator. That recursive call consumes them all, so this loop ends after one pass. An object
     * value becomes a child subtree and an array a child chain. Any other non-null value is stored
     * as text, so true becomes "true"; a JSON null leaves the value unset.
     */
    public static void parse(WfScript root, JSONObject jsonObject, Iterator itKeys) {
        if (itKeys == null) {
            itKeys = jsonObject.keys();
        }
        while(itKeys.hasNext()) {
            String tmpKey = (String) itKeys.next();
            root.setStatement(tmpKey);
            Logging.d(TAG, "tmpKey:" + tmpKey);
            JSONObject tmpJsonObject = jsonObject.optJSONObject(tmpKey);
            if (tmpJsonObject != null) {
                root.mChild = new WfScript(root.mDocument);
                WfScript.parse(root.mChild, tmpJsonObject, null);
            }
            if (root.mChild == null) {
                JSONArray tmpJsonArray = jsonObject.optJSONArray(tmpKey);
                if (tmpJsonArray != null) {
                    root.mChild = new WfScript(root.mDocument);
                    WfScript.parse(root.mChild, tmpJsonArray, 0);
                }
            }

            if (root.mChild == null && false == jsonObject.isNull(tmpKey)) {
                String value = jsonObject.optString(tmpKey);
                if (value != null && root.getStatement() != null) {
                    root.getStatement().setValue(value);
                }
            }

            if (itKeys.hasNext()) {
                root.mSlibing = new WfScript(root.mDocument);
                WfScript.parse(root.mSlibing, jsonObject, itKeys);
            }

        }
    }

    public static StringBuffer toStringBuffer(WfScript root) {
        return toStringBuffer(root, 0);
    }

    /**
     * Depth-first dump with one line per statement: children are indented one tab deeper, siblings
     * stay at the same depth.
     */
    private static StringBuffer toStringBuffer(WfScript root, int level) {
        StringBuffer tabBuffer = new StringBuffer();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < level; ++i) {
            tabBuffer.append("\t");
        }
        buffer.append(tabBuffer);

        if (root.mStatement != null) {
            buffer.append("Statement: " + root.mStatement.toString() + "\n");
        }
        if (root.mChild != null) {
            buffer.append(WfScript.toStringBuffer(root.mChild, level + 1));
        }
        if (root.mSlibing != null) {
            buffer.append(WfScript.toStringBuffer(root.mSlibing, level));
        }
        return buffer;
    }

    public Document getDocument() {
        return mDocument;
    }

    public void setStatement(WfScriptStatement statement) {
        this.mStatement = statement;
    }
}
