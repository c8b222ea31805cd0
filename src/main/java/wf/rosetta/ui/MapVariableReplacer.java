/*
 * Substitutes the current map's center and zoom into text such as a request URL, reading the map
 * element that Screen.cCurrentMap points at. Each substitution runs only when
 * Variable.hasVariableName reports its variable name, and the center pass runs before the zoom
 * pass.
 */
package wf.rosetta.ui;

import com.google.android.maps.GeoPoint;

import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.ui.Screen;

public class MapVariableReplacer implements Variable.CustomVariableReplacer {
	public String replace(String text) {
		if (hasMapCenterVariable(text)) {
			text = replaceMapCenter(text);
		}
		if (hasMapZoomVariable(text)) {
			text = replaceMapZoom(text);
		}

		return text;
	}

	private static String replaceMapZoom(String requestUrl) {
		String result;
		// Turns the URL-encoded form of the placeholder back into the bracketed form, so the one
		// replace call that follows handles both spellings.
		requestUrl = requestUrl.replace("%5Bwf:map_zoom%5D", "[wf:map_zoom]");
		// With no current map, the placeholder becomes the literal text "none".
		if (Screen.cCurrentMap == null)
			result = requestUrl.replace("[wf:map_zoom]", "none");
		else
			result = requestUrl.replace("[wf:map_zoom]", Integer
					.toString(((UIMapElement) Screen.cCurrentMap).mMapView
							.getZoomLevel()));
		return result;
	}

	private static String replaceMapCenter(String requestUrl) {
		String result;
		requestUrl = requestUrl.replace("%5Bwf:map_center%5D",
				"[wf:map_center]");
		if (Screen.cCurrentMap == null)
			result = requestUrl.replace("[wf:map_center]", "none");
		else {
			GeoPoint center = ((UIMapElement) Screen.cCurrentMap).mMapView
					.getMapCenter();
			// E6 integers are scaled back to degrees; for example, latitude 12500000 and longitude
			// -3250000 give "12.5,-3.25".
			double lat = center.getLatitudeE6() / 1000000.0;
			double lng = center.getLongitudeE6() / 1000000.0;
			result = requestUrl.replace("[wf:map_center]", Double.toString(lat)
					+ "," + Double.toString(lng));
		}
		return result;
	}

	private static boolean hasMapZoomVariable(String requestUrl) {
		return Variable.hasVariableName(requestUrl, "map_zoom");
	}

	private static boolean hasMapCenterVariable(String requestUrl) {
		return Variable.hasVariableName(requestUrl, "map_center");
	}
}
