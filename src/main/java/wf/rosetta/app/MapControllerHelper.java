/*
 * Static helpers shared by the map-enabled controllers, so the plain and SmarTone variants get the
 * same map behaviour without a common base class. install swaps the map-capable element factory
 * and variable replacer into global statics. saveMapState and restoreMapState track the current
 * map in Screen.cCurrentMap and carry its centre and zoom from one screen to the next.
 */
package wf.rosetta.app;

import wf.rosetta.ui.MapVariableReplacer;
import wf.rosetta.ui.UIElementFactory;
import wf.rosetta.ui.UIMapElement;
import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.ui.Screen;

/**
 * The map glue the map controllers share: the map element factory, the map variables and the
 * map state kept across screens.
 */
public class MapControllerHelper {
	/**
	 * Installs the map factory and the [wf:map_center]/[wf:map_zoom] replacer. Variable.release
	 * clears the replacer, so onDestroy installs it again.
	 */
	public static void install() {
		// A static field, so it affects every Screen built after this call.
		Screen.cUIElementFactory = new UIElementFactory();
		Variable.cCustomReplacer = new MapVariableReplacer();
	}

	/**
	 * Keeps the centre and zoom of the map showing before another screen is built.
	 */
	public static void saveMapState() {
		if (Screen.cCurrentMap != null)
			((UIMapElement) Screen.cCurrentMap).saveMapStates();
	}

	/**
	 * Makes the screen's map the current one. A map shown before gets the shared MapView back
	 * with its kept centre and zoom; a new map has it already.
	 */
	public static void restoreMapState(Screen screen) {
		// Null when the page has no map, and then the current map is cleared too.
		UIMapElement map = (UIMapElement) screen.mDoc.mMapElement;
		Screen.cCurrentMap = map;
		// When the MapView's parent is this element's own view, the map already holds it and
		// nothing is restored.
		if (map != null && map.mMapView != null && map.mMapView.getParent() != map.getView())
			map.restoreMapStates();
	}
}
