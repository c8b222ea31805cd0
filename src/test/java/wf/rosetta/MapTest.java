/*
 * Checks the engine's map screens: the center and zoom a page sets, the pins of its first overlay,
 * the link a pin tap follows, and the state a map keeps when the user goes back to it. Points are
 * given in microdegrees, as GeoPoint takes them. Every wait finds the MapView again, because a
 * navigation can put a new one on screen.
 */
package wf.rosetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * 35500000 microdegrees is 35.5, which is how this center appears in the expanded link below.
	 */
	private static final GeoPoint HARBOUR = new GeoPoint(35500000, 139250000);
	private static final GeoPoint SHOP = new GeoPoint(-33875000, 151250000);

	@Test
	public void wfMapShowsAtItsCenterAndZoom() {
		Engine e = Engine.launch("map/index.html", "Harbour map");
		MapView map = waitForMap(e, HARBOUR);
		assertEquals(12, map.getZoomLevel());
		e.close();
	}

	@Test
	public void pinsAreDrawnAndATapFollowsTheirLink() {
		Engine e = Engine.launch("map/index.html", "Harbour map");
		MapView map = waitForMap(e, HARBOUR);
		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) map.getOverlays().get(0);
		assertEquals(3, pins.size());
		OverlayItem pin = itemAt(map, 0), hidden = itemAt(map, 1), icon = itemAt(map, 2);
		assertNull("a plain link keeps the overlay's pin", pin.getMarker(0));
		// Robolectric records the resource a drawable was made from, which is how the transparent
		// marker is told apart.
		assertEquals(R.drawable.transparent, shadowOf(hidden.getMarker(0)).getCreatedFromResId());
		assertTrue("hide_flag with an image shows the image", icon.getMarker(0) instanceof BitmapDrawable);

		// Tapping the first pin opens its link, a page whose map is centered on SHOP.
		tap(map, pin.getPoint());
		e.waitForText("Shop map");
		map = waitForMap(e, SHOP);
		assertEquals("a div of wf_type map shows at its own zoom", 9, map.getZoomLevel());
		e.close();
	}

	@Test
	public void mapVariablesExpandInLinks() {
		Engine e = Engine.launch("map/index.html", "Harbour map");
		MapView map = waitForMap(e, HARBOUR);
		// One step up from zoom 12, so the link expands to zoom=13.
		zoomIn(map);
		e.click("Where");
		e.waitForText("at=35.5,139.25");
		e.waitForText("zoom=13");
		e.close();
	}

	@Test
	public void goingBackToAMapKeepsItsCenterAndZoom() {
		Engine e = Engine.launch("map/index.html", "Harbour map");
		MapView map = waitForMap(e, HARBOUR);
		zoomIn(map);
		GeoPoint moved = new GeoPoint(35450000, 139300000);
		// Moved after the zoom, so that after going back a kept center can be told apart from the
		// page's own.
		map.getController().setCenter(moved);
		// The tap goes through the projection, so it still lands on the pin after the move.
		tap(map, itemAt(map, 0).getPoint());
		waitForMap(e, SHOP);

		e.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		e.waitForText("Harbour map");
		map = waitForMap(e, moved);
		assertEquals(13, map.getZoomLevel());
		e.close();
	}

	/** The map on screen, once it shows that center. */
	private static MapView waitForMap(Engine e, GeoPoint center) {
		MapView[] found = new MapView[1];
		// A lambda cannot assign a local variable, so the one-element array carries the found map
		// out of it.
		Engine.waitFor(() -> (found[0] = Engine.find(e.root(), MapView.class)) != null
				&& center.equals(found[0].getMapCenter()), "a map at " + center);
		return found[0];
	}

	private static OverlayItem itemAt(MapView map, int i) {
		// Assumes the first overlay is a SitesOverlay and reads its item list directly.
		return ((wf.rosetta.ui.UIMapElement.SitesOverlay) map.getOverlays().get(0)).mItems.get(i);
	}

	/** A finger lifted just above the point, on the pin standing on it. */
	private static void tap(MapView map, GeoPoint p) {
		Point at = map.getProjection().toPixels(p, null);
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y - 2, 0));
	}

	/** The zoom-in button of the map's zoom controls. */
	private static void zoomIn(MapView map) {
		// The zoom controls sit beside the map in its parent, so the framework's zoomIn id is
		// looked up from there.
		View controls = ((View) map.getParent()).findViewById(
				Resources.getSystem().getIdentifier("zoomIn", "id", "android"));
		assertNotNull(controls);
		controls.performClick();
	}
}
