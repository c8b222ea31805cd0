/*
 * Keeps the Android 1.6 density call in a class of its own; a null bitmap is ignored.
 */
package wf.rosetta_nomap.backwardcompatible;

import android.graphics.Bitmap;

/**
 * Bitmap calls that appeared in Android 1.6.
 */
public class Bitmap16 {
	public static void setDensity(Bitmap bm, int density) {
		if (bm != null)
			bm.setDensity(density);
	}
}
