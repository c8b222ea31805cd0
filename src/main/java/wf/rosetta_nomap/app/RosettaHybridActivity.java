/*
 * Activity that starts at the given URL, passes null and true to its base, and disables the splash
 * screen.
 */
package wf.rosetta_nomap.app;

import wf.rosetta_nomap.ui.RosettaActivity;

public class RosettaHybridActivity extends RosettaActivity {
	
	public RosettaHybridActivity(String startUrl) {
		super(startUrl, null, true);
		mController.mNeedSplashScreen = false;
	}

	@Override
	public void assignResourceIdToLibrary() {
		// intentionally empty
	}
}
