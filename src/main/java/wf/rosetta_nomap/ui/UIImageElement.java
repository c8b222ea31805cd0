/*
 * Renders an image element as a PostLoadImageView whose bitmap is loaded from a local "wf" URI or
 * through RequestManager, scaled to a size derived from the width and height attributes and the
 * bitmap, and passed to the UpdateUIHandler so that onUpdateUI puts it on screen. Nested wf_img
 * elements become UIWFImageElement children, which are fetched after the main image is set and
 * drawn at positions scaled from original to displayed size. Touches are mapped back into
 * original-image coordinates and tested against the element's areas: a press inside one shows an
 * overlay and a release navigates. getImage, setImage, onUpdateUI and releaseImage are
 * synchronized on the instance.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta.script.ElementStatement;
import wf.rosetta_nomap.app.NavigateObject;
import wf.rosetta_nomap.backwardcompatible.Bitmap16;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.ui.image.Area;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class UIImageElement extends UIElement implements OnResponseListener,
		OnUpdateUIListener, View.OnTouchListener {
	public static final String TAG = "IMG";
	public static final String SRC_ATTRIBUTE = "src";
	protected UpdateUIHandler mUpdateUIHandler;
	protected Bitmap mImage;
	public PostLoadImageView mImageView;
	public ProgressBar mProgressBar;

	private Bitmap mTmpBitmap;
	protected int mImgWidth;

	protected int mImgHeight;
	protected int mImgOriginalWidth;
	protected int mImgOriginalHeight;
	public int mImgMaxHeight = 0;
	public int mImgMaxWidth = 0;

	private boolean mDimension = false;

	private ArrayList<Area> mAreas;
	private ArrayList<UIWFImageElement> mSubImageUIElements;
	protected OnNavigateListener mNav;

	public UIImageElement(Element element, UIElement parentUIElement,
			OnNavigateListener nav, UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement);
		mUpdateUIHandler = updateUIHandler;
		mNav = nav;
		mSupportReplaceContent = true;
		// Runs inside the constructor, so sub-images and areas exist before constructUI or onTouch
		// use them; a subclass override runs before that subclass's own field initializers.
		parseChild();
	}

	protected void parseChild() {
		parseSubImages();
		createAreas();
	}

	private void parseSubImages() {
		mSubImageUIElements = new ArrayList<UIWFImageElement>();

		ArrayList<Node> subImages = mElement
				.getElementsByTagName("wf_img");
		Node tmpSubImage;
		int numNodes = subImages.size();
		for (int i = 0; i < numNodes; i++) {
			tmpSubImage = subImages.get(i);
			mSubImageUIElements.add(new UIWFImageElement((Element) tmpSubImage,
					this, mNav, mUpdateUIHandler));
		}
	}

	/**
	 * Passes a null navigator, which the sub-images created in parseSubImages also receive.
	 */
	public UIImageElement(Element element, UIElement parentUIElement,
			UpdateUIHandler updateUIHandler) {
		this(element, parentUIElement, null, updateUIHandler);
	}

	private void createAreas() {
		mAreas = new ArrayList<Area>();
		Area.createAreas(mAreas, mElement);
	}

	/**
	 * Recycles both the scaled image and the mutable copy shown by the view. Afterwards
	 * isBitmapValid is false, so the next getImage loads again.
	 */
	public synchronized void releaseImage() {
		Utils.recycleBitmap(mImage);
		Utils.recycleBitmap(mTmpBitmap);
		mImage = null;
		mTmpBitmap = null;

		if (mImageView != null) {
			mImageView.setImageResource(android.R.drawable.picture_frame);
		}
	}

	@Override
	public void dispose() {
		// Registration in Screen.cProgressBar happens in createProgressBar, so it is undone only
		// when a progress bar exists.
		if (mImageView != null) {
			mImageView.release();
		}
		if (mProgressBar != null) {
			Screen.cProgressBar.remove(this);
		}

		mAreas.clear();
		mAreas = null;

		releaseImage();
		mImage = null;
		mImageView = null;
		mUpdateUIHandler = null;
		mProgressBar = null;
		super.dispose();
	}

	/**
	 * Swaps the progress bar and the image view in the same slot: VISIBLE puts the bar where the
	 * image was, any other value restores the image.
	 */
	public void setVisibility(int visibility) {
		ViewGroup parent;
		View child;
		View newChild;

		if (mProgressBar == null || mImageView == null)
			return;

		mProgressBar.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			parent = (ViewGroup) mImageView.getParent();
			child = mImageView;
			newChild = mProgressBar;
		} else {
			parent = (ViewGroup) mProgressBar.getParent();
			child = mProgressBar;
			newChild = mImageView;
		}

		if (parent != null) {
			replaceChildView(parent, child, newChild);
		}
	}

	/**
	 * Inserting at index pushes the old child to index + 1, which is then removed; with child at
	 * 2, newChild lands at 2 and the child leaves from 3. ViewGroup.addView rejects a newChild
	 * that already has a parent.
	 */
	private void replaceChildView(ViewGroup parent, View child, View newChild) {
		int index = parent.indexOfChild(child);
		parent.addView(newChild, index);
		parent.removeViewAt(index + 1);
	}

	@Override
	public void replaceContent(Node node) {
		String oldSrc = mElement.getAttribute(SRC_ATTRIBUTE);
		String newSrc = node.getAttribute(SRC_ATTRIBUTE);
		// Clearing mImage stops getImage from returning early. The new size is recomputed in
		// setImage once the new bitmap arrives.
		if (!oldSrc.equals(newSrc)) {
			try {
				mElement.setAttribute(SRC_ATTRIBUTE, newSrc);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mImage = null;
			getImage();
		}
		if (node.hasWfStyle("invisible"))
			hide();
		else
			show();

		super.replaceContent(node);
	}

	@Override
	public void replaceContent(ElementStatement statement) {
		// Only a "src" function reloads; every other function is left to the parent class.
		super.replaceContent(statement);
		String attribute = statement.getFunction();
		String value = statement.getValue();
		if (SRC_ATTRIBUTE.equals(attribute)) {
			String oldSrc = mElement.getAttribute(attribute);
			if (!value.equals(oldSrc)) {
				mImage = null;
				mElement.setAttribute(attribute, value);
				getImage();
			}
		}
	}

	@Override
	public ViewGroup constructUI(Context context, int width,
			Hashtable<String, TextViewTextColor> idTextViews,
			Hashtable<String, UIElement> idUIElements) {
		// Sub-images are registered in idUIElements before the rest of the tree is built.
		int numSubImages = mSubImageUIElements.size();
		for (int i = 0; i < numSubImages; i++)
			mSubImageUIElements.get(i).addIdUiElement(idUIElements);

		return super.constructUI(context, width, idTextViews, idUIElements);
	}

	@Override
	public int constructUIBeforeChildren(ViewGroup currentContainer,
			ArrayList<View> rowViews, Context context, int width, int widthLeft) {
		mView = currentContainer;

		if (mElement.hasAttribute(SRC_ATTRIBUTE)) {
			// If the width or height attribute is missing, this lookup loads the bitmap
			// synchronously through getSyncImage while the UI is being built.
			int imgWidth = getImageWidth();
			int imgHeight = getImageHeight();

			mImageView = createImageView(context, imgWidth, imgHeight);
			mImageView.createStrokes(mElement.mChildNodes);
			widthLeft = Screen.addViewToContainer(currentContainer, rowViews,
					mImageView, imgWidth, width, widthLeft);

			if (hasStyle("progress")) {
				// The bar is created but not added to the container; setVisibility later swaps it
				// into the image view's slot.
				createProgressBar(context, imgWidth, imgHeight);
			}
			if (hasStyle("invisible")) {
				hide();
			}
		}

		return super.constructUIBeforeChildren(currentContainer, rowViews,
				context, width, widthLeft);
	}

	private PostLoadImageView createImageView(Context context, int imgWidth,
			int imgHeight) {
		// The max sizes and the layout params fix the view at the computed image size.
		PostLoadImageView imgView = new PostLoadImageView(context, this);
		imgView.setMaxWidth(imgWidth);
		imgView.setMaxHeight(imgHeight);
		imgView.setLayoutParams(new LinearLayout.LayoutParams(imgWidth,
				imgHeight));
		imgView.setOnTouchListener(this);
		return imgView;
	}

	private void createProgressBar(Context context, int imgWidth, int imgHeight) {
		mProgressBar = new ProgressBar(context);
		mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(imgWidth,
				imgHeight));
		mProgressBar.setVisibility(View.INVISIBLE);
		mProgressBar.setPadding(0, 0, 0, 0);
		Screen.cProgressBar.add(this);
	}

	/**
	 * Runs once until setImage clears mDimension. If both attributes are given and no image is
	 * held yet, they are used as they stand and nothing is loaded.
	 */
	private void getDimension() {
		if (mDimension)
			return;

		int frameWidth, frameHeight;
		mDimension = true;
		mImgWidth = Utils.tryParse(mElement.getAttribute("width"), -1);
		mImgHeight = Utils.tryParse(mElement.getAttribute("height"), -1);
		// From setImage, mImage is the unscaled bitmap at this point, so the fit uses the raw
		// bitmap size even when both attributes are given.
		if (mImgWidth == -1 || mImgHeight == -1 || mImage != null) {
			Bitmap bm = getSyncImage();
			if (bm != null) {
				frameWidth = bm.getWidth();
				frameHeight = bm.getHeight();
				if (mImgWidth != -1)
					frameWidth = mImgWidth;

				if (mImgHeight != -1)
					frameHeight = mImgHeight;

				// With only one attribute given, the other side of the frame is set to 99999, so
				// only the given side limits the fit.
				if (mImgHeight != -1 || mImgWidth != -1) {
					if (mImgWidth == -1)
						frameWidth = 99999;
					if (mImgHeight == -1)
						frameHeight = 99999;
				}

				int width = bm.getWidth();
				int height = bm.getHeight();
				// The frame goes in left and top and the bitmap size in right and bottom. The
				// fitted result is read back from right and bottom.
				Rect r = new Rect();
				r.left = frameWidth;
				r.top = frameHeight;
				r.right = width;
				r.bottom = height;
				Utils.resizeAspectRatio(r, false);
				mImgWidth = r.right;
				mImgHeight = r.bottom;
			} else {
				// With no bitmap available, each missing side falls back to 50.
				if (mImgWidth == -1)
					mImgWidth = 50;
				if (mImgHeight == -1)
					mImgHeight = 50;
			}
		}
	}

	public int getImageWidth() {
		getDimension();
		// if maxwidth is set, check
		if (mImgMaxWidth != 0 && mImgWidth > mImgMaxWidth) {
			mImgWidth = mImgMaxWidth;
		}
		return mImgWidth;
	}

	public int getImageHeight() {
		getDimension();
		// if maxheight is set, check
		if (mImgMaxHeight != 0 && mImgHeight > mImgMaxHeight) {
			mImgHeight = mImgMaxHeight;
		}
		return mImgHeight;
	}

	public Uri getSrc() {
		// The attribute is XML-unescaped, then resolved against the document's base URI.
		String src = Utility.XmlRestore(mElement.getAttribute(SRC_ATTRIBUTE));
		return Utility.buildRelativeUrl(mElement.mDocument.mBaseUri, src);
	}

	public int getCacheType() {
		return Utils.getCacheType(getStyles());
	}

	public synchronized void getImage() {
		if (isBitmapValid()) {
			return;
		}
		// The request object is marked as background navigation when the document loads in the
		// background.
		NavigateObject navObj = new NavigateObject(1,
				getCacheType(), mElement.mDocument.mUUID, null, null);
		if (mElement.mDocument.mIsBackground)
			navObj.mNavType = OnNavigateListener.NAVIGATION_BACKGROUND;

		Uri src = getSrc();
		// Local "wf" images are loaded and set in place; other URIs load asynchronously and come
		// back to onRequestSuccess or onRequestFailed.
		if ("wf".equals(src.getScheme())) {
			setImage(Utils.getLocalImage(src));
		} else {
			RequestManager.getImage(src, null, mElement.mDocument.mUUID,
					mElement.mDocument.mCacheType, navObj, this);
		}
	}

	/**
	 * Blocking load used while sizing. It returns the unscaled bitmap from the resource rather
	 * than mImage, and setImage keeps that bitmap only if the image view exists.
	 */
	private Bitmap getSyncImage() {
		Logging.d(TAG, "getSyncImage");
		if (isBitmapValid()) {
			return mImage;
		}
		Bitmap bm = null;
		if (mElement != null && mElement.hasAttribute(SRC_ATTRIBUTE)) {
			Uri src = getSrc();
			RequestThread.BitmapResource bmRes;
			if ("wf".equals(src.getScheme())) {
				bmRes = Utils.getLocalImage(src);
			} else {
				bmRes = RequestManager.getSyncImage(src, getCacheType());
			}
			setImage(bmRes);
			bm = Utils.getBitmapFromBitmapResource(bmRes);
		}
		return bm;
	}

	@Override
	public void onRequestSuccess(Uri url, Object obj, Object userObj) {
		setImage((RequestThread.BitmapResource) obj);
	}

	@Override
	public void onRequestFailed(Uri url, String errorMsg, Object obj) {
		Logging.w(TAG, "Image " + url + " cannot be retrived");
		// Goes down setImage's missing-bitmap path, which leads to the broken-image resource.
		setImage(null);
	}

	protected boolean isBitmapValid() {
		// A disposed element never counts as holding an image, so late callbacks load nothing into
		// it.
		return mImage != null && !mImage.isRecycled() && !mIsDisposed;
	}

	@Override
	public void highlight(boolean updateUI) {
	}

	@Override
	public void unHighlight(boolean updateUI) {
	}

	/**
	 * Keeps an already valid image. Stores nothing while there is no view. A missing bitmap clears
	 * mImage and, while the view shows nothing yet, lets onUpdateUI show the broken-image resource.
	 */
	protected synchronized Bitmap setImage(RequestThread.BitmapResource bmRes) {
		Bitmap bitmap = null;

		if (isBitmapValid()) {
			bitmap = mImage;
			return bitmap;
		}

		if (mImageView == null)
			return null;

		if (bmRes == null || bmRes.mBitmap == null) {
			mImage = null;
			bitmap = mImage;
			// Only once: today's ImageView redraws on every setImageResource, and each draw asks again.
			if (mUpdateUIHandler != null && mImageView.getDrawable() == null)
				mUpdateUIHandler.updateUI(this);
			return bitmap;
		}

		// If createScaledBitmap throws, mImage stays the unscaled bitmap set here.
		mImage = bmRes.mBitmap;
		mImgOriginalWidth = bmRes.mOriginalWidth;
		mImgOriginalHeight = bmRes.mOriginalHeight;
		try {
			mDimension = false; // recompute mImgWidth and mImgHeight
			Bitmap scaledBm = Bitmap.createScaledBitmap(bmRes.mBitmap,
					getImageWidth(), getImageHeight(), true);
			Bitmap16.setDensity(scaledBm, 0);
			mImage = scaledBm;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sub-images are fetched only after the original size is known, because drawSubImages
		// scales their positions by it.
		downloadSubImage();

		if (mUpdateUIHandler != null)
			mUpdateUIHandler.updateUI(this);

		return mImage;
	}

	@Override
	public synchronized void onUpdateUI() {
		// Disposal is checked under mDisposalLock so that nothing is drawn into a view that is
		// being torn down.
		synchronized (mDisposalLock) {
			if (mIsDisposing || mIsDisposed)
				return;
			if (mImageView != null) {
				if (isBitmapValid()) {
					// The view gets a mutable ARGB_8888 copy instead of mImage. The copy is kept
					// in mTmpBitmap so releaseImage can recycle it.
					mTmpBitmap = mImage.copy(Bitmap.Config.ARGB_8888, true);
					mImageView.setImageBitmap(mTmpBitmap);
				} else {
					mImageView.setImageResource(UI.BrokenImageResId);
				}
			}
		}
	}

	private void downloadSubImage() {
		int numSubImages = mSubImageUIElements.size();
		UIWFImageElement tmpElement;
		for (int i = 0; i < numSubImages; i++) {
			tmpElement = mSubImageUIElements.get(i);
			tmpElement.getImage();
		}
	}

	public void drawSubImages(Canvas c) {
		int numSubImages = mSubImageUIElements.size();
		UIWFImageElement tmpElement;
		float x, y;
		getDimension();

		for (int i = 0; i < numSubImages; i++) {
			tmpElement = mSubImageUIElements.get(i);
			if (!tmpElement.isBitmapValid()) {
				continue;
			}
			// Positions are scaled from original to displayed size: an image 400 wide shown at 200
			// draws a sub-image with x = 100 at 50. Sub-images without a valid bitmap are skipped.
			x = ((getImageWidth() * 1.0f) / mImgOriginalWidth)
					* tmpElement.getX();
			y = ((getImageHeight() * 1.0f) / mImgOriginalHeight)
					* tmpElement.getY();
			c.drawBitmap(tmpElement.mImage, x, y, null);
		}
	}

	@Override
	public ArrayList<Node> getChildNodes() {
		return null;
	}

	@Override
	public void hide() {
		setImageViewVisibility(View.INVISIBLE);
	}

	@Override
	public void show() {
		setImageViewVisibility(View.VISIBLE);
	}

	private void setImageViewVisibility(int state) {
		if (mImageView != null) {
			mImageView.setVisibility(state);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		int x, y;
		// Maps the touch into original-image coordinates: shown at 200x100 from a 400x200
		// original, a touch at (50, 20) becomes (100, 40).
		x = (int) (((event.getX() / getImageWidth()) * mImgOriginalWidth));
		y = (int) (((event.getY() / getImageHeight()) * mImgOriginalHeight));
		for (int i = 0; i < mAreas.size(); i++) {
			Area tmpArea = mAreas.get(i);
			Rect r = tmpArea.mRect;
			if (r.contains(x, y)) { 
				// Areas are tried in list order, and the first one whose action is consumed ends
				// the touch handling.
				if (handleHitAction(action, tmpArea)) {
					return true;
				}
			}
		}
		// Releasing or cancelling the touch clears any overlay left by a press on an area.
		if ((MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action)
				&& mImageView != null) {
            mImageView.unsetOverlayRect();
            mImageView.invalidate();
		}
		return super.onTouch(v, event);
	}

	private boolean handleHitAction(int action, Area tempArea) {
		if (action == MotionEvent.ACTION_DOWN) {
			if (mImageView != null) {
				// The margins centre the image inside the measured view: a view 240 wide holding
				// an image 200 wide gives xMargin 20.
				int xMargin = (mImageView.getMeasuredWidth() - mImgWidth) / 2;
				int yMargin = (mImageView.getMeasuredHeight() - mImgHeight) / 2;
				mImageView.setOverlayRect(tempArea.getOverlayRect(xMargin,
						yMargin, mImgOriginalWidth, mImgOriginalHeight,
						mImgWidth, mImgHeight));
				mImageView.invalidate();
				// Consuming the press stops later areas from also drawing an overlay.
				return true;
			}
		} else if (MotionEvent.ACTION_UP == action && mNav != null) {
			// Returns false after navigating, so the hit loop continues and the overlay is still
			// cleared. An image built without a navigator does not navigate.
			mNav.onNavigate("get", tempArea.mUri, this, tempArea.mNavType,
					tempArea.mCacheType, null, true);
		}
		return false;
	}
}
