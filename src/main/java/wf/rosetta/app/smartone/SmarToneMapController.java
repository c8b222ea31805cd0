package wf.rosetta.app.smartone;

import android.graphics.Bitmap;

import wf.rosetta_nomap.smartone.SmarToneController;

public class SmarToneMapController extends SmarToneController {
	public SmarToneMapController(String name, String updateLink, String startUrl, Bitmap splash, boolean isEval) {
		super(name, updateLink, startUrl, splash, isEval);
	}
}
