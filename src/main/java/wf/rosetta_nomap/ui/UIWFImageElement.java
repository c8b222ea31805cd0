/*
 * Holds one sub-image drawn over a parent image element, positioned by the x and y attributes read
 * at construction. When setImage receives a downloaded bitmap, it asks the update handler to call
 * onUpdateUI. That method rescales the bitmap to match the parent's display scale and then
 * refreshes the parent.
 */
package wf.rosetta_nomap.ui;

import android.graphics.Bitmap;
import android.graphics.Rect;

import wf.rosetta_nomap.backwardcompatible.Bitmap16;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.utils.Utils;

public class UIWFImageElement extends UIImageElement implements OnResponseListener, OnUpdateUIListener {

	private int mX = 1;
	private int mY = 1;
	private int mWidth = 1;
	private int mHeight = 1;
	
	public UIWFImageElement(Element element, UIElement parentUIElement,
			OnNavigateListener nav, UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement, nav, updateUIHandler);
		//Position of this sub image
		mX = Utils.tryParse(mElement.getAttribute("x"), mX);
		mY = Utils.tryParse(mElement.getAttribute("y"), mY);
	}
	
	protected void parseChild()
	{
		// Child nodes are not parsed for this element.
		return;
	}
	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}
	
	@Override
	public void onUpdateUI()
	{
		UIImageElement parentElement = ((UIImageElement)mParentUIElement);
		// Both bitmaps must be loaded, because the target size uses the parent's displayed and
		// original dimensions.
		if (parentElement.isBitmapValid() && this.isBitmapValid())
		{
			Rect r = new Rect();
			r.right = mImage.getWidth();
			r.bottom = mImage.getHeight();
			
			mWidth = Utils.tryParse(mElement.getAttribute("width"), mWidth);
			mHeight = Utils.tryParse(mElement.getAttribute("height"), mHeight);
			// Scales the width attribute by the parent's display ratio; for example, width 100
			// with the parent shown at 320 of 640 pixels gives 100*320/640 = 50.
			r.left = (mWidth * parentElement.getImageWidth())/parentElement.mImgOriginalWidth;
			r.top = (mHeight * parentElement.getImageHeight())/parentElement.mImgOriginalHeight;
			
			Utils.resizeAspectRatio(r, false);

			// Uses r.right and r.bottom as they stand after resizeAspectRatio.
			mImage = Bitmap.createScaledBitmap(mImage, r.right, r.bottom, true);
			
			Bitmap16.setDensity(mImage, 0);
			parentElement.onUpdateUI();
		}
	}
	
	protected synchronized Bitmap setImage(RequestThread.BitmapResource bmRes)
	{
        // A missing response or bitmap keeps the current image and skips the UI update.
        if (bmRes == null || bmRes.mBitmap == null) return mImage;			
		mImage = bmRes.mBitmap;
	    mUpdateUIHandler.updateUI(this);
		return mImage;
	}
}
