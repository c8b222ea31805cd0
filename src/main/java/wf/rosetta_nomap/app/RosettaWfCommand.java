package wf.rosetta_nomap.app;

import android.net.Uri;

public class RosettaWfCommand extends RosettaOwner {
	public RosettaWfCommand(RosettaController controller) {
		super(controller);
	}

	public boolean doWFCommand(Uri uri) {
		return false;
	}
}
