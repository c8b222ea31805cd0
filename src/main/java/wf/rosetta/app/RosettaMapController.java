/*
 * RosettaController with map support. It installs the map factory and replacer at construction and
 * again after onDestroy, and hands map-state saving and restoring to MapControllerHelper.
 */
package wf.rosetta.app;

import android.graphics.Bitmap;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.ui.Screen;

public class RosettaMapController extends RosettaController {
	public RosettaMapController(String startUrl, Bitmap splashImage, boolean isEvaluation) {
		super(startUrl, splashImage, isEvaluation);
		// Installed after super, so it replaces whatever the base constructor set.
		MapControllerHelper.install();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Must follow super.onDestroy, whose variable release would otherwise clear the replacer
		// just installed.
		MapControllerHelper.install();
	}

	@Override
	public void saveMapState() {
		MapControllerHelper.saveMapState();
	}

	@Override
	public void restoreMapState(Screen screen) {
		MapControllerHelper.restoreMapState(screen);
	}
}
