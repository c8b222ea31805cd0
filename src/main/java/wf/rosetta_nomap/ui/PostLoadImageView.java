package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;

import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.ui.image.Stroke;

/**
 * An image view that loads its image when drawn and can draw sub images,
 * strokes and a translucent overlay rectangle on top of it.
 */
public class PostLoadImageView extends ImageView{
	public UIImageElement mUIElement = null;
	ArrayList<Stroke> mStrokes;
	boolean mHasOverlayRect;
	Rect mOverlayRect;
	
 	public PostLoadImageView(Context c, UIImageElement element)
	{
		super(c);
		mUIElement = element;
	}	

 	/**
 	 * The list is created even for a null stroke, which is not added, so the list can exist and be
 	 * empty.
 	 */
 	public void addStroke(Stroke s){
 		if(mStrokes == null){
 			mStrokes = new ArrayList<Stroke>();
 		}
 		if(s != null){
 			mStrokes.add(s);
 		}
 	}
 	
	public void setOverlayRect(Rect r) {
		mOverlayRect = r;
		mHasOverlayRect = true;
	}
	
	/**
	 * Only the flag is cleared. mOverlayRect is kept, and it is not drawn until setOverlayRect is
	 * called again.
	 */
	public void unsetOverlayRect() {
		mHasOverlayRect = false;
	}

	@Override
	protected void finalize() throws Throwable {
		mUIElement = null;
		super.finalize();
	}

	public void release() {
		// clear all possible references to mUIElements so that it can be
		// garbage collected
		mUIElement = null; 

		// The touch listener and the drawable callback are detached so that neither keeps a
		// reference back to this view.
		setOnTouchListener(null);
		Drawable d = getDrawable();
		if (d != null) {
			d.setCallback(null);
			setImageDrawable(null);
		}

		if(mStrokes != null) {
			mStrokes.clear();
			mStrokes = null;
		}
	}

 	public void createStrokes(ArrayList<Node> templates){
 		if(templates != null){
 			for(int i = 0, l = templates.size(); i < l; i++){
 				Node child = templates.get(i);
 				// Nodes that give no stroke are skipped, because addStroke ignores null.
 				Stroke stroke = Stroke.getStrokeByNode(child);
 				addStroke(stroke);
 			}
 		}
 	}

	/**
	 * The onDraw function loads the image of the element, draws the
	 * image, then its sub images and strokes, and finally the overlay
	 * rectangle if one is set.
	 * 
	 * @param canvas The canvas to be used to draw image.
	 * 
	 */
	protected void onDraw(Canvas canvas) {
		// Unlike PostLoadImageButton, the element is not cleared here, so getImage runs on every
		// draw until release.
		if(mUIElement != null){
			mUIElement.getImage();
		}
		super.onDraw(canvas);
		// Sub images and strokes are drawn only while the element is set and its bitmap is valid.
		// After release they are never drawn.
		if(mUIElement != null && mUIElement.isBitmapValid()){
			mUIElement.drawSubImages(canvas);
			drawStroke(canvas);
		}

		// The overlay is black at alpha 127, about half opacity. It needs a drawable and a rect
		// set through setOverlayRect.
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAlpha(127);
		if (getDrawable() != null && mHasOverlayRect) {
			canvas.drawRect(mOverlayRect, paint);
		}
	}

	private void drawStroke(Canvas c){
		if (mStrokes != null && mStrokes.size() > 0) {
			Paint p = new Paint();
			p.setStyle(Paint.Style.STROKE);
			for(int i = 0; i < mStrokes.size(); i++){
				Rect r = mStrokes.get(i).mRegion;
				p.setColor(mStrokes.get(i).mColor);
				p.setStrokeWidth(mStrokes.get(i).mWidth);
				c.drawRect(r.left, r.top, r.right, r.bottom,
						p);
			}
		}
	}
}
