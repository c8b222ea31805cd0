/*
 * Finishes the controller's activity when the roaming state changes. It keeps the roaming state
 * from construction and asks the controller again on every data connection change, and dispose
 * clears the controller reference so callbacks arriving after onDestroy do nothing.
 */
package wf.rosetta_nomap.smartone;

import android.telephony.PhoneStateListener;

public class SmartonePhoneStateListener extends PhoneStateListener {
	public boolean mIsRoaming;
	public SmarToneController  mController;

    public SmartonePhoneStateListener(boolean isRoaming, SmarToneController controller) {
		mIsRoaming = isRoaming;
		mController = controller;
	}

	@Override
	public void onDataConnectionStateChanged(int state) {
		if(mController != null) {
			boolean isCurrentRoaming = mController.isNetworkRoaming();
			if(isCurrentRoaming != mIsRoaming && mController.mActivity != null)
				mController.mActivity.finish();
		}
		
		super.onDataConnectionStateChanged(state);
	}

	public void dispose() {
		mController = null;
	}
}
