/*
 * Abstract base activity that builds a SmarToneMapController from the app name, start URL and
 * update log, hands it to the parent activity, and keeps a typed reference in mSController;
 * onCreate runs the parent's setup first and then the subclass's setUserAgent.
 */
package wf.rosetta.ui.smartone;

import android.os.Bundle;

import wf.rosetta.app.smartone.SmarToneMapController;
import wf.rosetta.ui.RosettaActivity;
import wf.rosetta_nomap.smartone.SmarToneController;

public abstract class SmarToneActivity extends RosettaActivity
{
	public String cStartUrl = "http://filmplay.example/";
	public String UPDATE_LOG = "";
	public String PREFS_NAME = "SmarTonePref"; 

	public SmarToneMapController mSController = null;
	
	public SmarToneActivity(String appName, String startUrlStr, String updateStr)
	{
		super(startUrlStr, null, false, new SmarToneMapController(appName, updateStr, startUrlStr, null, false));
		cStartUrl = startUrlStr;
		UPDATE_LOG = updateStr;
		// Appends the app name to the base value, e.g. appName "Demo" turns PREFS_NAME into
		// "SmarTonePrefDemo".
		PREFS_NAME += appName;
		
		mSController = (SmarToneMapController) mController;
	}

	public void assignResourceIdToLibrary() {
		((SmarToneController)mController).assignResourceIdToLibrary();
    }
	
	public void onPreLaunch() {
		mSController.onPreLaunch();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setUserAgent();
	}

	abstract public void setUserAgent();

}
