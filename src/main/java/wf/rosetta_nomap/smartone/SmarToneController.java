/*
 * Adds launch gating and a periodic update check on top of RosettaController. onCreate registers a
 * phone state listener that remembers the roaming state at startup. onPreLaunch then runs a data
 * usage prompt, SIM and network operator checks and a Wi-Fi check, and finally checkApkUpdate.
 * checkApkUpdate downloads a one-line update log at most once per UpdateTime and either prompts
 * the user or sends handler message 11. The update link, version, date and reminder flag are kept
 * in SharedPreferences named PREFS_NAME, and SmartoneUpdateInfo does the HTTP fetch and the
 * version comparison.
 */
package wf.rosetta_nomap.smartone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.GregorianCalendar;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.http.AnalyticHook;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.utils.Localization;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class SmarToneController extends RosettaController {
	private static final String 	TAG = "SmarToneController";
   
	/**
	 * Both constructors overwrite this default with their startUrl argument.
	 */
	public String cStartUrl = "http://203.0.113.1/title_bar/1.html";
	/**
	 * Address of the update log read by SmartoneUpdateInfo, taken from the constructor's
	 * updateLink.
	 */
	public String UPDATE_LOG = "";
	/**
	 * The constructor appends the name argument, so name "A" gives "SmarTonePrefA" and each named
	 * instance keeps separate update preferences.
	 */
	public String PREFS_NAME = "SmarTonePref";

	// one week in milliseconds
	static public long 	ReminderTime = 604800000L;  
	/**
	 * Minimum gap between update log downloads, measured against the stored lastUpdateCheckTime;
	 * it is also the reminder delay set when the user accepts an update.
	 */
	static public long 	UpdateTime   = 604800000L;  
	protected TelephonyManager 	mTelephonyManager;

	/**
	 * Set only after every launch check passes, so an early return in onPreLaunch leaves it false
	 * and the checks run again on the next call.
	 */
	protected boolean mPrelaunched = 	false;
	private SmartonePhoneStateListener 	mNetworkStateListener;

	// Devices that skip the operator and roaming checks
	private static final String[] IGNORED_DEVICE_IMEI = 	{
	    "000000000000000", 	// used when no device id is available
	    "357988020035049",
	    "358355020024325",
	    "004401027568191",
	    "354957030707999",
	    "354316032480487",
	    "004402140480561",
	    "004402140480488",
	    "354120032031872",
	    "352961040009133",
	    "351751049579512"
	};

	public SmarToneController(String name, String updateLink, String startUrl, Bitmap splash, boolean isEval) {
		super(startUrl, splash, isEval);

		// A start URL containing "chinaliving" switches the shared Localization to Japanese before
		// anything reads it.
		if (startUrl.indexOf("chinaliving") >= 0)
			Localization.getInstance().setCurrentLanguage(Localization.JAPANESE);

		Logging.d("local", Integer.toString(Localization.getInstance().getCurrentLanguage()));

		this.cStartUrl = startUrl;
		this.UPDATE_LOG = updateLink;
		this.PREFS_NAME = this.PREFS_NAME + name;
	}

	public SmarToneController(String name, String updateLink, String startUrl, Bitmap splash) {
		this(name, updateLink, startUrl, splash, false);
	}

	
    public void assignResourceIdToLibrary(){
        // These are static library settings, so they apply to every controller, not just this
        // instance.
        UI.SplashScreenBgColor = Color.rgb(255, 255, 255);
        UI.AsyncRender = false;
        AnalyticHook.sEnabled = false;
    }

   
	@Override
	public void onCreate(Bundle savedInstanceState){
	   super.onCreate(savedInstanceState);
	   // The listener is given the roaming state at creation and finishes the activity if a later
	   // data connection change shows a different state.
	   mNetworkStateListener = new SmartonePhoneStateListener(isNetworkRoaming(), this);
	    
	   mTelephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
	   mTelephonyManager.listen(mNetworkStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	    
	}
	   
    @Override
    public boolean isNetworkRoaming() {
	    	
    	// Returns false for devices on the ignore list; otherwise returns true when the network
    	// operator is non-null and differs from "45406". If the device id lookup throws
    	// NullPointerException, it is printed and the operator check still runs.
    	boolean roaming = false;
    	
	    try{
	    		 String deviceid = Variable.getDeviceIdNoPrefix();
			     // A null id is replaced by the placeholder, which is on the ignore list, so such
			     // devices always count as not roaming.
			     if (deviceid == null) 
					 deviceid = "000000000000000";
			     
			     if (isDeviceIgnoreChecking(deviceid))   return roaming;
	    	}
	    	catch(NullPointerException e){
	    		e.printStackTrace();
	    	}
	    	
	    	TelephonyManager telMan = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
	    	String network_mncmcc = telMan.getNetworkOperator();
	    	
	    	if (network_mncmcc != null && !network_mncmcc.equals("45406")) roaming = true;
    	 
    	 return roaming; 	
	}
    
    public static boolean isDeviceIgnoreChecking(String deviceid){
    	 // Exact string match, so an id with a prefix or different formatting is not ignored.
    	 return Utils.arrayContains(IGNORED_DEVICE_IMEI, deviceid);
    }
    
		
	public boolean isSubscribed() {
		 // Always true, so the update check in onPreLaunch runs whenever the launch checks pass.
		 return(true);
	 }
	 
	@Override
	public void onPreLaunch() {

		if (!mPrelaunched) {
			
			Localization localization = Localization.getInstance();
			
			String deviceid = Variable.getDeviceIdNoPrefix();
			Logging.d("Device", deviceid);
			
			// The data usage alert comes first; when it is shown, nothing else runs in this call
			// and mPrelaunched stays false.
			if (!mDataUsageChecked && !getDataUsageDontPrompt()) {
				showDataUsageAlert(10, 12);
			} else {
				// Devices in the ignore list skip the operator checks
				if (!isDeviceIgnoreChecking(deviceid)) {
				     WifiManager wfm = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
				     boolean isWifi = wfm.isWifiEnabled();

				     TelephonyManager telMan = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
				     
				     String network_mncmcc = telMan.getNetworkOperator();
				     String sim_mncmcc = telMan.getSimOperator();
		
				     // A SIM from another operator stops the launch with an error dialog.
				     if (!sim_mncmcc.equals("45406"))  {
				    	 promptUserError(localization.get(64));
				    	 return;
				     }
		
				    // Outside the home network, run the roaming check once
				     if (!network_mncmcc.equals("45406")) {
					               // Off the home network, the roaming alert is shown and launch
					               // stops until mRoamingChecked is true.
					               if (!mRoamingChecked) {
					            	   mRoaming.showNetworkRoamingAlert();
					            	   return;
					               }
				     } else {
				    	 if(isWifi){
		    			     	ConnectivityManager cm = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		    			
		    			     	NetworkInfo ni = cm.getActiveNetworkInfo();
		    			     	// Having Wi-Fi switched on is not enough; the error is shown only
		    			     	// when the active connection is Wi-Fi.
		    			     	if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {	
		    			     		promptUserError(localization.get(65));	
		    			     		return;
		    			     	}
		    			 }
				     }
				 }
			
				 // Set before the update check, so later onPreLaunch calls do nothing even while
				 // an update prompt is still open.
				 mPrelaunched = true;
				 if (isSubscribed()) {
					 SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
					 GregorianCalendar cal = new GregorianCalendar();
					 long currentTime = cal.getTime().getTime();
					 
					 boolean hasUpdate = checkApkUpdate(settings, currentTime);
					 
					 // When an update is found, the prompt's buttons decide what happens next
					 // instead of message 11.
					 if(!hasUpdate)
						 mHandler.sendEmptyMessage(11);
				  
				}
		  }
		}
	}
	   
	protected boolean checkApkUpdate(SharedPreferences settings, long currentTime) {
		// Null listeners make promptUserUpdate fall back to mUpdateYesListener and
		// mUpdateNoListener.
		return checkApkUpdate(settings, currentTime, null, null);
	}

	protected boolean checkApkUpdate(SharedPreferences settings, long currentTime,
		    final DialogInterface.OnClickListener yesListener,
		    final DialogInterface.OnClickListener  noListener) 
	{
		
		// The default of 0 means the first call always downloads, because currentTime minus 0
		// exceeds UpdateTime.
		long lastUpdateCheckTime = settings.getLong("lastUpdateCheckTime", 0);

		SmartoneUpdateInfo info = null;
		boolean hasUpdate = false;

		// Example: a check three days ago gives 259200000, which is below 604800000, so there is
		// no download, hasUpdate stays false and the reminder flag is cleared.
		if(currentTime - lastUpdateCheckTime > UpdateTime) {
			info = new SmartoneUpdateInfo(UPDATE_LOG, getCurrentVersion());
			// A blocking HTTP request on the calling thread, bounded by a 10 second connect and a
			// 10 second read timeout.
			info.downloadUpdateInfo();
			
			hasUpdate = info.mHasUpdate;

			SharedPreferences.Editor editor = settings.edit();
			// The timestamp is stored even when the download failed, so the next attempt waits a
			// full UpdateTime.
			editor.putLong("lastUpdateCheckTime", currentTime);
			editor.commit();
		}
		
		if(hasUpdate) {
			updateReminderTime(info.mApkUrl, currentTime + ReminderTime, info.mNewVersion, info.mUpdateDate);
			mUpdateLink = info.mApkUrl;
			updateReminderTime(mUpdateLink, currentTime + ReminderTime, info.mNewVersion, info.mUpdateDate);
			promptUserUpdate(info.mNewVersion, info.mUpdateDate, yesListener, noListener);
		} else {
			// Clears only the updateReminder flag; the stored link, version and date stay.
			resetUpdateReminderTime();
		}
		
		return hasUpdate;
	}
	   
	public boolean isNewerVersion(String version) {
		// Compares numerically part by part, so current "1.2" against "1.10" gives [1,2] against
		// [1,10]; at the second part 10 is greater than 2, so the result is true, where a string
		// comparison would say otherwise.
		String currentVersion = getCurrentVersion();
		
		Logging.d("update", currentVersion);
		
		if (version.equals(currentVersion))
		    return false;
			
		int[] currentVersionNos = extractVersion(currentVersion);
		int[] versionNos = extractVersion(version);
		// Missing parts count as 0: "1" is "1.0", and "1.0.1" is newer than "1.0".
		int parts = Math.max(currentVersionNos.length, versionNos.length);
		currentVersionNos = Arrays.copyOf(currentVersionNos, parts);
		versionNos = Arrays.copyOf(versionNos, parts);
		
		for (int i = 0; i < currentVersionNos.length; i++) {
		    if (versionNos[i] > currentVersionNos[i]) {
		    	Logging.d("update", "greater");
		    	return true;
		    }
		    else if (versionNos[i] < currentVersionNos[i]) {
		    	return false;
		    }
		}
		// Reached when all padded parts are equal, e.g. "1.0" against "1", so such versions are
		// not treated as newer.
		return false;
	}

    // The version is the last segment of the user agent
    public String getCurrentVersion() {
    		// For example "X/1.2" yields "1.2"; an agent without "/" yields the whole string.
    		String[] s = RequestThread.USER_AGENT.split("/");
    		return s[s.length - 1];
	 }
	 
	 public static int[] extractVersion(String version) {
		 // Parts that are not plain integers become 0, so "1.2b" gives [1,0].
		 String versions[] = version.split("\\.");
		 int[] version_nos = new int[versions.length];
		 
		 for (int i = 0; i < versions.length; i++) {
			try {
			    version_nos[i] = Integer.parseInt(versions[i]);
			} catch (NumberFormatException e) {
		    	version_nos[i] = 0;
			}
	    }
		
	    return version_nos;
	}
	 
	protected DialogInterface.OnClickListener mUpdateYesListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
				// Opens the browser, pushes the stored reminder out by UpdateTime using the saved
				// link, version and date, then closes the activity.
				launchBrowserForUpdate();
				
				SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
				GregorianCalendar cal = new GregorianCalendar();
				long currentTime = cal.getTime().getTime();

				String updateLink = settings.getString("updateLink", "");
				String updateVersion = settings.getString("updateVersion", "1.1");
				long updateDate = settings.getLong("updateDate", currentTime);
				updateReminderTime(updateLink, currentTime + UpdateTime, updateVersion, updateDate);
				mHandler.sendEmptyMessage(CLOSE_ACTIVITY);
	        }
	    };
	    
	protected DialogInterface.OnClickListener mUpdateNoListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
		   // Declining continues the normal launch by loading the start URL.
		   mHandler.sendEmptyMessage(LOAD_STARTURL);
		}
	    };
	    
	    
	/**
	 * Set by checkApkUpdate or setUpdateLink and opened by launchBrowserForUpdate.
	 */
	private String mUpdateLink = "";
	   
	public void setUpdateLink(String url){
		mUpdateLink = url;
	}

	public String getUpdateLink() {
	        return  mUpdateLink;
	}

	public void  promptUserUpdate(String updateVersion, long updateDate){
	     promptUserUpdate(updateVersion, updateDate, mUpdateYesListener, mUpdateNoListener);
	}

	public void promptUserUpdate(String updateVersion, long updateDate, 
		    final DialogInterface.OnClickListener yesListener,
		    final DialogInterface.OnClickListener  noListener) {

		// Either listener being null routes to the two-argument overload, whose default listeners
		// are non-null, so this branch runs at most once per call.
		if(yesListener == null || noListener == null) {
			promptUserUpdate(updateVersion, updateDate);
			return;
		}
		
		GregorianCalendar c = new GregorianCalendar();
		c.setTimeInMillis(updateDate);
		
		Localization localization = Localization.getInstance();
		String title = localization.get(Localization.UPDATE_TITLE);
	    String message = localization.get(Localization.UPDATE_MESSAGE);
	    String updateDownload = localization.get(Localization.UPDATE_DOWNLOAD);
	    String updateReminder = localization.get(Localization.UPDATE_REMINDER);
	     
	    final AlertDialog.Builder b = new AlertDialog.Builder(this.mActivity);
	     
	    b.setTitle(title);
	    // The localized format receives the current version, the new version and a calendar
	    // holding the update date.
	    b.setMessage(String.format(message, getCurrentVersion(), updateVersion, c));
	    b.setPositiveButton(updateDownload, yesListener);
	    b.setNegativeButton(updateReminder, noListener);
	    // Not cancelable, so the user must choose one of the two buttons to move on.
	    b.setCancelable(false);
			
		// Showing is posted to mHandler, so this method can be called from the thread that ran the
		// download.
		mHandler.post(new Runnable() {
	         @Override
	         public void run() {
	        	 b.show();
	         }
	    	});
		}
	    
	    public void launchBrowserForUpdate() {
	        Intent intent = new Intent(Intent.ACTION_VIEW, 	Uri.parse(mUpdateLink));
			// Opens mUpdateLink through onIntent, then shows the localized install instructions.
			onIntent(intent, -1);
			showAlert(Localization.getInstance().get(Localization.UPDATE_INSTRUCTION_MESSAGE));
	    }
    
	    /**
	     * Stores the update details and a due time t; commit writes them before returning.
	     */
	    public void updateReminderTime(String updateLink, long t, String version, long updateDate) { 
	    	SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putBoolean("updateReminder", true);
	    	editor.putLong("reminderTime", t);
	    	editor.putString("updateLink", updateLink);
	    	editor.putString("updateVersion", version);
	    	editor.putLong("updateDate", updateDate);
	    	editor.commit();
	    }

	    public void resetUpdateReminderTime() {
	    	SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putBoolean("updateReminder", false);
	    	editor.commit();
	    }

	    public void promptUserError(final String errorMessage) {
	    	Localization localization = Localization.getInstance();
		    String title = localization.get(68);
		    String confirm = localization.get(63);
		
		    Dialog errorDialog = new AlertDialog.Builder(mActivity)
			.setTitle(title)
			.setMessage(errorMessage)
			.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				    // Dismissing the error sends handler message 12; the dialog is shown directly
				    // rather than posted, unlike promptUserUpdate.
				    mHandler.sendEmptyMessage(12);
				}
		     }).setCancelable(false).create();
		
		     errorDialog.show();
	     }
    
	     @Override
	     public void onDestroy(){
	     	// Unregisters with LISTEN_NONE and drops the listener's controller reference so a late
	     	// callback does nothing; clearing both fields makes a second call skip this block.
	     	if (mNetworkStateListener != null && mTelephonyManager != null) {
	     		mTelephonyManager.listen(mNetworkStateListener, PhoneStateListener.LISTEN_NONE);
	     		mNetworkStateListener.dispose();
	     		mNetworkStateListener = null;
	     		mTelephonyManager = null;
	     	}
	      	super.onDestroy();
	    }
	    
		/**
		 * Result holder filled by downloadUpdateInfo; on any failure the fields keep their
		 * defaults, so mHasUpdate stays false.
		 */
		public static class SmartoneUpdateInfo {
			public boolean mHasUpdate = false;
			public String mUpdateUrl = "";
			
			public String mNewVersion = "";
			public String mApkUrl = "";
			public long mUpdateDate = 0;
	   		private String mCurrentVersion = "";
	   		
	   		public SmartoneUpdateInfo(String updateUrl, String currentVersion) {
	   			mUpdateUrl = updateUrl;
	   			mCurrentVersion = currentVersion;
	   		}
	   		

	   		 /**
	   		  * Same rules as the controller's isNewerVersion, but compared against the version
	   		  * given to the constructor, so no controller is needed.
	   		  */
	   		 public boolean isNewerVersion(String version) {
	   		   
	   			 if (version.equals(mCurrentVersion))
	   				 return false;
	   		 	
	   			 int[] currentVersionNos = SmarToneController.extractVersion(mCurrentVersion);
	   			 int[] versionNos = SmarToneController.extractVersion(version);
	   			 // Missing parts count as 0: "1" is "1.0", and "1.0.1" is newer than "1.0".
	   			 int parts = Math.max(currentVersionNos.length, versionNos.length);
	   			 currentVersionNos = Arrays.copyOf(currentVersionNos, parts);
	   			 versionNos = Arrays.copyOf(versionNos, parts);
	   			 
	   			 for (int i = 0; i < currentVersionNos.length; i++) {
	   				 if (versionNos[i] > currentVersionNos[i]) {
	   					 return true;
	   				 }
	   				 else if (versionNos[i] < currentVersionNos[i]) {
	   					 return false;
	   				 }
	   			 }
	   			 
	   			 return false;
	   		 }
	   		 
	   		 public void downloadUpdateInfo() {
	   			 GregorianCalendar cal = new GregorianCalendar();
	 				long currentTime = cal.getTime().getTime();
	   			 
	   			 boolean _completed = false;
	   			try {
	   				// fetch the version information
	   				URL url_new = new URL(mUpdateUrl);
	   				
	   				HttpURLConnection con = (HttpURLConnection) url_new.openConnection();
	   				con.setRequestMethod("GET");
	   				con.addRequestProperty("User-Agent", RequestThread.USER_AGENT);
	   				con.setDoOutput(true);
	   				con.setReadTimeout(10000);
	   				con.setConnectTimeout(10000);
	   				con.connect();
	   				
	   				// Time from the Last-Modified header; it is 0 when the header is absent and is
	   				// then replaced by the current time.
	   				mUpdateDate = con.getLastModified();
	   				if (mUpdateDate == 0)
	   					mUpdateDate = currentTime;
	   				
	   				// first line: "<version> <apk url>"
	   				BufferedReader rd = new BufferedReader(new InputStreamReader(
	   						con.getInputStream()));
	   				String line = rd.readLine();
	   				// A line such as "1.2 x" splits into "1.2" and "x"; a line without a space is
	   				// rejected before indexing.
	   				if (line == null || line.indexOf(' ') < 0)
	   					throw new IOException("The update log has no \"<version> <apk url>\" line");
	   				String[] version_link = line.split(" ");
	   				mNewVersion = version_link[0];
	   				mApkUrl = version_link[1];
	   				rd.close();
	   				con.disconnect();
	   				// release all connection
	   				mHasUpdate = isNewerVersion(mNewVersion);

	   				_completed = true;
	   			} catch (MalformedURLException e) {
	   				e.printStackTrace();
	   			} catch (ProtocolException e) {
	   				e.printStackTrace();
	   			} catch (IOException e) {
	   				e.printStackTrace();
	   			} finally {
	   				// Every exception path leaves _completed false, so each failure is logged here
	   				// once in addition to its stack trace.
	   				if (!_completed) {
	   					Logging.e(TAG, "Error occured in checking upgrade file");
	   				}
	   			}
	   		 }
	   	 }
	    
}
