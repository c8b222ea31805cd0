/*
 * Builds clickable regions for an image map and scales them onto the drawn image. createAreas
 * finds the map element named by an image's usemap attribute. It turns each direct child that
 * carries both href and coords into an Area and appends it to the caller's list. getOverlayRect
 * later maps each Area's rectangle from the image's original pixel size to its on-screen size and
 * position. Each Area also carries the navigation and cache types read from the child's wf_style
 * attribute.
 */
package wf.rosetta_nomap.ui.image;

import android.graphics.Rect;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.UIElement;
import wf.rosetta_nomap.ui.UILinkElement;
import wf.rosetta_nomap.utils.Utils;

public class Area {
    public int mNavType;
    public Uri mUri;
    /**
     * Rectangle in the image's original pixel space, as left, top, right, bottom; a malformed
     * coords string leaves it all zeros.
     */
    public Rect mRect;
    public int mCacheType;
    
    public Area(int navType, Uri uri, Rect rect, int cacheType) {
        this.mNavType = navType;
        this.mUri = uri;
        this.mRect = rect;
        this.mCacheType = cacheType;
    }
    
    /**
     * Returns null unless the node has both href and coords, whatever its tag; the navigation type
     * falls back to NAVIGATION_PUSHED when wf_style names none.
     */
    public static Area createAreaByNode(Node n) {
        Area area = null;
        
        if (n.hasAttribute("href")
                && n.hasAttribute("coords")) {
            Hashtable<String, String> styles;
            styles = UIElement.parseStyle(n.getAttribute("wf_style"));
            int navType = Utils.getNavigationType(styles,
                    OnNavigateListener.NAVIGATION_PUSHED);
            int cacheType = Utils.getCacheType(styles);

            Uri uri = UILinkElement.GetAbsoluteUri(n.mDocument,
                    n.getAttribute("href"));
            Rect rect = new Rect();

            // coords are always read as a rectangle
            Utils.setRectByString(rect, n.getAttribute("coords"));
                
            area = new Area(navType, uri, rect, cacheType);
        }
        
        return area;
    }
    
    /**
     * Matches mapId against '#' plus a map's name attribute, so usemap "#m1" finds name "m1"; maps
     * with wf_expand_source or without a name are skipped, and null means no match.
     */
    public static Node getMapByName(ArrayList<Node> maps, String mapId) {
        Node map = null;
        
        int size = maps.size();
        for (int i=0; i<size; i++) {
            map = maps.get(i);
            
            if (map.hasAttribute("wf_expand_source")) {
                continue;
            }

            String name = null;
            
            if (map.hasAttribute("name")) {
                name = map.getAttribute("name");
            } else {
                continue;
            }
            
            if (mapId.equals("#" + name)) {
                return map;
            }
        }
        
        return null;
    }
    
    /**
     * Scales each edge by the ratio of drawn to original size, adds the image's origin and
     * truncates toward zero; e.g. left 50, originalW 200, objectW 100, imgX 10 gives 10 + 0.25*100
     * = 35.
     */
    public Rect getOverlayRect(int imgX, int imgY,
            int originalW, int originalH,
            int objectW, int objectH) {
        
        Rect scaledRect = new Rect();
        scaledRect.left = (int)(imgX + (((float)this.mRect.left)/originalW)*objectW);
        scaledRect.top = (int)(imgY + (((float)this.mRect.top)/originalH)*objectH);
        scaledRect.right = (int)(imgX + (((float)this.mRect.right)/originalW)*objectW);
        scaledRect.bottom = (int)(imgY + (((float)this.mRect.bottom)/originalH)*objectH);
        
        return scaledRect;
    }
    
    /**
     * Appends to areas without clearing it; only the map's direct children are examined, and
     * nothing is added when usemap is absent or names no map.
     */
    public static void createAreas(ArrayList<Area> areas, Element el) {
        if (el.hasAttribute("usemap")) {
            String mapId = el.getAttribute("usemap");
            
            ArrayList<Node> maps = el.mDocument.getElementsByTagName("map");
            Node targetMap = getMapByName(maps, mapId);
            
            if (targetMap != null) {
                if (targetMap.mChildNodes != null) {
                    for (int i=0; i<targetMap.mChildNodes.size(); i++) {
                        Node areaEl = targetMap.mChildNodes.get(i);
                        
                        Area area = Area.createAreaByNode(areaEl);
                        if (area != null) {
                            areas.add(area);
                        }
                    }
                }
            }
        }
    }
}
