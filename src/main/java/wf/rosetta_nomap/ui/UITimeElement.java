/*
 * Shows the current time as text in a TextView, formatted with wf_format or "%H:%M", and refreshes
 * it every second. constructUIBeforeChildren creates the view once, places it and starts a Timer.
 * Each tick asks the update handler for a refresh, and onUpdateUI rewrites the text. dispose
 * cancels the timer and drops the handler, so later ticks do nothing.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;

public class UITimeElement extends UIElement implements OnUpdateUIListener {
	
	private UpdateUIHandler mUpdateUIHandler;
	public boolean mDisabled = false;
	public boolean mIsToolbarButton = false;
	public TextView mTextView;
	public String mTimeFormat = "%H:%M";
	public Timer mTimer;
	
	public UITimeElement(Element aElement, UIElement aParentUIElement, UpdateUIHandler aUpdateUIHandler) {
		super(aElement, aParentUIElement);
		
		mUpdateUIHandler = aUpdateUIHandler;
		mIsBlock = false;
		mIsBlockContainer = false;
	}
	
	@Override
	public void dispose() {
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		mUpdateUIHandler = null;
		
		super.dispose();
	}
	
	@Override
	public void preConstructUI(Context aContext, int aColumnWidth) {
		super.preConstructUI(aContext, aColumnWidth);
	}
	
	@Override
	public int constructUIBeforeChildren(ViewGroup aCurrentContainer, ArrayList<View> aRowViews,
			Context aContext, int aColumnWidth, int aLeftWidth) {
		// Only the first call creates and places the view; a repeated call adds nothing and
		// returns the full column width.
		if(mTextView == null) {
			mTextView = new TextView(aContext);

			if(mElement.hasAttribute("wf_format")) {
				mTimeFormat = mElement.getAttribute("wf_format");
			}
			
			mTextView.setTextColor(mTextColor);
			if(mBgColor != android.R.color.transparent) {
				mTextView.setBackgroundColor(mBgColor);
			}
			
			Time time = new Time();
			time.setToNow();
			mTextView.setText(time.format(mTimeFormat));
			
			// On screens whose width is not 320, mFontSize is taken as pixels; at 320 the
			// single-argument setTextSize treats it as scaled pixels.
			if(Screen.cWidth != 320) {
				mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
			} else {
				mTextView.setTextSize(mFontSize);
			}
			
			mTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			int width = getWidth(mTextView, aColumnWidth);
			int lastLeftWidth = Screen.addViewToContainer(aCurrentContainer, aRowViews, mTextView, width, aColumnWidth, aLeftWidth);
			
			//refresh the displayed time every second
			Timer timer = new Timer();
			// The first tick comes after 1000 ms and then every 1000 ms, on the Timer's own
			// thread, so the task does not touch the TextView itself.
			timer.schedule(new UpdateTime(), 1000, 1000);
			mTimer = timer;
			
			return super.constructUIBeforeChildren(aCurrentContainer, aRowViews, aContext, aColumnWidth, lastLeftWidth);			
		}
		
		return aColumnWidth;
	}
	
	@Override
	public ArrayList<Node> getChildNodes() {
		// Returning null means this element has no child nodes to build.
		return null;
	}
	
	@Override
	public synchronized void onUpdateUI() {
		// mTextView must already exist, which holds once constructUIBeforeChildren has run, since
		// ticks start only there.
		Time time = new Time();
		time.setToNow();
		mTextView.setText(time.format(mTimeFormat));
	}

	class UpdateTime extends TimerTask {
		@Override
		public void run() {
			// A tick already running when dispose cancels the timer finds the handler gone.
			UpdateUIHandler handler = mUpdateUIHandler;
			if (handler != null)
				handler.updateUI(UITimeElement.this);
		}		
	}
	
}
