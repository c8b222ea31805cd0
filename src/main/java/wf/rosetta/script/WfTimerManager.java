/*
 * Drives page timers from one shared java.util.Timer. Every STEP milliseconds the task walks all
 * registered managers, and each manager advances its started timers. A manager holds one
 * document's timers and is visited only after addManager. start must be called before any ticking
 * happens, and disposeAll stops the shared timer and forgets every manager.
 */
package wf.rosetta.script;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WfTimerManager {
    /**
     * The tick period in milliseconds; WfTimer adds it to its count on every call.
     */
    public static final int STEP = 500;
    private final static int DEFAULT_TIMER_LENGTH = 3;
    private final static int DEFAULT_MANAGER_LENGTH = 5;
    private ArrayList<WfTimer> mTimers;
    private static ArrayList<WfTimerManager> sManagers;
    private static Timer sTimer = null;
    private static TimerTask sTimerTask = null;

    // Static constructor
    static {
        sManagers = new ArrayList<WfTimerManager>(DEFAULT_MANAGER_LENGTH);
    }

    //--------------------------------------------------------------------------
    //--
    //-- Constructors
    //--
    //--------------------------------------------------------------------------
    public WfTimerManager() {
        mTimers = new ArrayList<WfTimer>(DEFAULT_TIMER_LENGTH);
    }

    /**
     * Any previous Timer is cancelled first, so only one task runs; its first run comes one STEP
     * after this call.
     */
    public static void start() {
        if (sTimer != null) {
            sTimer.cancel();
        }
        sTimer = new Timer();
        sTimerTask = new WfTimerManagerTimerTask();
        sTimer.schedule(sTimerTask, STEP, STEP);
    }

    /**
     * The cleared managers are not disposed, and start must be called again before timers resume.
     */
    public static void disposeAll() {
        if (sTimer != null) {
            sTimer.cancel();
            sTimer.purge();
        }
        if (sTimerTask != null) {
            sTimerTask.cancel();
        }
        sManagers.clear();

    }

    public static void addManager(WfTimerManager manager) {
        sManagers.add(manager);
    }
    public static void removeManager(WfTimerManager manager) {
        sManagers.remove(manager);
    }
    public void dispose() {
        if (mTimers != null) {
            WfTimer currentTimer;
            int timersLength = mTimers.size();
            for (int i = 0; i < timersLength; i++) {
                currentTimer = mTimers.get(i);
                currentTimer.dispose();
            }
        }
        // Unregisters this manager so the task stops visiting it; its timers stay in mTimers.
        sManagers.remove(this);
    }
    public void addTimer(WfTimer timer) {
        mTimers.add(timer);

    }
    /**
     * Linear search that stops at the first match, so with duplicate ids the earlier added timer
     * wins; returns null when none matches.
     */
    public WfTimer getTimerById(String id) {
        WfTimer timer = null;
        WfTimer currentTimer;
        String currentId;
        int timersLength = mTimers.size();
        for (int i = 0; i < timersLength && timer == null; i++) {
            currentTimer = mTimers.get(i);
            currentId = currentTimer.getId();
            timer = currentId.equals(id) ? currentTimer: null;
        }
        return timer;
    }
    public void execute() {
        WfTimer currentTimer;
        int timersLength = mTimers.size();
        for (int i = 0; i < timersLength; i++) {
            currentTimer = mTimers.get(i);
            if (currentTimer.isStarted()) {
                currentTimer.execute();
            }
        }
    }

    public static class WfTimerManagerTimerTask extends TimerTask {
        @Override
        public void run() {
            WfTimerManager tempManager;
            // The size is read once at the start of each run, on the Timer's background thread.
            ArrayList<WfTimerManager> managers = sManagers;
            int length = managers.size();
            for (int i = 0; i < length; ++i) {
                tempManager = managers.get(i);
                tempManager.execute();
            }
        }
    }
}
