/*
 * Counts elapsed time for one timer declared on a node and, while started, queues its attached
 * script node once per full interval. The manager calls execute every STEP milliseconds.
 */
package wf.rosetta.script;

import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class WfTimer {
    private String mId;
    private int mInterval;
    private boolean mStarted;
    private int mCount = 0;
    private WfScript mScript;

    public void execute() {
        Logging.d(WfScript.TAG, "WfTimer execute " + mId + " " + mStarted);
        // mCount wraps modulo mInterval and fires on zero. An interval of "1.5" gives 1500 ms, so
        // counts run 500, 1000, 0 and fire every 1.5 s. With "0.7", or 700 ms, zero recurs only
        // every 3500 ms.
        mCount += WfTimerManager.STEP;
        mCount %= mInterval;
        if (mCount == 0 && mStarted && mScript != null) {
            // Queued instead of run here, because this is called from the manager's
            // java.util.Timer thread.
            mScript.executeInUiThread(WfScript.EVENT_TIMER_ONTICK);
        }
    }

    public void stop() {
        this.mStarted = false;
    }
    public void start() {
        this.mStarted = true;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public int getInterval() {
        return mInterval;
    }
    public String getId() {
        return mId;
    }

    public void dispose() {
    }

    public static WfTimer createFromNode(Node currentNode) {
        WfTimer timer = null;

        String id = currentNode.getAttribute("id");
        String strInterval = currentNode.getAttribute("interval");
        float interval = Utils.tryParseFloat(strInterval, -1f);
        // The interval is given in seconds. One under 1 ms, missing or unparsable (-1), or a
        // missing id, gives null, which also keeps mInterval at 1 or more for the modulo in
        // execute.
        if (interval * 1000 >= 1 && id != null) {
            timer = new WfTimer();
            interval *= 1000;
            timer.setId(id);
            timer.setInterval((int) interval);
        }
        return timer;
    }

    private void setId(String id) {
        mId = id;
    }
    private void setInterval(int interval) {
        mInterval = interval;
    }

    public void setScript(WfScript script) {
        mScript = script;
    }

    public void setStarted(boolean b) {
        mStarted = b;
    }
}
