package wf.rosetta_nomap.ui;

import android.content.Intent;

/**
 * An OnIntentListener can be implemented to handle start intent events. 
 * 
 * @modoc
 */
public interface OnIntentListener {
	/**
	 * Fires when start intent event occurs.
	 * 
	 * @param intent The description of intent.
	 * @param requestCode The request code for the intent.
	 *
	 */
	public void onIntent(Intent intent, int requestCode);
}
