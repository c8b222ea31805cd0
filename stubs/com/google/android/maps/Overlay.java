/*
 * Stand-in for Google's Maps add-on for Android (com.google.android.maps), which no registry
 * serves. The map renderer is not rebuilt: see MapView.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over the map. */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap on the map at that point; true when the overlay took it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
