/*
 * Renders a div as a vertical LinearLayout sized from its width and height styles. When the
 * element has a background, the image is requested after construction, and onRequestSuccess
 * applies it and asks the update handler to refresh the view.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.RequestThread;

public class UIDivElement extends UIElement implements OnResponseListener, OnUpdateUIListener {	
	private UpdateUIHandler mUpdateUIHandler;
	
	public UIDivElement(Element el, UIElement parentUIElement, OnNavigateListener nav, UpdateUIHandler updateUIHandler) {
		super(el, parentUIElement);
		mBackgroundEnabled = true;
		mIsBlockContainer = true;
		mUpdateUIHandler = updateUIHandler;
	}
	
	public void postConstructUI(Context context, int width) {
		super.postConstructUI(context, width);
		if (mHasBackground) {
			getBackgroundImage(this);
		}
	}

	/**
	 * A failed request is ignored, so the div simply shows no background image.
	 */
	public void onRequestFailed(Uri uri, String reason, Object userObj) {
		
	}

	public void onRequestSuccess(Uri uri, Object result, Object userObj) {
		// Short-circuit: with no handler, setBackgroundDrawable is not called at all; a refresh is
		// requested only when it returns true.
		if (mUpdateUIHandler != null && setBackgroundDrawable(this, (RequestThread.BitmapResource) result)) {
			mUpdateUIHandler.updateUI(this);
		}
	}

	public void onUpdateUI() {
		this.setViewBackground();
	}

	public ViewGroup constructUI(Context context, int width) {
		if (mIsBlockContainer) {
			mView = constructVerticalContainer(context, width, mElement, this);

			// getting the style for the layout
			// width
			String layoutWidthString = "";
			// An empty string stands for an absent style when it is passed to parseLength.
			String layoutHeightString = "";

			if (hasStyle("width")) {
				layoutWidthString = getStyle("width");
			}

			// height
			if (hasStyle("height")) {
				layoutHeightString = getStyle("height");
			}

			int layoutWidth = parseLength(layoutWidthString,
					ViewGroup.LayoutParams.FILL_PARENT, width);
			// Height is measured against Screen.cHeight, while width is measured against the width
			// passed in.
			int layoutHeight = parseLength(layoutHeightString,
					ViewGroup.LayoutParams.WRAP_CONTENT, Screen.cHeight);

			// set the view layout with the new width & height
			mView.setLayoutParams(new ViewGroup.LayoutParams(layoutWidth,
					layoutHeight));

			// now setting the children orientation
			((LinearLayout) mView).setOrientation(LinearLayout.VERTICAL);

			// set the gravity to the layout
			((LinearLayout) mView)
					.setGravity(getVerticalAlignment()
							| getHorizontalAlignment());

			// The mere presence of a "hidden" style hides the div, and GONE also removes the space
			// it would take up.
			if (hasStyle("hidden")) {
				mView.setVisibility(View.GONE);
			}

			return mView;
		} else {
			return null;
		}
	}

}
