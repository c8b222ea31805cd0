/*
 * Binds a statement to a WfTimer found by id, first in the document's timer manager and then in
 * the parent document's. A "started" statement switches the timer on or off from its value. An
 * "onTick" statement registers its own script node with the timer, so each tick queues that node
 * with EVENT_TIMER_ONTICK.
 */
package wf.rosetta.script;

public class TimerStatement extends WfScriptStatement {
    //--------------------------------------------------------------------------
    //--
    //-- Fields
    //--
    //--------------------------------------------------------------------------
    private boolean mIsOnTick;
    private WfTimer mTimer;

    //--------------------------------------------------------------------------
    //--
    //-- Constructors
    //--
    //--------------------------------------------------------------------------
    public TimerStatement(WfScript wfScript, String id) {
        super(wfScript);
        // The timer must be found here because WfScript.setStatement calls setFunction next, and
        // setFunction hands the node to mTimer.
        WfTimer timer = getTimerById(wfScript, id);
        if (timer != null) {
            mTimer = timer;
        }
    }

    //--------------------------------------------------------------------------
    //--
    //-- Methods
    //--
    //--------------------------------------------------------------------------
    public static WfTimer getTimerById(WfScript wfScript, String id) {
        WfTimer timer = null;
        WfTimerManager timerManager = null;
        if (wfScript != null) {
            timerManager = wfScript.getDocument().getWfTimerManager();
        }
        if (timerManager != null) {
            timer = timerManager.getTimerById(id);
        }
        // If not found in the current document, try the parent document.
        if (timer == null
                && wfScript.getDocument().getParent() != null) {
            timerManager = wfScript.getDocument()
                .getParent().getWfTimerManager();
            if (timerManager != null) {
                timer = timerManager.getTimerById(id);
            }
        }
        return timer;
    }

    @Override
    public void setFunction(String value) {
        super.setFunction(value);
        // Any function other than "onTick" is treated by execute as the start/stop switch.
        mIsOnTick = "onTick".equals(mFunction);
        if (mIsOnTick && mTimer != null) {
            mTimer.setScript(mScript);
        }
    }

    @Override
    public boolean execute(int event) {
        boolean executed = false;

        // Returning true lets the node's children run. For "onTick" that happens only on a tick
        // event, so under EVENT_DEFAULT the handler body stays idle. For "started", a value of
        // "true" starts the timer and any other value stops it.
        if (mIsOnTick == false && mTimer != null) {
            mTimer.setStarted("true".equals(mValue));
            executed = true;
        } else if (event == WfScript.EVENT_TIMER_ONTICK && mIsOnTick) {
            executed = true;
        }
        return executed;
    }

    //--------------------------------------------------------------------------
    //--
    //-- Property Accessors
    //--
    //--------------------------------------------------------------------------
    public boolean isOnTick() {
        return mIsOnTick;
    }
}
