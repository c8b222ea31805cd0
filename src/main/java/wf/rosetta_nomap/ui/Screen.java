/*
 * Turns a parsed HTML Document into Android view trees for a header, body and footer, and also
 * into toolbar menu items and a Bundle of user input. constructUI reads the title and then builds
 * the header, footer and body in that order. constructUIByElement walks the element tree
 * recursively, gets a UIElement for each element from the factory, and passes text style flags,
 * font size and colour down to children. Inline views and text pieces flow into horizontal rows,
 * and the width still free on the current row travels between calls in a one-element int array.
 * Static fields hold device metrics, the controller and progress elements shared by every screen,
 * while dispose tears down the document, views, elements and id tables.
 */
package wf.rosetta_nomap.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.backwardcompatible.Bitmap16;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.hardware.BackgroundAudio;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.ui.custom.CustomView;
import wf.rosetta_nomap.ui.custom.CustomViewFactory;
import wf.rosetta_nomap.ui.custom.UICustomViewElement;
import wf.rosetta_nomap.utils.Localization;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

/**
 * Screen class represents a Document
 *
 */
public class Screen {

	private static final String TAG = "Screen";
	
	//menuid base, positive & 16bit	
	public static final int BASE_MENU_ID = 1655;

	/**
	 * Defaults until set elsewhere; addToolbar scales link icons only when cWidth differs from
	 * 320, and isQVGA compares both values.
	 */
	public static int cWidth = 320;
	public static int cHeight = 480;
	/**
	 * Scale factor applied to both sides of a toolbar link icon, e.g. a 32x32 bitmap with cRatio
	 * 1.5 becomes 48x48.
	 */
	public static double cRatio = 1;
	/**
	 * Multiplies the text_size style in getFontSizeFromAttribute, e.g. text_size 9 gives 9 *
	 * 2.2222222222222223 = 20.0.
	 */
	public static double cDpiRatio = 2.2222222222222223;
	/**
	 * While false, elements whose wf_style contains "landscape" are dropped; while true, those
	 * containing "portrait" are dropped.
	 */
	public static boolean cOrientationLandscape = false;
	public static Object cCurrentMap = null;
	/**
	 * Static, so these lists are shared across screens until clearProgress empties them;
	 * setProgressVisibility walks both.
	 */
	public static ArrayList<UIImageElement> cProgressBar = new ArrayList<UIImageElement>();
	public static ArrayList<UILinkElement> cProgressText = new ArrayList<UILinkElement>();

	
	/**
	 * Applied to containers with the "padding" style and subtracted from their content width, e.g.
	 * 320 becomes 300.
	 */
	public static int cPaddingLeft = 10;
	public static int cPaddingRight = 10;
	public static int cPaddingTop = 10;
	public static int cPaddingBottom = 10;	

	/**
	 * Bit flags combined with | and tested through hasTextStyle; TEXT_SIZE_CUSTOM means the
	 * inherited customFontSize wins over the small and big sizes.
	 */
	public static int TEXT_NORMAL = 0x00;
	public static int TEXT_SMALL = 0x01;
	public static int TEXT_BOLD = 0x02;
	public static int TEXT_ITALIC = 0x04;
	public static int TEXT_BIG = 0x08;
	public static int TEXT_SIZE_CUSTOM = 0x10;
	public static int INTENT_BARCODE = 900;
	public static int INTENT_FILEINPUT = 1000;
	public static int INTENT_CAMERAINPUT = 1100;
	public static int INTENT_CONTACTINPUT = 1200;
	
	public int mCacheType;
	public Document mDoc;
	public String mTitle;
	public ViewGroup mHeaderView;
	/**
	 * Each is built lazily by its construct method, which returns the stored view on later calls;
	 * disposeViews empties and nulls them.
	 */
	public ViewGroup mBodyView;
	public ViewGroup mFooterView;
	
	public int mWidth;
	public int mHeight;    
    
	public OnNavigateListener mNavigator;
	/**
	 * Filled through the factory during construction; getStateBundle and restoreState use its keys
	 * to save and restore input values.
	 */
	public Hashtable<String, UIElement> mUIElements;
	public UpdateUIHandler mUpdateUIHandler;
	public OnIntentListener mIntentor;
	public View mCurrentFocusView = null;

	public boolean mIsOutdated = false;
	public boolean mIsDataUpdate = false;
	public int mScrollTo = 0;
	public String mRefreshUrl = null;
	/**
	 * A one-element array, so every createUIElement call for this screen receives and can update
	 * the same counter across the recursion.
	 */
	public int[] mUIElementCounter = new int[]{0};
	public UIElement mHardwareBackLinkUIElement; 
	/**
	 * Disposed in reverse insertion order by disposeUIElements, which then sets this field to
	 * null.
	 */
	public ArrayList<UIElement> mDisposeElements; //Save to destroy when screen is outdated
	/**
	 * Text views of elements that carry an id, each stored with the colour inherited from its
	 * parent; sized from doc.mIDCounter.
	 */
	public Hashtable<String, TextViewTextColor>  mIDTextViews;
	public Hashtable<String, UIElement> mIDUIElements;
	public long mRefreshPeriod = -1;
	public String mRefreshWfStyle = null;
	
	/**
	 * Holds either the resource id android.R.color.transparent or a colour value returned by
	 * getBgColorByElement.
	 */
	public int mBgColor = android.R.color.transparent;
	public BitmapDrawable mBgImage = null;
	
	public static RosettaController cController = null;
	public static UIElementFactory cUIElementFactory = UIElementFactory.getInstance();

    
    /**
	 * Create screen object
	 * 
	 * @param doc
	 *            parsed HTML document
	 * @param width
	 *            screen width (pixel)
	 * @param height
	 *            screen height (pixel)
	 */
	public Screen(Document doc, int width, int height) {
		mDoc = doc;
		// Two-way link: the document's mScreen field points back at this screen.
		doc.mScreen = this;
		mWidth = width;
		mHeight = height;
		mUIElements = new Hashtable<String, UIElement>();
		// The document counters only pre-size these collections; they do not cap them.
		mDisposeElements = new ArrayList<UIElement>(doc.mCounter);
		int idCounter = doc.mIDCounter;
		mIDTextViews = new Hashtable<String, TextViewTextColor>(idCounter);
		mIDUIElements = new Hashtable<String, UIElement>(idCounter);
	}
	
