/*
 * Stand-in for Google's Maps add-on for Android (com.google.android.maps), which no registry
 * serves. The map renderer is not rebuilt: see MapView.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Turns points of the map into pixels of the MapView and back. */
public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
