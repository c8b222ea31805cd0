package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageButton;

/**
 * The PostLoadImageButton is an image button that loads its image
 * when it is first drawn. 
 * 
 * @modoc
 */
public class PostLoadImageButton extends ImageButton {
	public UIButtonElement mUIElement = null;
	
	public PostLoadImageButton(Context c, UIButtonElement element)
	{
		super(c);
		mUIElement = element;
	}

	public void dispose() {
		mUIElement = null;
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		mUIElement = null;
		super.finalize();
	}



	/**
	 * The onDraw function loads the image of the element on the
	 * first draw and then draws the button.
	 * 
	 * @param canvas The canvas to be used to draw image. 
	 */
	protected void onDraw(Canvas canvas) {
		// The image is requested on the first draw only, because mUIElement is cleared right
		// after. If dispose runs before the first draw, getImage is never called.
		if(mUIElement != null){
			mUIElement.getImage();
			mUIElement = null;
		}
		super.onDraw(canvas);
	}

}
