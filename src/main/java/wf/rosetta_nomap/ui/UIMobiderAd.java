/*
 * Places a banner ad view in the layout. preConstructUI builds the view from the element's slot_id
 * attribute and passes this element to the update handler, constructUIBeforeChildren adds the view
 * to the row, and onUpdateUI requests the ad, so preConstructUI must run first.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import kr.co.PELSALIO.DmpControl.PELSALIOAdView;

import wf.rosetta_nomap.html.Element;

public class UIMobiderAd extends UIElement implements OnUpdateUIListener {
	
	PELSALIOAdView mAdView;
	String mSlotId = "";
	UpdateUIHandler mUiHandler;

	public UIMobiderAd(Element element, UIElement parentUIElement, UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement);
		mUiHandler = updateUIHandler;
	}
	
	@Override
	public void preConstructUI(Context context, int width){
		super.preConstructUI(context, width);
		// Without a slot_id attribute the field keeps its initial value.
		mSlotId = mElement.getAttribute("slot_id", mSlotId);
		mAdView = new PELSALIOAdView(context);
		// The height scales 36 by screen width over 320, so a width of 480 gives 54 pixels.
		mAdView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int) (Screen.cWidth * 1.0 / 320 * 36)));
        mAdView.setDeliveryURL("http://uplus.kr/cd/cdNavi/retrieveImage.dmd");
        mAdView.setSlotID(mSlotId);

        mAdView.setHouseAD(false);
        mUiHandler.updateUI(this);
	}

	@Override	
	public int constructUIBeforeChildren(ViewGroup currentContainer, ArrayList<View> rowViews, 
			Context context, int width, int widthLeft) {
		
		widthLeft = Screen.addViewToContainer(currentContainer, rowViews, mAdView, width, width, widthLeft);
		return super.constructUIBeforeChildren(currentContainer, rowViews, context, width, widthLeft);
	}
	
	@Override
	public void dispose(){
		mAdView = null;
	}
	
	@Override
	public void onUpdateUI() {
		mAdView.requestAd();			
	}
}