	/**
	 * Releases the document first, then empties the views, the element table and the references,
	 * then disposes UI elements and clears the id tables. Afterwards mDoc, the views and
	 * mDisposeElements are null, so this may run only once and no construct or toolbar method may
	 * follow.
	 */
	public void dispose() {
		disposeDocument();
		mTitle = null;
		
		disposeViews();
		mNavigator = null;    

		mUIElements.clear();
		mUpdateUIHandler = null;
		mIntentor = null;
		mCurrentFocusView = null;
		mHardwareBackLinkUIElement = null;
		
		disposeUIElements();
		disposeIdHash();
	}
		
	private void disposeDocument() {
		if(mDoc!=null) {
			mDoc.release();
		}
		mDoc = null;
	}

	private void disposeUIElements() {
		ArrayList<UIElement> disposeElements = mDisposeElements;
		// Walks backwards, so elements are disposed in the reverse of the order they were
		// registered.
		for(int i=disposeElements.size()-1;i>=0;i--) {
			disposeElements.get(i).dispose();
		}
		mDisposeElements.clear();
		// Nulling the list is why a second dispose call cannot reach this loop safely.
		mDisposeElements = null;
	}

	private void disposeIdHash() {
		if(mIDTextViews != null) {
			mIDTextViews.clear();
			mIDTextViews = null;
		}
		if(mIDUIElements != null) {
			mIDUIElements.clear();
			mIDUIElements = null;
		}
	}
	
	private void disposeViews() {
		if(mBodyView!=null) {
			// Removing the children detaches the element views from these containers before the
			// references are dropped.
			mBodyView.removeAllViews();
		}
		mBodyView = null;
		if(mHeaderView!=null) {
			mHeaderView.removeAllViews();
		}
		mHeaderView = null;
		if(mFooterView!=null) {
			mFooterView.removeAllViews();
		}
		mFooterView = null;
	}
    
    /**
	 * Add the toolbar buttons of the document to the menu
	 * 
	 * @param menu
	 * @param isLoading
	 */
	public void buildToolbar(Menu menu, boolean isLoading) {
		// Requires mDoc to be non-null, so this must run before dispose.
		ArrayList<UIElement>toolbarButtons = mDoc.mToolbarButtons;
		for(int i=0,length=toolbarButtons.size();i<length;i++) {			
			UIElement toolbarBtn = toolbarButtons.get(i);
			// A button is skipped only when a controller exists, the network is roaming and the
			// button has hidden_on_roaming. Skipped buttons keep their index, so the remaining
			// menu ids still map back to the right list position.
			if(Screen.cController == null || !Screen.cController.isNetworkRoaming() || !toolbarBtn.hasStyle("hidden_on_roaming")) {
				addToolbar(menu,i,toolbarBtn,isLoading);
			}
		}
	}
	
	/**
	 * Perform onClick function of the toolbar button from its menu item id
	 * @param index
	 */
	public void onClickToolbar(int index){
		// Maps the menu id back to a list index, e.g. id 1657 selects the button at index 2; the
		// click runs with a null view.
		UIElement toolbarBtn = mDoc.mToolbarButtons.get(index - BASE_MENU_ID);
		toolbarBtn.onClick(null);
	}

