package wf.rosetta_nomap.ui.barcode;

import android.app.Activity;
import android.graphics.Bitmap;

public class BarcodeCaptureActivity extends Activity {
	public static Bitmap sBgBitmap;
}
