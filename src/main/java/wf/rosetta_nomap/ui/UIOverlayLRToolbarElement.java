/*
 * Turns an element with exactly two links into a full-screen transparent popup holding left and
 * right arrow buttons. constructUI builds the popup and returns no inline view, and
 * constructUIBeforeChildren then makes the parent view clickable so that a tap shows the popup at
 * the top-left corner. Tapping an arrow dismisses the popup and passes the click to the matching
 * link element, while tapping the background only dismisses it. The popup is built only in
 * constructUI, so the click hookup depends on that having run first.
 */
package wf.rosetta_nomap.ui;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class UIOverlayLRToolbarElement extends UIElement implements OnUpdateUIListener{
	
	public ViewGroup mPopupView;
	private Context mContext;
	public OnNavigateListener mNavigator;
	public PopupWindow mPopupWindow;
	public ViewGroup mParentView;
	public UILinkElement mLeftLink, mRightLink;
	private UpdateUIHandler mUpdateUIHandler;
	
	public UIOverlayLRToolbarElement(Element element, UIElement parentUIElement, OnNavigateListener nav, UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement);
		mNavigator=nav;
		mUpdateUIHandler=updateUIHandler;
	}
	
	public ViewGroup constructUI(Context context, int width) {
		
		mContext = context;
		mPopupView = new RelativeLayout(context);
		mPopupView.setOnClickListener(mDefaultPopupWindowClick);
		mPopupView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		
		//Get Links
		ArrayList<Node> atags = mElement.getElementsByTagName("a");
		// With any count other than two no popup is made, mPopupWindow stays null, and the parent
		// gets no click handler.
		if(atags.size()==2){
			//left button
			Element leftButtonElement = (Element)atags.get(0);
			// A disabled link gets neither a link element nor a button, so its click listener is
			// never attached.
			if(!leftButtonElement.hasAttribute("disabled")){
				mLeftLink = new UILinkElement(leftButtonElement, this, mNavigator,mUpdateUIHandler);	
				
				ImageView leftButton = new ImageView(context);
				RelativeLayout.LayoutParams leftButtonLayout=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				leftButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
				leftButtonLayout.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);			
				leftButton.setLayoutParams(leftButtonLayout);
				leftButton.setBackgroundResource(UI.TriangleArrowLeftResId);
				leftButton.setOnClickListener(mLeftLinkClick);
				leftButton.setPadding(7, 2, 7, 2);
				
				mPopupView.addView(leftButton);
			}
			
			//right button
			Element rightButtonElement = (Element)atags.get(1);
			if(!rightButtonElement.hasAttribute("disabled")){
				mRightLink = new UILinkElement(rightButtonElement, this, mNavigator,mUpdateUIHandler);
				RelativeLayout.LayoutParams rightButtonLayout=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				ImageView rightButton = new ImageView(context);
				rightButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
				rightButtonLayout.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);			
				rightButton.setLayoutParams(rightButtonLayout);
				rightButton.setBackgroundResource(UI.TriangleArrowRightResId);
				rightButton.setOnClickListener(mRightLinkClick);
				rightButton.setPadding(7, 2, 7, 2);
				
				mPopupView.addView(rightButton);
			}
			
			mPopupWindow = new PopupWindow(mContext);
			mPopupWindow.setContentView(mPopupView);
			// The popup is focusable, so it takes input focus while shown.
			mPopupWindow.setFocusable(true);
			mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(android.R.color.transparent));

			//force to fill parent
			DisplayMetrics dm = Utils.getDisplayMetrics((Activity)mContext);
			mPopupWindow.setWidth(dm.widthPixels);
			mPopupWindow.setHeight(dm.heightPixels);
		}
		// Returns null because the element places no view of its own in the layout; only the popup
		// shows the buttons.
		return null;
	}
	
	
	public  int constructUIBeforeChildren(ViewGroup parentView, ArrayList<View> rowViews, 
			Context context, int width, int widthLeft) {
		mParentView = parentView; 
		if(mPopupWindow!=null)
		{
			// This element becomes the parent's click listener, which is how onClick below gets
			// called.
			parentView.setOnClickListener(this);
		}
		return super.constructUIBeforeChildren(parentView, rowViews, context, width, widthLeft);
	}
	
	@Override
	public synchronized void onUpdateUI() {
		
	}
	
	@Override
	public void onClick(View view){
		// Shows the popup at offset 0,0 from the top-left of the window that holds the parent
		// view.
		mPopupWindow.showAtLocation(mParentView, Gravity.TOP | Gravity.LEFT, 0, 0);
		Logging.d("CLICK EVENT","LRToolbar");
	}
	
	public final View.OnClickListener mDefaultPopupWindowClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mPopupWindow.dismiss();
		}
	};
	
	public final View.OnClickListener mLeftLinkClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The popup is dismissed before the click is forwarded, so it is gone before the link
			// handles navigation.
			mPopupWindow.dismiss();
			mLeftLink.onClick(v);
		}
	};	

	public final View.OnClickListener mRightLinkClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mPopupWindow.dismiss();
			mRightLink.onClick(v);
		}
	};	

	@Override
	public ArrayList<Node> getChildNodes() {
		// No children are returned; the links are found with getElementsByTagName in constructUI.
		return null;
	}

}
