/*
 * A RosettaActivity whose controller is a SmarToneController, also kept in mSController. It
 * forwards resource assignment and pre-launch to that controller and calls the subclass's
 * setUserAgent once onCreate has finished.
 */
package wf.rosetta_nomap.ui;

import android.os.Bundle;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.smartone.SmarToneController;

/**
 * SmarToneActivity is a RosettaActivity driven by a SmarToneController.
 * Subclasses implement setUserAgent, which is called after onCreate.
 */
public abstract class SmarToneActivity extends RosettaActivity {
	public String cStartUrl = "http://media.example/";
	public SmarToneActivity(String name, String startUrl, String updateLink){
	    this(name, startUrl, updateLink, new SmarToneController(name, updateLink, startUrl, null, false));
	}
	
    public SmarToneActivity(String name, String startUrl, String updateLink, RosettaController controller){	    
        super(startUrl, null, false, controller);
        cStartUrl = startUrl;
        UPDATE_LOG = updateLink;

        // Field initializers run after super() returns, so PREFS_NAME already holds the base name
        // here; a name of "News" yields "SmarTonePrefNews".
        PREFS_NAME = PREFS_NAME +name;
        // If the controller passed to this constructor is not a SmarToneController, this cast
        // throws ClassCastException.
        mSController = (SmarToneController) mController;
    }
    
    public String UPDATE_LOG = "";
    public String PREFS_NAME = "SmarTonePref";
    public SmarToneController mSController;
    
    /**
     * Customizes the resource Id to avoid the r-class
     * conflicts. 
     * 
     * @modoc
     */
    public void assignResourceIdToLibrary() 
    {
        ((SmarToneController)mController).assignResourceIdToLibrary();        
    }

    @Override
    public void onPreLaunch(){
    	mSController.onPreLaunch();
    }
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setUserAgent();
	}
	
	public abstract void setUserAgent();
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	public void onDestroy() {
		// The base onDestroy still calls the controller's onDestroy through mController.
		mSController = null;
		super.onDestroy();
	}
}
