/*
 * An abstract Activity that hands each lifecycle, menu, dialog, key and result event to a
 * RosettaController. The controller is either supplied or created from the start URL, bitmap and
 * eval flag. The constructor links it back to the activity before the resource and custom-class
 * hooks run. Most callbacks forward to the controller before calling the superclass; onCreate and
 * onSaveInstanceState call the superclass first. After onDestroy the controller reference is null,
 * so no forwarding method may be called afterwards.
 */
package wf.rosetta_nomap.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.utils.Localization;
import wf.rosetta_nomap.utils.Logging;

/**
 * RosettaActivity is an Activity that loads wuerfel and forwards its events
 * to a RosettaController. It provides an abstract assignResourceIdToLibrary
 * method so that resources in Android can be used by libraries.
 * 
 * @modoc
 */
public abstract class RosettaActivity extends Activity {
	public RosettaController mController;
	
	public String mStartUrl;
	public RosettaActivity(String startUrl, Bitmap b){
	    this(startUrl, b, false);
	}
	
	public RosettaActivity(String startUrl, Bitmap b, boolean pIsEvalApp){
	    this(startUrl, b, pIsEvalApp, new RosettaController(startUrl, b, pIsEvalApp));
	}
	
    public RosettaActivity(String startUrl, Bitmap b, boolean pIsEvalApp, RosettaController controller){	    
        mStartUrl = startUrl;	
        mController = controller;
        controller.setActivity(this);
        // These hooks run inside the constructor, so overrides in a subclass execute before that
        // subclass's own field initializers have been applied.
        assignResourceIdToLibrary();
        assignCustomClass();
    }
	   
	protected void assignCustomClass(){
		
	}
	
	/**
	 * Customizes the resource Id to avoid the r-class
	 * conflicts. 
	 * 
	 */
	public abstract void assignResourceIdToLibrary();
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A theme id of -1 keeps the manifest theme. setTheme is called before super.onCreate so
		// that it affects the views created from it.
		if (UI.Theme != -1){
			setTheme(UI.Theme);
		}
		super.onCreate(savedInstanceState);
		
		mController.onCreate(savedInstanceState);
	}

	public void finishActivityOnly() {
		// Runs only the framework teardown, skipping the controller's onDestroy and leaving
		// mController set.
		super.onDestroy();
	}
	
	protected void onDestroy() {
		// clean up back references
		mController.onDestroy();
		mController = null;
		
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	protected void onStop() {
		mController.onStop();
		super.onStop();
	}
	
	protected void onPause(){
		mController.onPause();
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	protected void onResume() {		
		mController.onResume();
		
		Logging.d("local", "language" + Integer.toString(Localization.getInstance().getCurrentLanguage()) );

		super.onResume();

	}	

	@Override
	protected void onStart() {
		mController.onStart();
		super.onStart();
	}

	public void onPreLaunch(){
		
	}

	protected Dialog onCreateDialog(int id){
		Dialog dlg = mController.onCreateDialog(id);
		// The controller's dialog content is refreshed even when it returned no dialog, and only
		// then does the code fall back to the framework default.
		mController.updateDialogContent();
    	if (dlg==null) dlg = super.onCreateDialog(id);
        return dlg;
	}
	
	public void onIntent(Intent e, int type){
		mController.onIntent(e, type);
	}
		
	public void delayRefresh(long n, String wfStyle) {
		mController.delayRefresh(n, wfStyle);
	}
	
	public boolean isNetworkRoaming() {
		return mController.isNetworkRoaming();
	}

	public synchronized boolean onPrepareOptionsMenu(Menu menu) {		
		boolean result = super.onPrepareOptionsMenu(menu);
		// Whatever the controller returns is not used; the framework's answer is the one returned.
		mController.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		mController.onOptionsItemSelected(item);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the controller; the superclass is not called.
		mController.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mController.saveInstanceStateToBundle(outState);
	}

	public boolean dispatchKeyEvent(KeyEvent event){
		// A true result from the controller consumes the key; otherwise normal framework dispatch
		// follows.
		boolean result = mController.dispatchKeyEvent(event);
		if(result){
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
    @Override
	public synchronized void onConfigurationChanged(Configuration newConfig) {
		mController.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}
    
	public synchronized void updateUI(OnUpdateUIListener uiListener){
		mController.updateUI(uiListener);
	}	
}