	/**
	 * Add toolbar item at runtime
	 * 
	 * @param menu
	 * @param i
	 * @param toolbarBtn
	 * @param isLoading
	 */
	public static void addToolbar(Menu menu, int i, UIElement toolbarBtn, boolean isLoading) {
		//default image for back, more button
		BitmapDrawable icon = null;
		// -1 means no built-in icon; only the four arrow styles set a resource.
		int iconRes = -1;
		String title;
		boolean disabled = false;

		Localization localization = Localization.getInstance();

		// The first matching branch picks the title and icon: arrow styles get a localized title
		// and a built-in icon, submit buttons their trimmed value, links their text and icon, and
		// any other element its text.
		if (toolbarBtn.hasStyle("toolbar_up_arrow")) {
			//default up button
			title=localization.get(Localization.MENU_UP_ARROW);
			iconRes = UI.GoUpResId;
		} else if (toolbarBtn.hasStyle("toolbar_down_arrow")) {
			//default down button
			title=localization.get(Localization.MENU_DOWN_ARROW);
			iconRes = UI.GoDownResId;
		} else if (toolbarBtn.hasStyle("toolbar_left_arrow")) {
			//default left button
			title=localization.get(Localization.MENU_LEFT_ARROW);
			iconRes = UI.GoLeftResId;
		} else if (toolbarBtn.hasStyle("toolbar_right_arrow")) {
			//default right button
			title=localization.get(Localization.MENU_RIGHT_ARROW);
			iconRes = UI.GoRightResId;
		} else if (toolbarBtn instanceof UISubmitInputElement) {
			UISubmitInputElement submit = (UISubmitInputElement) toolbarBtn;
			title = submit.getValue().trim();
		} else if (toolbarBtn instanceof UILinkElement) {
			UILinkElement link = (UILinkElement) toolbarBtn;
			Bitmap bm = link.getIcon();
			//if default image size
			if (bm != null && cWidth != 320) {
				// Scaled icons get a new bitmap of width * cRatio and height * cRatio, truncated
				// to int.
				bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()*cRatio), (int)(bm.getHeight()*cRatio), true);
				Bitmap16.setDensity(bm, 0);
			}
			if (bm != null) {
				icon = new BitmapDrawable(bm);
			}
			title = link.getLinkText();
		} else {
			title = Utility.getText(toolbarBtn.mElement);
		}
		// The item is disabled when the element has a disabled attribute or when the page is still
		// loading.
		if(toolbarBtn.mElement.hasAttribute("disabled")) {
			disabled = true;
		}
		if(isLoading) {
			disabled = true;
		}

		// Group 0, id i + BASE_MENU_ID and display order i, so items appear in document order.
		MenuItem mi = menu.add(0, i+BASE_MENU_ID, i, title);
		if (icon != null) {
			mi.setIcon(icon);
		} else if (iconRes != -1) {
			mi.setIcon(iconRes);
		}
		if(disabled) {
			mi.setEnabled(false);
		}
		
		// Stores the menu item on the element, so the element can reach it later.
		if(toolbarBtn instanceof UISubmitInputElement) {
			UISubmitInputElement submit = (UISubmitInputElement)toolbarBtn;
			submit.mUIButton.mMenuItem = mi;
		} else if(toolbarBtn instanceof UILinkElement) {
			UILinkElement link = (UILinkElement)toolbarBtn;
			link.mMenuItem = mi;
		} 
	}

	/**
	 * Stores the listeners first, because the construct methods pass mNavigator, mUpdateUIHandler
	 * and mIntentor into every element they create.
	 */
	public void constructUI(Activity act, OnNavigateListener navigator, UpdateUIHandler updateUIHandler, OnIntentListener in, Bundle b, boolean isPartialRefresh){
		Document doc = mDoc;
		mNavigator = navigator;
		mUpdateUIHandler = updateUIHandler;
		mIntentor = in;
		
		ArrayList<Node> headNodes = doc.getElementsByTagName("head");
		// Uses the trimmed text of the first title inside the first head, and stays empty when
		// either is missing.
		mTitle = "";
		if(headNodes.size() > 0) {
			ArrayList<Node> titles = ((Element)headNodes.get(0)).getElementsByTagName("title");				
			if(titles.size() > 0) {
				mTitle = Utility.getText(titles.get(0)).trim();
			}
		}
		//XXX: Must follow order
		constructHeaderUI(act);
		// constructBodyUI measures mHeaderView and mFooterView to find the height left for the
		// body, so both must exist before it runs.
		constructFooterUI(act);
		constructBodyUI(act, b);
		
		//make sure the body is stretchable
		mBodyView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		
		// Saved input is restored only on a full construction that has a bundle; partial refreshes
		// keep the current values.
		if(!isPartialRefresh && b != null) {
			restoreState(b);
		}
	}
	
    /**
     * Returns null without building anything when the document has no header element, so every
     * call checks again.
     */
    public View constructHeaderUI(Activity act){
        if(mHeaderView != null) {
			return mHeaderView;
		}
    	Document doc = mDoc;
		Element headerElement = (Element)doc.mHeaderElement;
        if(headerElement == null) {
            return null;
        }
		
        // Passing a null parentView lets the header element through; constructUIByElement drops
        // header and footer elements only when they appear nested with a parent. Free width starts
        // at the full mWidth.
        ViewGroup headerContentView = constructUIByElement(null, headerElement, null,null,act, mWidth, new int[]{mWidth}, TEXT_NORMAL, UI.TextSizeNormal, UI.TextColor, mNavigator, mUpdateUIHandler, mUIElements,mIntentor, mUIElementCounter, mDisposeElements, mIDTextViews, mIDUIElements);        
        
        int height = UIElement.getHeight(headerContentView, mWidth);
        // Content taller than mHeight * UI.HeaderRatio goes into a ScrollView of exactly that
        // height; shorter content is used directly with wrap-content height.
        if(height > mHeight*UI.HeaderRatio) {
        	mHeaderView = new ScrollView(act);	
        	// FadingBar
        	mHeaderView.setVerticalFadingEdgeEnabled(false);
        	
            mHeaderView.setLayoutParams(new LinearLayout.LayoutParams(ScrollView.LayoutParams.FILL_PARENT, (int)(mHeight*UI.HeaderRatio), 0));
            mHeaderView.addView(headerContentView);
        } else {
        	mHeaderView = headerContentView;
        	mHeaderView.setLayoutParams(new LinearLayout.LayoutParams(ScrollView.LayoutParams.FILL_PARENT, ScrollView.LayoutParams.WRAP_CONTENT, 0));
        }
        
        return mHeaderView;
    }

    /**
     * Requires mDoc, plus mHeaderView and mFooterView if they exist, because the scroll decision
     * measures them.
     */
    public View constructBodyUI(Activity act, Bundle b){
        if(mBodyView != null) {
			return mBodyView;
		}
        Logging.d(TAG, "Constructing Body UI");        
    	Document doc = mDoc;
		if(doc.mBodyElement != null) {
            Element bodyElement = (Element)doc.mBodyElement;
            // A temporary element used only to read body styles such as no_separator.
            UIElement bodyUIElement = new UIElement(bodyElement, null);
            doc.mHasSeparator = !bodyUIElement.hasStyle("no_separator");
            mBgColor = getBgColorByElement(bodyElement);
            if(bodyElement.hasAttribute("background")) {
            	String backgroundUrl = bodyElement.getAttribute("background");
            	// The background image is fetched and attached before the body is built. The
            	// body's bgcolor attribute is then rewritten to transparent, so the body's own
            	// UIElement, built next, sees a transparent colour over the image.
            	RequestThread.BitmapResource bmRes = RequestManager.getSyncImage(UILinkElement.GetAbsoluteUri(doc, backgroundUrl));
            	mBgImage = new BitmapDrawable(bmRes.mBitmap);
            	mBgColor = android.R.color.transparent;
            	bodyElement.setAttribute("bgcolor", "transparent");
            }
            ViewGroup v = constructUIByElement(null, bodyElement, null, null, act, mWidth, new int[]{mWidth}, TEXT_NORMAL, UI.TextSizeNormal, UI.TextColor, mNavigator, mUpdateUIHandler, mUIElements,mIntentor, mUIElementCounter, mDisposeElements, mIDTextViews, mIDUIElements);
            
            // Maps and web views force a FrameLayout. Otherwise a ScrollView is used only when the
            // body is taller than the free height, e.g. 480 - 60 header - 40 footer - 25 status
            // bar = 355, so a 400-pixel body scrolls.
            boolean shouldUseScrollView = true;

				// Maps and web views must not be put in a ScrollView
				if (doc.mHasMap || doc.mHasWebView) {
                shouldUseScrollView = false;
				} else {
					int bodyHeight = UIElement.getHeight(v, mWidth);
					int headerHeight = 0;
					int footerHeight = 0;
					if (mHeaderView != null) {
						headerHeight = UIElement.getHeight(mHeaderView, mWidth);
					}
					if (mFooterView != null) {
						footerHeight = UIElement.getHeight(mFooterView, mWidth);
					}
					// cController must be set here, because it is dereferenced whenever the
					// document has neither a map nor a web view.
					int maxHeight = mHeight - headerHeight - footerHeight - RosettaController.getStatusBarHeight(act);
					if (cController.mTabWidget != null) {
						maxHeight -= cController.mTabHeight;
					}
					if (bodyElement.hasWfStyle("hide_titlebar")) {
						//Reserve the height of the titlebar
						maxHeight -= 48;
					}

					if (bodyHeight > maxHeight) {
						shouldUseScrollView = true;
					} else {
						shouldUseScrollView = false;
					}
				}
            if(shouldUseScrollView) {
                mBodyView = new ScrollView(act);
                // FadingBar
                mBodyView.setVerticalFadingEdgeEnabled(false);
                if (bodyElement.hasAttribute("wf_style")) {
                    String wfStyle = bodyElement.getAttribute("wf_style");
                    // scroll_bottom sets mScrollTo only when a ScrollView is chosen; FrameLayout
                    // bodies leave it unchanged.
                    if (wfStyle.contains("scroll_bottom")) {
                    	mScrollTo = 1000000000;
                    }
                }
            } else {
                mBodyView = new FrameLayout(act);
            }
            mBodyView.addView(v);
        } else {
            // Without a body element, a placeholder text view fills the body.
            mBodyView = createEmptyBodyView(act);
        }
        Logging.d(TAG, "End Constructing Body UI Done");
		
        return mBodyView;
    }

    private static ViewGroup createEmptyBodyView(
			Activity act) {
		FrameLayout emptyBodyView =  new FrameLayout(act);
		TextView tv = new TextView(act);
		tv.setText("No body tag");
		emptyBodyView.addView(tv, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		return emptyBodyView;
	}

	/**
	 * Starts from UI.BackgroundColor. A bgcolor of "transparent" in any case, or an empty one,
	 * gives the transparent resource id; anything else is parsed, with the default passed as
	 * fallback.
	 */
	private static int getBgColorByElement(Element bodyElement) {
        int bgColor = UI.BackgroundColor;
        if(bodyElement.hasAttribute("bgcolor")) {
            String colorString = bodyElement.getAttribute("bgcolor");
            if(colorString.equalsIgnoreCase("transparent") || colorString.equals("")) {
            	bgColor = android.R.color.transparent;
            } else {
            	bgColor = Utils.tryParseColor(colorString, bgColor);
            }
        }
        return bgColor;
    }

    /**
     * Mirrors constructHeaderUI, including the null parentView and returning null without a footer
     * element.
     */
    public View constructFooterUI(Activity act) {
        if(mFooterView != null) {
			return mFooterView;
		}

		Document doc = mDoc;
		Logging.d(TAG, "Constructing Footer UI Done");
		Element footerElement = (Element)doc.mFooterElement;
        if(footerElement == null) {
            return null;
        }
		
        ViewGroup footerContentView = constructUIByElement(null, footerElement, null, null, act, mWidth, new int[]{mWidth}, TEXT_NORMAL, UI.TextSizeNormal, UI.TextColor, mNavigator, mUpdateUIHandler, mUIElements,mIntentor, mUIElementCounter, mDisposeElements, mIDTextViews, mIDUIElements);
        int height = UIElement.getHeight(footerContentView, mWidth);
        // A footer taller than mHeight * UI.FooterRatio scrolls at a height of mHeight / 3.5, e.g.
        // 480 gives 137. A shorter footer is fixed at its measured height instead of wrap content.
        if(height > mHeight*UI.FooterRatio) {
        	mFooterView = new ScrollView(act);
        	// FadingBar
        	mFooterView.setVerticalFadingEdgeEnabled(false);
            mFooterView.setLayoutParams(new LinearLayout.LayoutParams(ScrollView.LayoutParams.FILL_PARENT, (int)(mHeight/3.5f), 0));
            mFooterView.addView(footerContentView);
        } else {
        	mFooterView = footerContentView;
        	mFooterView.setLayoutParams(new LinearLayout.LayoutParams(ScrollView.LayoutParams.FILL_PARENT, height, 0));
        }
        Logging.d(TAG, "End Constructing Footer UI Done");
        return mFooterView;    	
    }
    
    
    /**
     * Collect all data to Bundle 
     * @return
     */
    public Bundle getStateBundle() {
    	// Only values whose class is exactly String or byte[] are saved; null values and all other
    	// types are left out.
    	Bundle b = new Bundle();
    	Enumeration<String> e = mUIElements.keys();
    	
    	while(e.hasMoreElements()) {
    		String key = e.nextElement();
    		
    		UIElement el = mUIElements.get(key);	
    		Object value = el.getValue();
    		if(value != null) {
    			if(value.getClass().equals(String.class)) {
    				b.putString(key, (String)value);
    			} else if(value.getClass().equals(byte[].class)) {
    				b.putByteArray(key, (byte[])value);
    			}
    		}   		
    	}
    	    	
    	return b;
    }
    
    
    /**
     * Restore the values of ui elements (user input) from the bundle
     * 
     * @param b
     */
    
    public void restoreState(Bundle b) {
        // Bundle keys with no matching element are ignored, and each value is handed to setValue
        // untyped.
        Iterator<String> keys = b.keySet().iterator();
        while(keys.hasNext()) {
        	String key = keys.next();
        	if(mUIElements.containsKey(key)) {
            	mUIElements.get(key).setValue(b.get(key));        		
        	}
        }
    }
    
    /**
     * Recursively builds views for one element. It returns the element's own container for the
     * caller to place, or null when the element was skipped, was a br, or had no container, in
     * which case its content went into parentView and parentWidthLeft[0] holds the width left.
     * rowViews collects views for the current row, and width is the content width of the current
     * container.
     */
    public static ViewGroup constructUIByElement(ViewGroup parentView, Element el,UIElement parentUIElement, ArrayList<View> parentRowViews, Context context, int width, int [] parentWidthLeft, int textStyle, float customFontSize, int textColor, OnNavigateListener nav, UpdateUIHandler updateUIHandler, Hashtable<String, UIElement> uiElements, OnIntentListener in, int[] counter, ArrayList<UIElement> disposeElements, Hashtable<String, TextViewTextColor> idTextViews, Hashtable<String, UIElement> idUIElements) {
    	
    	String tagName = el.mName;

		ViewGroup currentContainer = null;
        //Ignore script tag
		if(tagName.equalsIgnoreCase("script")) {
			return null;
		}
		//Ignore header and footer
		if(parentView != null
				&& (el.equals(el.mDocument.mHeaderElement) || el.equals(el.mDocument.mFooterElement))) {
			return null;
		}
		//WF STYLE
		if(el.hasAttribute("wf_style")) {
			// All checks are substring matches on the whole wf_style value, and any single match
			// removes the element and its subtree.
			String wfStyle = el.getAttribute("wf_style");
			//Remove tag in case of screen's orientation landscape
			if(!cOrientationLandscape && wfStyle.indexOf("landscape")>=0) {
				return null;
			}
			if(cOrientationLandscape && wfStyle.indexOf("portrait")>=0) {
				return null;
			}
			//Remove tag in case of Network Roaming
			if(cController != null && cController.isNetworkRoaming() && wfStyle.indexOf("hidden_on_roaming")>=0) {
				return null;
			}
			//Remove all Element div with style popup
			if(tagName.equalsIgnoreCase("div") && wfStyle.indexOf("popup")>=0) {
				return null;
			}
			if(wfStyle.indexOf("hidden_on_not_audio_playing")>=0) {
				if (!BackgroundAudio.getInstance(nav).isPlaying()) {
					return null;
				}
			}
			if(wfStyle.indexOf("hidden_on_audio_playing")>=0) {
				if (BackgroundAudio.getInstance(nav).isPlaying()) {
					return null;
				}
			}
		}
		
		// Elements marked wf_expand_source are dropped along with all their children.
		if(el.hasAttribute("wf_expand_source")) {
			//Remove expanded source
			Logging.d("DB", "Has expanded source: "+el.toString());
			return null;
		}
		
		/*
		 * We will use this rowViews to store all views in the same row
		 */
		ArrayList<View> rowViews = parentRowViews;

        // Create view for html element

        if(tagName.equalsIgnoreCase("br")) {
            // A br ends the current row, or adds an empty row when nothing is pending, and resets
            // the parent's free width.
            insertLineBreak(parentView, rowViews, parentWidthLeft, width, context);
			return null;
        } else if(tagName.equals("wf_custom_view")) {
			CustomView customView = CustomViewFactory.getInstance().getCustomView(context, el, updateUIHandler, nav, width);
			// A custom view becomes the returned container directly; its children are not walked,
			// and the dummy element is kept only so dispose can release it.
			currentContainer = customView;
			UICustomViewElement dummyUiElement = new UICustomViewElement(el, null, customView);
			disposeElements.add(dummyUiElement);
        } else {
        	// The id falls back from wf_id to id to wf_class. Any non-null id keeps the element's
        	// text in one view and records it in idTextViews.
        	String id = el.getAttribute("wf_id");
        	if(id == null) {
        		id = el.getAttribute("id");
        	}
        	if(id == null) {
        		id = el.getAttribute("wf_class");
        	}
            Logging.d("WfScript", "id="+id);

        	//Use factory to create UIElement, then use to construct UI
        	UIElement uiElement = cUIElementFactory.createUIElement(el, parentUIElement, nav, updateUIHandler, uiElements, in, counter, disposeElements, idTextViews, idUIElements);
        	
            //Special case to adjust textSize and argument textStyle
			boolean isSmall = false;
			// Only the first matching branch applies. small clears big and big clears small; both
			// set isSmall, which then removes an inherited custom size. E.g. an inherited 0x12
			// (custom, bold) under small becomes 0x13, then 0x03, so the small size is used, still
			// bold.
			if (tagName.equalsIgnoreCase("small")
					|| uiElement.hasStyle("text_small")) {
                if(isBig(textStyle)) {
                	textStyle -= TEXT_BIG;
                }
                textStyle |= TEXT_SMALL;
				isSmall = true;
            } else if (tagName.equalsIgnoreCase("b")
					|| uiElement.hasStyle("text_bold")) {
				textStyle |= TEXT_BOLD;
			} else if (tagName.equalsIgnoreCase("i")
					|| uiElement.hasStyle("text_italic")) {
                textStyle |= TEXT_ITALIC;
			} else if (tagName.equalsIgnoreCase("big")
					|| uiElement.hasStyle("text_big")) {
				if (isSmall(textStyle)) {
					//Remove textsize small
					textStyle -= TEXT_SMALL;
				}
				isSmall = true;
                textStyle |= TEXT_BIG;
            }
            
            //Normally, use default customFontSize
            if(isSmall&&isCustom(textStyle)) {
            	//Fix override by TEXT SIZE
            	
            	textStyle -= TEXT_SIZE_CUSTOM;
            }
            
            /*Set text color*/
            int parentColor = textColor; //save parent color to restore
            if (uiElement.hasStyle("text_color")) {
            	String tColor = uiElement.getStyle("text_color");
            	if (tColor.equalsIgnoreCase("normal")) {
            		textColor = UI.TextColor;
            	} 
            	else {
            		try {
            			textColor = Color.parseColor(tColor);
            		} 
            		catch (IllegalArgumentException e) {
            			e.printStackTrace();
            		}
            	}
            }
            
            uiElement.mTextColor = textColor;

            
            // Size priority is custom, then small, then big, then normal. A positive text_size
            // overrides all of them and sets TEXT_SIZE_CUSTOM, so children inherit that size as
            // customFontSize.
            float fontSize = UI.TextSizeNormal;
            Typeface typeFace = Typeface.DEFAULT;
            int typeTextStyle = Typeface.NORMAL;
            
            if(isCustom(textStyle)) {
            	fontSize = customFontSize;
            } else if(isSmall(textStyle)) {
            	fontSize = UI.TextSizeSmall;
            } else if(isBig(textStyle)) {
            	fontSize = UI.TextSizeBig;
            }
            
            float attributeFontSize = getFontSizeFromAttribute(uiElement);
            if (attributeFontSize > 0) {
				fontSize = attributeFontSize;
				textStyle |= TEXT_SIZE_CUSTOM;
            }
            uiElement.mFontSize = fontSize;
			boolean isBold = isBold(textStyle);
			boolean isItalic = isItalic(textStyle);
			// Bold and italic flags map onto one default typeface and the matching style, with
			// BOLD_ITALIC when both are set.
			if (isBold&&isItalic) {
                typeFace = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
                typeTextStyle = Typeface.BOLD_ITALIC;
			}
			else if(isBold) {
                typeFace = Typeface.defaultFromStyle(Typeface.BOLD);
                typeTextStyle = Typeface.BOLD;
			}
			else if(isItalic) {
                typeFace = Typeface.defaultFromStyle(Typeface.ITALIC);
                typeTextStyle = Typeface.ITALIC;
			}
            
            uiElement.preConstructUI(context, width);
            // A null return means the element has no container of its own and its content flows
            // inline into the parent.
            currentContainer = uiElement.constructUI(context, width,idTextViews, idUIElements);
			int widthLeft = parentWidthLeft[0];
			//If ViewGroup
			if (currentContainer == null) {
				// Top-level calls pass a null row list, so one is created here for inline content.
				if (rowViews == null) {
					rowViews = new ArrayList<View>();
				}
				//parentView remains same
				currentContainer = parentView;
				//widthLeft remains same
			} else {
				//For all elements, add current in row first, then create new rows list for its child elements
                rowViews = new ArrayList<View>();      
                //use the fixed width of the container if it has one
				if (currentContainer.getLayoutParams().width != LayoutParams.FILL_PARENT) {
                	// A fixed layout width replaces the inherited width; padding then takes
                	// cPaddingLeft and cPaddingRight from it, e.g. 320 becomes 300.
                	width = currentContainer.getLayoutParams().width;
                }
                //add padding if specified
                if (uiElement.hasStyle("padding")) {
					currentContainer.setPadding(cPaddingLeft, cPaddingTop, cPaddingRight,
							cPaddingBottom);
                	width = width -cPaddingLeft -cPaddingRight;
                }
                widthLeft = width;
                
				// Alignment applies only when the class is exactly LinearLayout, not a subclass;
				// an unknown align value falls back to LEFT.
				if (currentContainer.getClass().equals(LinearLayout.class)) {
					if (el.hasAttribute("align")) {
						String align = el.getAttribute("align");
						LinearLayout mainView = (LinearLayout) currentContainer;
						
						if (align.equalsIgnoreCase("left")) {
							mainView.setHorizontalGravity(Gravity.LEFT);
						} else if (align.equalsIgnoreCase("right")) {
	                        mainView.setHorizontalGravity(Gravity.RIGHT);
	                    } else if (align.equalsIgnoreCase("center")) {
	                        mainView.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
	                    } else {
	                    	mainView.setHorizontalGravity(Gravity.LEFT);
						}
					}
                }
            }
            // The element may place its own views here before its children and returns the free
            // width that is left.
            widthLeft = uiElement.constructUIBeforeChildren(currentContainer, rowViews, context, width, widthLeft);

			boolean isTable = uiElement.getClass().equals(
					UITableElement.class);
			boolean isTableTransparent = false;
			// Table rows get dividers only for UITableElement itself, when the table is not
			// transparent and the document separator flag is set.
			int separatorColor = el.mDocument.mSeparatorColor;
			if (isTable) {
				UITableElement uiTableElement = (UITableElement) uiElement;
				isTableTransparent = uiTableElement.mIsTransparent;
            }
            ArrayList<Node> childNodes = uiElement.getChildNodes();
			boolean isPreserveLinebreak = uiElement
					.hasStyle("preserve_line_break");
            if(childNodes != null) { 
	            // The Paint is created lazily once per element and shared by all its text nodes;
	            // breakText writes the measured width of each piece into w[0].
	            final int length = childNodes.size();
	            //Reuse for all text elements
	            //For Textview only
	            Paint p = null;
	            float[] w = new float[1];

	            //Loop for all child nodes
	            for(int i=0;i<length;i++) {
	            	Node node = childNodes.get(i);
	            	int nodeType = node.mNodeType;
	                    switch (nodeType) {
	                    //Element
	                    case 1:
		                    //New element must create a new list to avoid in row views of parent element
	                    	
							int[] curWidthLeft = new int[] { widthLeft };
							// Each child gets its own copy of the free width, and reads it back
							// only when the child placed its content inline and returned null.
							ViewGroup childView = constructUIByElement(currentContainer, (Element)node, uiElement,rowViews,context,width,curWidthLeft,textStyle,fontSize,textColor,nav,updateUIHandler,uiElements, in, counter, disposeElements, idTextViews, idUIElements);
	                    	
							//Handle padding
							uiElement.addPaddingIfExists(currentContainer);
		                    //If no childView created (real view will be added in that function.. skip
							if (childView == null) {
								widthLeft = curWidthLeft[0];
							} else {
								// A FILL_PARENT width is -1, which fails the positive-width test
								// in addViewToContainer, so that method ends the row and adds the
								// child directly to the container.
								int childWidth = childView.getLayoutParams().width;
								//If child view has width LayoutParams.FILL_PARENT, restart a new row
								if (childWidth == LayoutParams.FILL_PARENT) {
									childWidth = LayoutParams.FILL_PARENT;
									widthLeft = addViewToContainer(currentContainer,
											rowViews, childView, childWidth,
											width, widthLeft);
								} 
								else {
									widthLeft = addViewToContainer(currentContainer,
											rowViews, childView, childWidth,
											width, widthLeft);
								}
							}
	                        
							//Add table row separator
							if (isTable && !isTableTransparent) {
								// A divider one pixel high and full width is added after every
								// child except the last. It uses the stock drawable when the
								// separator colour is the transparent resource id.
								if ((el.mDocument.mHasSeparator)
										&& (i < length - 1)) {
									FrameLayout divider = new FrameLayout(
											context);
									
									if (separatorColor == android.R.color.transparent) {
										divider.setBackgroundResource(android.R.drawable.divider_horizontal_dark);
									} 
									else {
										divider.setBackgroundColor(separatorColor);
										Logging.d("Separator", "Custom color");
									}
									
									divider.setLayoutParams(new LinearLayout.LayoutParams(
											width, 1));
									widthLeft = addViewToContainer(currentContainer,
											rowViews, divider, width, width,
											widthLeft);
								}
							}
	                    	break;
	                    //Text
	                    case 3:
							// Text nodes are cut into pieces that each fit the free width of the
							// current row, breaking at word boundaries where possible.
							String txt = Utility.getText(node,
									isPreserveLinebreak, true);

							Logging.d("Screen", "Constructing Text Node");
							if (txt.length() > 0) {
								//Create once
								if (p == null) {
									p = new Paint();
									p.setTextSize(fontSize);
									p.setTypeface(typeFace);
								}
								int txtLength = txt.length();
								int tl=0;
								//Record index mark when insert double views
								int bookStart = 0;
								boolean doubleRowView = false;
								char c ;
								while (tl < txtLength) {
									int predictedMeasuredLength=0;
									//keep the whole text in one view for multi line, fixed lines, id or preserved line breaks
									boolean isSpecialMode = uiElement.hasStyle(UIElement.WF_STYLE_MULTI_LINE) || uiElement.hasStyle(UIElement.WF_STYLE_NUMBER_OF_LINES) || id != null || isPreserveLinebreak;
									if(isSpecialMode) {
										predictedMeasuredLength = txtLength;
									} else {
										predictedMeasuredLength = p.breakText(txt, tl, txtLength, true, widthLeft, w);										
									}

									//Avoid cutting in the middle of a word
									int td;
									int measuredLength = predictedMeasuredLength;
									// When a cut falls inside a letter or digit run and the width
									// is at least 30, the cut moves back to the start of that
									// word. OTHER_LETTER characters count as break points, and
									// narrower containers cut mid-word.
									if (tl + measuredLength < txtLength) {			
										c = txt.charAt(tl+ measuredLength);
										if (width >= 30
												&& Character.isLetterOrDigit(c)) {
											//Find begin of word
											for (td=tl+ measuredLength- 1; td >= tl;td--) {
												c = txt.charAt(td);
												if(Character.getType(c) == Character.OTHER_LETTER) {
													break;
												}
												if (!Character.isLetterOrDigit(c)) {
													break;
												}
											}
											//The whole word cut and no double view added
											if (tl==td+1&&!doubleRowView) {
												addRowViewsToContainer(currentContainer, rowViews);
												widthLeft = width;
												doubleRowView = true;
												continue;
											} else if (tl==td+1) {
												//Word can't fit width and not first row
												//Fit full length word
												for (td=(tl+ measuredLength); td < txtLength;td++) {
													c = txt.charAt(td);
													if(Character.getType(c) == Character.OTHER_LETTER) {
														break;
													}
													if (!Character.isLetterOrDigit(c)) {
														break;
													}
												}
												//do not divide
												measuredLength = td-tl;					
											} else {
												// The piece is measured again up to and including
												// the break character. E.g. "hello world" with 8
												// characters fitting is cut back to "hello ", and
												// "world" starts the next row.
												measuredLength = p.breakText(
														txt, tl, td +1, true, width,
														w);
											}
		
										}
									}
		
									TextView tv = new TextView(context);
									tv.setTypeface(typeFace, typeTextStyle);
									tv.setTextColor(textColor);
									Utils.setTextSize(tv, fontSize);
		
									//Special text line
									if (id != null) {
										boolean multipleLine = false;
										if (uiElement.hasStyle(UIElement.WF_STYLE_MULTI_LINE)) {
											multipleLine = true;
										}
		
										// Multi-line id text wraps; otherwise it is one centred
										// marquee line, and setSelected(true) is what lets the
										// marquee scroll.
										if (multipleLine) {
											tv.setSingleLine(false);
		
										} else {
											tv.setGravity(Gravity.CENTER);
											tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
											tv.setSingleLine();
											tv.setSelected(true);
									}
								}
								//Align
								if ("center".equals(el.getAttribute("align"))) {
									tv.setGravity(Gravity.CENTER);
								}

		
								//Add first word to avoid empty line
								if(bookStart == tl + measuredLength) {
									measuredLength = 1;
								}
								
								tv.setText(txt.subSequence(bookStart, tl + measuredLength));
								tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
								
								//Fixed for setExactLines
								if(uiElement.hasStyle(UIElement.WF_STYLE_NUMBER_OF_LINES)) {
									// A value that is not a number leaves the line count unset.
									Integer nLines = Utils.tryParse(uiElement.getStyle(UIElement.WF_STYLE_NUMBER_OF_LINES));
									if(nLines!=null) {
										UIElement.setExactLines(tv, nLines);	
									}
								}
								
								// The measured width in w[0], truncated to int, is what decides
								// whether the piece fits on the current row.
								widthLeft = addViewToContainer(currentContainer, rowViews, tv, (int)w[0], width, widthLeft);
								uiElement.mChildTextViews.add(tv);
								
								//Text left over -> new line
								if (tl + measuredLength < txtLength) {
									addRowViewsToContainer(currentContainer, rowViews);
									widthLeft = width;
								}
								
								bookStart = tl + measuredLength;
								// A non-null id forces one view for the whole text, so this entry
								// holds that single view.
								if (id != null) {
									if (idTextViews != null) {
										idTextViews.put(id, new TextViewTextColor(
												tv, parentColor));
									}
								}
								tl += measuredLength;
								// Clears the retry flag, so the next piece may again move to a new
								// row once.
								doubleRowView = false;
							}
		
						}
						Logging.d("Screen", "End Constructing Text Node");
	                	break;
            		default:
	                    break;
	                } //end of switch nodelist
	            }
            }
            
            // Block elements close their pending row. Vertical alignment applies only when valign
            // is present and the last child added is a LinearLayout.
            if (uiElement.mIsBlock) {
				if (rowViews.size() > 0) {
					addRowViewsToContainer(currentContainer, rowViews);
					//Set vertical align for last row
					View v = currentContainer.getChildAt(currentContainer.getChildCount() - 1);
					if (el.hasAttribute("valign")
							&& v instanceof LinearLayout) {
						LinearLayout l = (LinearLayout) v;
						l.setGravity(uiElement.getVerticalAlignment());
						widthLeft = width;
					}

				}   	
            } 
            
            uiElement.postConstructUI(context, width);
        	Logging.d("Screen", "Post Constructing"+uiElement.mElement.mName);

        	//Restore parent views when last child
			if (currentContainer.equals(parentView)) {
                parentWidthLeft[0] = widthLeft;
                return null;
            }
        
		}
        
        return currentContainer;
    }

	private static void insertLineBreak(ViewGroup parentView,
			ArrayList<View> rowViews, int[] parentWidthLeft, int width,
			Context context) {
		// A pending row is closed as it is; otherwise an empty 14-pixel-high row is added, so a br
		// on an empty line still takes up vertical space.
		if (rowViews.size() > 0) {
			addRowViewsToContainer(parentView, rowViews);
		} else {
			//empty row
			View emptyRow = new View(context);
			emptyRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 14));
			rowViews.add(emptyRow);
			addRowViewsToContainer(parentView, rowViews);
		}
		parentWidthLeft[0] = width;
	}

	/**
	 * Returns -1 without a text_size style. A value that cannot be parsed becomes -1 * cDpiRatio,
	 * about -2.22, which callers ignore because it is not positive.
	 */
	static float getFontSizeFromAttribute(UIElement uiElement) {
		float fontSize = -1;
		//if text_size exists
		if (uiElement.hasStyle("text_size")) {
		    float attributeFontSize = Utils.tryParseFloat(uiElement.getStyle("text_size"),-1f);
			fontSize = (float) (attributeFontSize * cDpiRatio);
		}
		return fontSize;
	}
	public static int addViewToContainer(ViewGroup container,
			ArrayList<View> rowViews, View view, int viewWidth,
			int containerWidth, int widthLeft) {
		//Add width specified
		if (viewWidth > 0) {
			if (widthLeft < viewWidth) {
				addRowViewsToContainer(container, rowViews);
				widthLeft = containerWidth;
			}
			rowViews.add(view);
			widthLeft -= viewWidth;
		} else {
			int width = view.getLayoutParams().width;
			//If child view fills parent, create a new row
			if (width == LayoutParams.FILL_PARENT) {
				//add already rowViews (not contain current view)
				addRowViewsToContainer(container, rowViews);
				widthLeft = containerWidth;
				container.addView(view);
			}
			//Otherwise use its width from the layout params
			else {
				if (widthLeft < width) {
					addRowViewsToContainer(container, rowViews);
					widthLeft = containerWidth;
				}
				rowViews.add(view);
				widthLeft -= width;
			}
		}
		return widthLeft;
    }

    public Document getDocument() {
    	return mDoc;
    }

	/**
	 * Does nothing on an empty list. A single view with layout params is added directly; otherwise
	 * the views are wrapped in a centred horizontal wrap-content LinearLayout.
	 */
	public static void addRowViewsToContainer(ViewGroup container,
			ArrayList<View> rowViews) {
		int length = rowViews.size();
		if (length > 0) {
			//If only one view (with layout params), just add it to container
			if (length == 1) {
				if (rowViews.get(0).getLayoutParams() != null) {
					//Reduce one layer of nesting
					container.addView(rowViews.get(0));
				} else {
					LinearLayout l = new LinearLayout(container.getContext());
					l.setOrientation(LinearLayout.HORIZONTAL);
					l.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

					//Default gravity center
					l.setGravity(Gravity.CENTER);
					for (int i = 0; i < length; i++) {
						l.addView(rowViews.get(i));
					}
					container.addView(l);
				}

			} else {
				LinearLayout l = new LinearLayout(container.getContext());
				l.setOrientation(LinearLayout.HORIZONTAL);
				l.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				
				//Default gravity center
				l.setGravity(Gravity.CENTER);
				for (int i = 0; i < length; i++) {
					l.addView(rowViews.get(i));
				}
				container.addView(l);
			}
			
			//Not own child, just release rowViews
			rowViews.clear();
		}
	}


    public void setRefreshPeriod(long t) {
    	mRefreshPeriod = t;
    }
    
    public void setRefreshStyle(String s) {
    	mRefreshWfStyle = s;
    }
    
    public Uri getBaseUri() {
    	// Returns null once dispose has released the document.
    	return mDoc!=null?mDoc.mBaseUri:null;
    }
    
    /**
     * Only y is applied, and only to the body view, 500 ms later on the UI thread, once a fresh
     * body has been laid out.
     */
    public void scrollTo(final int x, final int y) {
    	if(mBodyView != null) {
    		// The body is captured in a final local, so the delayed scroll targets the view that
    		// existed at call time even if mBodyView changes later.
    		final View body = mBodyView;
    		Thread t = new Thread() {
    			@Override
    			public void run() {
			        try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// An interrupt only prints the trace; the scroll is still posted.
						e.printStackTrace();
					}
			        body.post(new Runnable() {
			        	public void run() {
			        		body.scrollTo(0, y);
			        	}
			        });
			    }};
			    t.start();
        }
    }
    
    public static boolean hasTextStyle(int style, int targetStyle) {
    	// Works for any combination of flags, because every flag is a small positive bit.
    	return (style&targetStyle)>0;
    }
    public static boolean isSmall(int style) {
    	return hasTextStyle(style, TEXT_SMALL);
    }

    public static boolean isBig(int style) {
    	return hasTextStyle(style, TEXT_BIG);
    }
    public static boolean isCustom(int style) {
    	return hasTextStyle(style, TEXT_SIZE_CUSTOM);
    }
    public static boolean isBold(int style) {
    	return hasTextStyle(style, TEXT_BOLD);
    }
    public static boolean isItalic(int style) {
    	return hasTextStyle(style, TEXT_ITALIC);    	
    }
    
    public static boolean isQVGA() {
    	// Matches 320x240 in either orientation.
    	return (cWidth == 320 && cHeight == 240) || (cWidth == 240 && cHeight == 320);
    }    
    
    public static void clearProgress() {
    	cProgressBar.clear();
    	cProgressText.clear();
    }
    
    public static void setProgressVisibility(int visibility) {
    	ArrayList<UIImageElement> pbs =cProgressBar;    	 
    	int i; 
    	
    	// Walks both static lists backwards and applies the same visibility to every entry.
    	for(i=pbs.size()-1;i>=0;i--) {
    		pbs.get(i).setVisibility(visibility);
    	}
    	ArrayList<UILinkElement> pts = cProgressText;
    	for(i=pts.size()-1;i>=0;i--) {
    		pts.get(i).setProgressVisibility(visibility);
    	}
    }
    
    /**
     * Replaces a container with a new view once the updated UI arrives:
     * removes the current view and adds the new view at its position
     */
    public static class ReplaceViewUIUpdater implements OnUpdateUIListener {
			private ViewGroup mContainer;
			private View mView;
			public ReplaceViewUIUpdater(ViewGroup container, View v) {
				mContainer = container;
				mView = v;
			}

			@Override
			public void onUpdateUI() {
				// If the container has no parent, the new view is added inside the container;
				// otherwise the container is swapped out at its index in its parent.
				ViewGroup parentView = (ViewGroup) mContainer.getParent();
				if (parentView == null) {
					mContainer.addView(mView);
				} else {
					int i = parentView.indexOfChild(mContainer);
					parentView.removeViewAt(i);
					parentView.addView(mView, i);
				}
			}

    }
}
