/*
 * The SmarTone controller with the same map support as RosettaMapController. The map factory and
 * replacer are installed at construction and again after onDestroy, and map state is handled by
 * MapControllerHelper.
 */
package wf.rosetta.app.smartone;

import android.graphics.Bitmap;

import wf.rosetta.app.MapControllerHelper;
import wf.rosetta_nomap.smartone.SmarToneController;
import wf.rosetta_nomap.ui.Screen;

public class SmarToneMapController extends SmarToneController {
	public SmarToneMapController(String name, String updateLink, String startUrl, Bitmap splash, boolean isEval) {
		super(name, updateLink, startUrl, splash, isEval);
		// Installed after super, so it replaces whatever factory and replacer the base constructor
		// set.
		MapControllerHelper.install();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The order matters: reinstalling before super.onDestroy would be undone by its release of
		// the variables.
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
