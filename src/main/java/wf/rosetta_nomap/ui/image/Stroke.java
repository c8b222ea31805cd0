/*
 * Turns a wf_rect node into a Stroke, the rectangle outline, color and line width to draw over an
 * image. Missing or unparsable stroke_width and stroke fall back to 1 and black, but the node
 * yields null unless x, y, width and height are all present.
 */
package wf.rosetta_nomap.ui.image;

import android.graphics.Color;
import android.graphics.Rect;

import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.utils.Utils;

public class Stroke {
    public Rect mRegion;
    public int mColor;
    public int mWidth;
    
    public Stroke(Rect region, int color, int width) {
        this.mRegion = region;
        this.mColor = color;
        this.mWidth = width;
    }
    
    /**
     * Only a node named wf_rect produces a Stroke; any other name returns null.
     */
    public static Stroke getStrokeByNode(Node n) {
        if ("wf_rect".equals(n.mName)) {
            String xStr = n.getAttribute("x");
            String yStr = n.getAttribute("y");
            String widthStr = n.getAttribute("width");
            String heightStr = n.getAttribute("height");
            String strokeWidthStr = n.getAttribute("stroke_width");
            String strokeStr = n.getAttribute("stroke");
            
            Integer strokeWidth = Utils.tryParse(strokeWidthStr);
            if (strokeWidth == null) {
                strokeWidth = 1;
            }
            
            Integer strokeColor = Utils.tryParseColor(strokeStr);
            if (strokeColor == null) {
                strokeColor = Color.BLACK;
            }
            
            if (xStr != null 
                    && yStr != null
                    && widthStr != null
                    && heightStr != null) {

                // The four values are loaded as left, top, right, bottom, then right and bottom
                // are shifted to become edges: x 10, y 20, width 30, height 40 gives (10, 20, 40,
                // 60). A non-numeric value makes setRectByString zero the rect, and the shift
                // leaves it at (0, 0, 0, 0).
                Rect rect = new Rect();
                Utils.setRectByString(rect, xStr+","+yStr+
                        ","+widthStr+","+heightStr);
                rect.right += rect.left;
                rect.bottom += rect.top;
                
                return new Stroke(rect, strokeColor, strokeWidth);
            }
        }
        
        return null;
    }
}
