/*
 * Reports whether the phone is roaming and shows a yes/no dialog whose buttons post controller
 * handler messages. The default variant uses localized texts and posts PRE_LAUNCH on yes and
 * CLOSE_ACTIVITY on no. Yes also sets mRoamingChecked.
 */
package wf.rosetta_nomap.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.utils.Localization;

public class RosettaNetworkRoaming extends RosettaOwner{
	
	public RosettaNetworkRoaming(RosettaController ctrl){
		super(ctrl);
	}
	
	public boolean isNetworkRoaming(){
		// When no telephony manager is available, the phone is reported as not roaming.
		TelephonyManager manager = Variable.getTelephonyManager();
		if(manager == null)
			return false;
		else
			return manager.isNetworkRoaming();
	}
	
	public void showNetworkRoamingAlert(){
		//alert dialog
		Localization localization = Localization.getInstance();
		showNetworkRoamingAlert(
			RosettaController.PRE_LAUNCH,
			RosettaController.CLOSE_ACTIVITY,
			localization.get(Localization.ASK_ALLOW_USE_DATA_ROAMING_TITLE),
			localization.get(Localization.ASK_ALLOW_USE_DATA_ROAMING_MESSAGE),
			localization.get(Localization.ASK_ALLOW_USE_DATA_ROAMING_YES),
			localization.get(Localization.ASK_ALLOW_USE_DATA_ROAMING_NO));
	}
	
	public void showNetworkRoamingAlert(int messagePos, int messageNeg, String title, String message, String yes, String no){
		TextView tv = new TextView(mController.mActivity.getApplicationContext());
		tv.setPadding(10,10,10,10);
		tv.setTextSize(16.0f);
		
		tv.setText(message);
		
		// These are the same controller slots the data-usage alert uses, and they are read when a
		// button is clicked.
		mController._tmpMessagePos = messagePos;
		mController._tmpMessageNeg = messageNeg;
		Dialog allowRoamingDialog = new AlertDialog.Builder(mController.mActivity).setView(tv).
			setTitle(title).setPositiveButton(
				yes,
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						mController.mRoamingChecked = true;
						// A code of -1 suppresses the message, but yes still marks roaming as
						// checked.
						if(mController._tmpMessagePos != -1)
							mController.mHandler.sendEmptyMessage(mController._tmpMessagePos);
						dialog.dismiss();
					}
				}
			).setNegativeButton(
				no,
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						if(mController._tmpMessageNeg != -1)
							mController.mHandler.sendEmptyMessage(mController._tmpMessageNeg);
						dialog.dismiss();
					}
				}
			).create();
		allowRoamingDialog.show();
	}
}
