package wf.rosetta.app;

import android.graphics.Bitmap;

import wf.rosetta_nomap.app.RosettaController;

public class RosettaMapController extends RosettaController {
	public RosettaMapController(String startUrl, Bitmap splashImage, boolean isEvaluation) {
		super(startUrl, splashImage, isEvaluation);
	}
}
