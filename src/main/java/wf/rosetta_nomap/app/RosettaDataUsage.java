/*
 * Stores a "don't prompt again" flag in the controller's preferences and shows a yes/no dialog
 * about data usage. The two outcome message codes are parked on the controller. Yes marks data
 * usage as checked, saves the flag if the box is ticked, then posts the positive message or starts
 * the pending navigation thread. No posts the negative message or drops that thread. A code of -1
 * means no message.
 */
package wf.rosetta_nomap.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import wf.rosetta_nomap.utils.Localization;

public class RosettaDataUsage extends RosettaOwner{
	
	private final static String DONT_PROMPT_KEY = "dataUsageDontPrompt";
	
	public RosettaDataUsage(RosettaController ctrl){
		super(ctrl);
	}
	
	public void setDataUsageDontPrompt(boolean dontPrompt){
		SharedPreferences settings = mController.mActivity.getSharedPreferences(RosettaController.PREFS_NAME_ROSETTA, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(DONT_PROMPT_KEY, dontPrompt);
		// Commit the edits!
		editor.commit();
	}
	
	/**
	 * Returns false until true has been stored.
	 */
	public boolean getDataUsageDontPrompt(){
		SharedPreferences settings = mController.mActivity.getSharedPreferences(RosettaController.PREFS_NAME_ROSETTA, 0);
		return settings.getBoolean(DONT_PROMPT_KEY, false);
	}
	
	public void showDataUsageAlert(){
		// Passing -1 for both codes means the buttons act on _tmpNavigateThread, so yes then needs
		// that thread to be set.
		showDataUsageAlert(-1, -1);
	}
	
	public void showDataUsageAlert(int messagePos, int messageNeg){
		Localization localization = Localization.getInstance();
		LinearLayout ll = new LinearLayout(mController.mActivity.getApplicationContext());
		ll.setOrientation(android.widget.LinearLayout.VERTICAL);
		
		TextView tv = new TextView(mController.mActivity.getApplicationContext());
		tv.setPadding(10, 10, 10, 10);
		tv.setTextSize(16.0f);
		tv.setText(localization.get(Localization.DATA_USAGE_ALERT));
		
		ll.addView(tv);
		
		// These are controller fields, not captured values, so the listeners read them at click
		// time. A later alert, including the roaming alert, overwrites them.
		mController._tmpMessagePos = messagePos;
		mController._tmpMessageNeg = messageNeg;
		
		final CheckBox cb = new CheckBox(mController.mActivity.getApplicationContext());
		cb.setText(localization.get(Localization.DONT_PROMPT_ME_AGAIN));
		ll.addView(cb);
		
		Dialog dataUsageDialog = new AlertDialog.Builder(mController.mActivity).setView(ll).
		setTitle(localization.get(Localization.DATA_USAGE_ALERT_TITLE)).setPositiveButton(
			localization.get(Localization.DATA_USAGE_ALERT_YES),
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					mController.mDataUsageChecked = true;
					dialog.dismiss();
					
					// The checkbox only counts on yes; ticking it and then choosing no saves
					// nothing.
					if(cb.isChecked())
						setDataUsageDontPrompt(true);
						
					if(mController._tmpMessagePos != -1){
						mController.mHandler.sendEmptyMessage(mController._tmpMessagePos);
					}else{
						mController._tmpNavigateThread.start();
						// The thread is cleared after starting so it cannot be started a second
						// time.
						mController._tmpNavigateThread = null;
					}
				}
			}
		).setNegativeButton(
			localization.get(Localization.DATA_USAGE_ALERT_NO),
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					dialog.dismiss();
					if(mController._tmpMessageNeg != -1){
						mController.mHandler.sendEmptyMessage(mController._tmpMessageNeg);	
					}else{
						mController._tmpNavigateThread = null;						
					}
				}
			}
		).create();
		
		dataUsageDialog.show();
	}
}
