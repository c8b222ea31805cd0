/*
 * Decodes the request code into an element type and key, then calls that element's onIntentResult
 * on the current screen of the selected tab page. Each input type owns a block of 100 codes
 * starting at its Screen constant, and the offset within the block is the element's key in
 * mUIElements.
 */
package wf.rosetta_nomap.app;

import android.content.Intent;

import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.ui.TabPage;
import wf.rosetta_nomap.ui.UIBarcodeElement;
import wf.rosetta_nomap.ui.UICameraInputElement;
import wf.rosetta_nomap.ui.UIContactInputElement;
import wf.rosetta_nomap.ui.UIFileInputElement;

/* Delivers the result of a camera/gallery/phone book/barcode intent
 * launched by a form element, once the controller is initialized.
 */
public class RosettaActivityResultThread extends Thread
{

	int mRequestCode, mResultCode;
	Intent mData;
	RosettaController mController;
	
	public RosettaActivityResultThread(
			int requestCode, int resultCode, Intent data,
			RosettaController controller) {
		mRequestCode = requestCode;
		mResultCode = resultCode;
		mData = data;
		mController = controller;
	}
	public void run () {
		int requestCode = mRequestCode;
		Intent data = mData;
		RosettaController controller = mController;

		boolean paused = true;
		// Polls under mInitializedLock every 10 ms; an interrupt is only logged and the loop keeps
		// waiting, so nothing is delivered before initialization.
		while (paused) {
			synchronized (controller.mInitializedLock) {
				paused = !controller.mInitialized;
			}

			if (paused) {
				try {
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Stays -1 for a code in no known block, and then nothing is delivered.
		int rCode = -1;
		// Barcode is checked on its own before the else-if chain, so a code that also fell in a
		// later block would take that later type.
		if (requestCode >= Screen.INTENT_BARCODE
				&& requestCode < Screen.INTENT_BARCODE + 100) {
			rCode = Screen.INTENT_BARCODE;
		}

		if (requestCode >= Screen.INTENT_FILEINPUT
				&& requestCode < Screen.INTENT_FILEINPUT + 100) {
			rCode = Screen.INTENT_FILEINPUT;	
		} else if (requestCode >= Screen.INTENT_CAMERAINPUT
				&& requestCode < Screen.INTENT_CAMERAINPUT + 100) {
			rCode = Screen.INTENT_CAMERAINPUT;
		} else if (requestCode >= Screen.INTENT_CONTACTINPUT
				&& requestCode < Screen.INTENT_CONTACTINPUT + 100) {
			rCode = Screen.INTENT_CONTACTINPUT;
		}

		if (rCode == Screen.INTENT_FILEINPUT
				|| rCode == Screen.INTENT_CAMERAINPUT
				|| rCode == Screen.INTENT_CONTACTINPUT
				|| rCode == Screen.INTENT_BARCODE) {
			
			// The tab is read when the result arrives, so mTabSelectedIndex must still point at
			// the tab whose screen holds the launching element.
			TabPage curTabPage = controller.mTabPages.get(controller.mTabSelectedIndex); 
			
			// e.g. INTENT_CAMERAINPUT + 7 gives index 7, and the element stored under the key "7"
			// receives the data.
			int index = requestCode - rCode;
			if (index >= 0 && index < 100) {
				if (rCode == Screen.INTENT_CAMERAINPUT) {
					UICameraInputElement el =
							(UICameraInputElement) curTabPage.mCurrentScreen.mUIElements.get(Integer.toString(index));
					el.onIntentResult(data);
				} else if (rCode == Screen.INTENT_CONTACTINPUT) {
					UIContactInputElement el = 
							(UIContactInputElement) curTabPage.mCurrentScreen.mUIElements.get(Integer.toString(index));
					el.onIntentResult(data);
				} else if (rCode == Screen.INTENT_BARCODE) {
					UIBarcodeElement el =
							(UIBarcodeElement) curTabPage.mCurrentScreen.mUIElements.get(Integer.toString(index));
					el.onIntentResult(data);
				} else {
					UIFileInputElement el = 
						(UIFileInputElement) curTabPage.mCurrentScreen.mUIElements.get(Integer.toString(index));
					el.onIntentResult(data);
				}
			}
		}
	}
}
