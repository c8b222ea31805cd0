/*
 * Switches the controller's background music off when a call rings or goes off-hook and the
 * controller asks for a pause, and otherwise turns it back on if it is paused; once dispose or
 * finalize drops the controller, callbacks do nothing.
 */
package wf.rosetta_nomap.app;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class MyPhoneStateListener extends PhoneStateListener {
	RosettaController mController = null;

	public MyPhoneStateListener(RosettaController controller) {
		mController = controller;
	}

	@Override
	public void finalize() {
		mController = null;
	}

	public void dispose() {
		mController = null;
	}

	public synchronized void onCallStateChanged(int state, String incomingNumber) {
		if (mController == null) {
			return;
		}

		switch (state) {
		case TelephonyManager.CALL_STATE_OFFHOOK:
		case TelephonyManager.CALL_STATE_RINGING:
			if (mController.isNeedPause()) {
				mController.toggleBackgroundMusic(false);
				return;
			}
			break;
		}

		// Reached on idle, and also on a call when isNeedPause is false, so music can resume
		// during a call.
		if (mController.isPaused()) {
			mController.toggleBackgroundMusic(true);
		}
	}
}
