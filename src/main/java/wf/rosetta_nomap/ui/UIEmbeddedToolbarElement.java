/*
 * Builds a horizontally scrolling toolbar with one button per a element found inside the element,
 * and handles clicks on those buttons. constructUI rewrites each link's wf_style so it renders as
 * a button, wraps it in a UILinkElement with text colour and size taken from its styles, puts the
 * buttons in a row inside a HorizontalScrollView, marks one as selected and asks the
 * UpdateUIHandler for a refresh. A click saves the scroll offset in the static sScrollX and
 * navigates the clicked link; onUpdateUI scrolls back to that offset and schedules one delayed
 * repeat. constructUI must run before onClick or onUpdateUI, which read mHSV, mButtons and mLinks.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.utils.Logging;

public class UIEmbeddedToolbarElement extends UIElement implements OnUpdateUIListener
{
	private OnNavigateListener mNavigator;
	/**
	 * Parallel to mLinks: the button at index i belongs to the link at index i, which is how
	 * onClick finds the link for a clicked view.
	 */
	private ArrayList<View> mButtons;
	private int mSelectedIndex;
	private ArrayList<UILinkElement> mLinks;
	private HorizontalScrollView mHSV;
	/**
	 * Static, so the saved offset is shared by every toolbar instance and is still there for one
	 * constructed later.
	 */
	public static int sScrollX = 0;
	private UpdateUIHandler mUpdateUIHandler;
	public UILinkElement mOldLink;
	public UILinkElement mNewLink;
	public Hashtable<String, TextViewTextColor> mIDTextViews;
	public Hashtable<String, UIElement> mIDUIElements;
	
	public UIEmbeddedToolbarElement(
			Element element, 
			UIElement parent, 
			OnNavigateListener navigator,
			UpdateUIHandler aUpdateUIHandler,
			Hashtable<String, TextViewTextColor> aIDToTextViews,
			Hashtable<String, UIElement> aIDToUIElements)
	{
		super(element, parent);
		// -1 until constructUI has chosen the selected link.
		mSelectedIndex = -1;
		mNavigator = navigator;
		mUpdateUIHandler = aUpdateUIHandler;
		mIDTextViews = aIDToTextViews;
		mIDUIElements = aIDToUIElements;
		mOnClickScriptSupported = true;
	}
	
	@Override
	public void dispose()
	{
		mIDTextViews = null;
		mIDUIElements = null;
		mLinks = null;
		mHSV = null;
		mButtons = null;
		mNavigator = null;
		mUpdateUIHandler = null;
		super.dispose();
	}

	@Override
	public ViewGroup constructUI(Context context, int width) 
	{
		ViewGroup ret = null;
		
		ArrayList<Node> atags = mElement.getElementsByTagName("a");
		
		// With no links, no view is built and the caller gets null.
		if (atags.size() == 0) return null;
		
		// Create the HorizontalScrollView
		HorizontalScrollView hsv = new HorizontalScrollView(context);
		hsv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		mHSV = hsv;
		
		ret = hsv;
		
		// Checking for scroll bar
		if (this.hasStyle("hide_scrollbar"))
		{
			hsv.setHorizontalScrollBarEnabled(false);
		}
		
		// Inner non-scrollable LinearLayout
		LinearLayout mainView = new LinearLayout(context);
		mainView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// mView is the inner row of buttons, while the caller receives the scroll view that wraps
		// it.
		mView = mainView;
		
		// Set Background
		Element el = mElement;
		String bgcolor = el.getAttribute("bgcolor");
		if (bgcolor == null || bgcolor.equalsIgnoreCase("transparent") || bgcolor.equals(""))
		{
			mBgColor = android.R.color.transparent;
		}
		else
		{
			// A value that Color.parseColor cannot read, such as #abc, also gives the marker.
			mBgColor = parseBgColor(bgcolor, android.R.color.transparent);
		}
		
		// A transparent toolbar gets a gray background
		if (mBgColor == android.R.color.transparent)
		{
			hsv.setBackgroundColor(Color.GRAY);
		}
		else
		{
			hsv.setBackgroundColor(mBgColor);
		}
		
		mainView.setOrientation(LinearLayout.HORIZONTAL);
		int len = atags.size();
		
		mButtons = new ArrayList<View>(len);
		mLinks = new ArrayList<UILinkElement>(len);
		// 0 when no link has the selected style, so the first link is selected; if several have
		// it, the last one wins.
		int selectedIndex = 0;
		
		for (int i = 0; i < len; i++)
		{
			Node atag = atags.get(i);
			String wfStyle = atag.getAttribute("wf_style");
			if (wfStyle != null)
			{
				// toolbar_back is removed before toolbar so no leftover _back remains; for example
				// "toolbar_back red" becomes " red" and then " red button".
				wfStyle = wfStyle.replace("toolbar_back", "");
				wfStyle = wfStyle.replace("toolbar", "");
				atag.setAttribute("wf_style", wfStyle + " " + "button");
			}
			else
			{
				atag.setAttribute("wf_style", "button");
			}
			
			UILinkElement uiLinkElement = new UILinkElement((Element)atag, this,
					mNavigator, mUpdateUIHandler);
			
			// Determine text color style
			int textColor = mTextColor;
			if (uiLinkElement.hasStyle("text_color"))
			{
				String tColor = uiLinkElement.getStyle("text_color");
				// Checking for normal (hardcoded constants)
				if (tColor.equalsIgnoreCase("normal"))
				{
					textColor = UI.TextColor;
				}
				else
				{
					try
					{
						// An unparseable colour throws, and the catch leaves textColor at the
						// toolbar's own mTextColor.
						textColor = Color.parseColor(tColor);
					}
					catch (IllegalArgumentException e)
					{
						e.printStackTrace();
						
						// use the default text color, it's already set
					}
				}
			}
			uiLinkElement.mTextColor = textColor;
			
			float fontSize = mFontSize;
			if (uiLinkElement.hasStyle("text_size"))
			{
				try
				{
					// Taking into account Screen density ratio
					fontSize = (float) (Float.parseFloat(
							uiLinkElement.getStyle("text_size")) * Screen.cDpiRatio);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
			uiLinkElement.mFontSize = fontSize;
			Logging.d("EmbeddedToolbar", Float.toString(fontSize));
			
			uiLinkElement.preConstructUI(context, width);
			
			View btn = uiLinkElement.mButton;
			
			if (btn == null)
			{
				btn = uiLinkElement.mImageButton;
			}
			else
			{
				// Prevent the button from being compressed
				int[] dim = getDimension(btn, width);
				// Fixed width is the first value from getDimension plus the link's padding on both
				// sides, e.g. 80 + 10 + 10 = 100; image buttons keep their own layout params.
				int w = dim[0] + uiLinkElement.mPadding + uiLinkElement.mPadding;
				android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						w, LinearLayout.LayoutParams.WRAP_CONTENT);
				btn.setLayoutParams(params);
			}

			if (uiLinkElement.hasStyle("selected"))
			{
				selectedIndex = i;
			}
			
			uiLinkElement.constructUI(context, width, mIDTextViews, mIDUIElements);
			
			mainView.addView(btn);
			btn.setOnClickListener(this);
			mButtons.add(btn);
			mLinks.add(uiLinkElement);
		}
		
		hsv.addView(mainView);
		
		mSelectedIndex = selectedIndex;
		// Runs only after every link is built, so the selection follows the final selectedIndex.
		mLinks.get(selectedIndex).setSelected(true);
		mUpdateUIHandler.updateUI(this);
		
		return ret;
	}

	@Override
	public ArrayList<Node> getChildNodes() 
	{
		return null;
	}
	
	@Override
	public synchronized void onClick(View v) 
	{
		super.onClick(v);
		sScrollX = mHSV.getScrollX();
		Logging.d("HAHA", Integer.toString(sScrollX));
		// Looks up the clicked view among the toolbar's buttons to pick the matching link.
		int i = mButtons.indexOf(v);
		UILinkElement newLink = mLinks.get(i);
		
		
		Uri uri = newLink.getAbsoluteUri();
		
		if (uri != null)
		{
			if (newLink.navigate(true) && uri.getScheme().equals("http"))
			{
			}
		}
	}

	@Override
	public void onUpdateUI() 
	{
		// Schedule one more update to restore the scroll position
		if (mCount < 1)
		{
			// mCount is 0 only on the first call, so exactly one extra update is requested, 500 ms
			// later, and that later update scrolls to sScrollX again.
			new Thread()
			{
				@Override
				public void run()
				{
					try 
					{
						Thread.sleep(500);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
					// dispose may have cleared the handler during the sleep; the check skips the
					// update in that case.
					if (mUpdateUIHandler != null)
						mUpdateUIHandler.updateUI(UIEmbeddedToolbarElement.this);
				}
			}.start();
		}
		// Every update, the first and the delayed one, restores the offset saved by the last
		// click.
		mHSV.scrollTo(sScrollX, 0);
		mCount++;
	}

	/**
	 * Counts onUpdateUI calls; only its value being 0 matters, to limit the delayed update to one.
	 */
	int mCount = 0;
}
