/*
 * Pass-through wrappers for the Android 2.0 size queries, kept in a class of their own. The lists
 * come straight from the platform, unchanged.
 */
package wf.rosetta_nomap.backwardcompatible;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera.Parameters calls that appeared in Android 2.0; null when the sizes are not known.
 */
public class CameraParameters20 {
	public static List<Camera.Size> getSupportedPictureSizes(Camera.Parameters p) {
		return p.getSupportedPictureSizes();
	}

	public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters p) {
		return p.getSupportedPreviewSizes();
	}
}
