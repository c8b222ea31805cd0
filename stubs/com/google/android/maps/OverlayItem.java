/*
 * Stand-in for Google's Maps add-on for Android (com.google.android.maps), which no registry
 * serves. The map renderer is not rebuilt: see MapView.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** A marked point of an ItemizedOverlay. */
public class OverlayItem {
	private final GeoPoint mPoint;
	private final String mTitle;
	private final String mSnippet;
	private Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/** The item's own marker, or null when it uses the overlay's default. */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
