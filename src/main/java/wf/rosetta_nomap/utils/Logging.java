/*
 * Wraps android.util.Log so that debug, info, verbose and warning output appears only when two
 * checks pass: a level switch or whitelisted tag allows it, and isMotherAppMobile approves the
 * device. Errors bypass the device check. The device check reads the device ID once and compares
 * it with a fixed list. It caches the answer in static fields shared by every caller.
 */
package wf.rosetta_nomap.utils;

import android.util.Log;

import java.util.ArrayList;

import wf.rosetta_nomap.constants.Variable;

public class Logging {
    private static final String DEBUG_TAG = "DEBUG";
    private static final String TAG = "LOGGING";
    
    public static final String TIME_TAG = "TIME";
    
    private static final boolean SHOW_E = true;
    private static boolean SHOW_V = false;
    private static boolean SHOW_W = false;
    private static boolean SHOW_D = true;
    private static boolean SHOW_I = true;
    
    public static boolean sEnabled = true;
    
    /**
     * Tags here are logged at every level regardless of the SHOW_ flags, though still subject to
     * the device check.
     */
    public static final ArrayList<String> WHITE_LIST;
    
    static {
        WHITE_LIST = new ArrayList<String>();
        WHITE_LIST.add(TIME_TAG);
        WHITE_LIST.add(DEBUG_TAG);
    }
    
    /**
     * Set only after a real ID has been read; until then each call reads the device ID again.
     */
    private static boolean sDeviceChecked = false;
    private static boolean sIsRegisteredDevice = false;
    
    private static boolean sAllMobiles = false;
    
    private static final String[] registeredDeviceIds = new String[] {
            "352000000000001",
            "352000000000002",
            "000000000000000",
            };
    
    /**
     * sAllMobiles returns true before sEnabled is even checked; an ID of "noid" returns false
     * without caching, so a later call tries again.
     */
    public static boolean isMotherAppMobile() {
        if (sAllMobiles) return true;
        
        if (!sEnabled) return false;
        
        if (!sDeviceChecked) {
            String deviceId = Variable.getDeviceIdNoPrefix();
            // Uses Log directly rather than Logging.d, which would call back into this method.
            Log.d(TAG, "deviceId = " + deviceId);
            
            if (deviceId.equals("noid")) {
                return false;
            }
            
            sDeviceChecked = true;
            sIsRegisteredDevice = Utils.arrayContains(registeredDeviceIds, deviceId);
        }
        
        if (sIsRegisteredDevice) {
            Log.d(TAG, ""+sDeviceChecked);
        }
        return sIsRegisteredDevice;
    }

    public static void d(String tag, String body) {
        if ((SHOW_D || inWhiteList(tag)) && isMotherAppMobile()) {
            Log.d(tag, body);
        }
    }

    private static boolean inWhiteList(String tag) {
        return (WHITE_LIST.indexOf(tag) >= 0);
    }

    public static void i(String tag, String body) {
        if ((SHOW_I || inWhiteList(tag)) && isMotherAppMobile()) {
            Log.i(tag, body);
        }
    }

    /**
     * Errors skip both the whitelist and the device check.
     */
    public static void e(String tag, String body) {
        if (SHOW_E) {
            Log.e(tag, body);
        }
    }

    public static void v(String tag, String body) {
        if ((SHOW_V || inWhiteList(tag)) && isMotherAppMobile()) {
            Log.v(tag, body);
        }
    }

    public static void w(String tag, String body) {
        if ((SHOW_W || inWhiteList(tag)) && isMotherAppMobile()) {
            Log.w(tag, body);
        }
    }
}
