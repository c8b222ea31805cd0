/*
 * Stand-in for Google's Maps add-on for Android (com.google.android.maps), which no registry
 * serves. The map renderer is not rebuilt: this MapView keeps its centre, zoom level and overlays,
 * and draws the overlays' markers on a plain background, with no tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MAX_ZOOM = 21;
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);

	/** Equirectangular: 256 pixels span the world's 360 degrees at zoom 0. */
	private final Projection mProjection = new Projection() {
		private double pixelsPerMicrodegree() {
			return 256.0 * (1 << mZoom) / 360e6;
		}

		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double ppm = pixelsPerMicrodegree();
			out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - mCenter.getLongitudeE6()) * ppm);
			out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - mCenter.getLatitudeE6()) * ppm);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double ppm = pixelsPerMicrodegree();
			return new GeoPoint(mCenter.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) / ppm),
					mCenter.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) / ppm));
		}
	};

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(200, 220, 200));
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public Projection getProjection() {
		return mProjection;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : mOverlays)
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--)
				if (mOverlays.get(i).onTap(p, this))
					return true;
		}
		return true;
	}
}
