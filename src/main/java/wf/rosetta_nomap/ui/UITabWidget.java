/*
 * Tab strip with two modes chosen from its element: a wf_tabbar element, or one whose wf_type is
 * tabbar, gives the normal mode that defers to TabWidget, and any other element gives the custom
 * mode. In custom mode each child div is rendered into its own vertical container, and only the
 * selected container is attached as a child view. Both builders fill mTabPages with one TabPage
 * per tab, seeding its stacks from the tab's start URL or from restored per-tab lists. Links
 * inside custom tabs come back through onNavigate: a wf_tab link switches tabs through the
 * enclosing UITabHost, and any other link goes to the controller.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class UITabWidget extends TabWidget implements OnNavigateListener {
	private static String LOG_TAG = "UITabWidget";
	
	/**
	 * Mode values stored in mType; most overrides below act only in TABWIDGET_NORMAL.
	 */
	public static int TABWIDGET_NORMAL = 0;
	public static int TABWIDGET_CUSTOM = 1;
	
	public RosettaActivity mActivity;
	protected RosettaController mController;
	public Element mElement;
	private Context mContext;
	public ArrayList<TabPage> mTabPages;
	public ArrayList<ViewGroup> mViewGroups;
	public int mType = TABWIDGET_NORMAL;
	/**
	 * Children handed to addView in custom mode are kept here rather than shown.
	 */
	ArrayList<View> mOrgViews = new ArrayList<View>();
	
	/**
	 * Stays -1 until the first custom view group is attached; reconstructTab needs it set.
	 */
	protected int mSelectedIndex = -1;
	public int mDefaultIndex = -1;
	
	/**
	 * Both tables are passed into every Screen.constructUIByElement call, so all custom tabs share
	 * them.
	 */
	public Hashtable<String, TextViewTextColor> mIDTextViews = new Hashtable<String, TextViewTextColor>();
	public Hashtable<String, UIElement> mIDUIElements = new Hashtable<String, UIElement>();

	public UITabWidget(Context context, RosettaController controller, Element el, ArrayList<ArrayList<String>> startUrls,
			ArrayList<ArrayList<Integer>> cacheTypes, ArrayList<ArrayList<Bundle>> UIStates, int defaultIndex) {
		super(context);

		mContext = context;
		mController = controller;
		mElement = el;
		mDefaultIndex = defaultIndex;
		mType = TABWIDGET_NORMAL;
		String wfType;
		
		// Example: a div with wf_type="tabbar" is normal, while a div without wf_type is custom.
		if (el.mName.equals("wf_tabbar")) {
			mType = TABWIDGET_NORMAL;
		} else if ((wfType = el.getAttribute("wf_type")) != null && wfType.equals("tabbar")) {
			mType = TABWIDGET_NORMAL;
		} else {
			mType = TABWIDGET_CUSTOM;
		}
		
		if (mType == TABWIDGET_NORMAL) {
			buildNormalTabWidget(el, startUrls, cacheTypes, UIStates);
		} else if (mType == TABWIDGET_CUSTOM) {
			buildCustomTabWidget(el, startUrls, cacheTypes, UIStates);
		}
		
		// The fallback runs after the builders, so they still see -1 and the first "selected" tab
		// wins.
		if (mDefaultIndex == -1) {
			mDefaultIndex = 0;
		}
	}
	
	private void buildNormalTabWidget(Element el, ArrayList<ArrayList<String>> startUrls,
			ArrayList<ArrayList<Integer>> cacheTypes, ArrayList<ArrayList<Bundle>> UIStates) {
		//handles <wf_tabbar>
		
		ArrayList<Node> nlTabItems = el.getElementsByTagName("a");
		int size = nlTabItems.size();
		mTabPages = new ArrayList<TabPage>(size);
		Uri baseUri = el.mDocument.mBaseUri;
		TabPage tabPage;
		String wfStyle;
		
		setBackgroundResource(android.R.drawable.screen_background_dark);
		
		for (int i = 0; i < size; i++) {
			Node n = nlTabItems.get(i);
			wfStyle = n.getAttribute("wf_style");
			tabPage = new TabPage(null);
			
			// force_fetch is tested before fetch because "force_fetch" also contains "fetch". For
			// example, wf_style "selected force_fetch" on the third link makes index 2 the
			// default, if none is set yet, with CACHE_FORCE_FETCH.
			int cacheType = CACHE_NORMAL;
			if (wfStyle != null) {
				if (wfStyle.contains("selected") && mDefaultIndex == -1) {
					mDefaultIndex = i;
				}
				if (wfStyle.contains("force_fetch")) {
					cacheType = CACHE_FORCE_FETCH;
				} else if (wfStyle.contains("fetch")) {
					cacheType = CACHE_FETCH;
				}
				if (wfStyle.contains("data_update")) {
					tabPage.mIsDataUpdate = true;
				}
			}
			
			String name = Utility.getText(n);
			tabPage.mName = name;
			tabPage.mCacheType = cacheType;
			tabPage.mStartUrl = Utility.buildRelativeUrl(baseUri, n.getAttribute("href")).toString();
			// Without restored state, each stack gets a single entry: a null screen, a null UI
			// state, the start URL and the cache type. Restored lists are indexed by tab position,
			// and within a tab by the length of its URL list.
			if (startUrls == null) {
				tabPage.mScreenStack.push(null);
				tabPage.mUIStates.push(null);
				tabPage.mUrls.push(tabPage.mStartUrl);
				tabPage.mCacheTypes.push(new Integer(cacheType));
			} else {
				ArrayList<String> startUrl = startUrls.get(i);
				ArrayList<Bundle> UIState = UIStates.get(i);
				ArrayList<Integer> cacheTypesList = cacheTypes.get(i);
				for (int j = 0; j < startUrl.size(); j++) {
					tabPage.mScreenStack.push(null);
					tabPage.mUrls.push(startUrl.get(j));
					tabPage.mUIStates.push(UIState.get(j));
					tabPage.mCacheTypes.push(cacheTypesList.get(j));
				}
			}
			
			mTabPages.add(tabPage);
			
			// Icons are fetched synchronously; a null result leaves the icon unset.
			if (n.hasAttribute("wf_tab_img")) {
				RequestThread.BitmapResource bmRes = RequestManager.getSyncImage(
					Utility.buildRelativeUrl(baseUri, n.getAttribute("wf_tab_img")));
				if (bmRes != null) {
					tabPage.mIcon = bmRes.mBitmap;
				}
			}
			
			if (n.hasAttribute("wf_tab_img_active")) {
				RequestThread.BitmapResource bmResActive = RequestManager.getSyncImage(Utility.buildRelativeUrl(baseUri, 
						n.getAttribute("wf_tab_img_active")));
				if (bmResActive != null) {
					tabPage.mIconActive = bmResActive.mBitmap;
				}
			}
		}
	}
	
	private void buildCustomTabWidget(Element el, ArrayList<ArrayList<String>> startUrls,
			ArrayList<ArrayList<Integer>> cacheTypes, ArrayList<ArrayList<Bundle>> UIStates) {
		//handles <div> tabs switched by links with a wf_tab attribute
		// No tab is selected in the TabWidget itself, so it draws no strips under one.
		setStripEnabled(false);
		
		// Tabs are the element's child divs, while tab links are any a elements found under the
		// element.
		ArrayList<Node> nlTabItems = el.getElementsByTagNameInChildren("div"); 
		
		int tabSize = nlTabItems.size();
		mTabPages = new ArrayList<TabPage>(tabSize);
		Uri baseUri = el.mDocument.mBaseUri;
		TabPage tabPage;
		String wfStyle;
		
		ArrayList<String> tabStartUrls = new ArrayList<String>(tabSize);
		int[] cacheTypesArray = new int [tabSize];
		boolean[] isDataUpdates = new boolean [tabSize];
		ArrayList<Node> aElements = el.getElementsByTagName("a"); 
		int aSize = aElements.size();
		
		for (int i = 0; i < tabSize; i++) {
			for (int j = 0; j < aSize; j++) {
				try {
					Node n = aElements.get(j);
					if (n.hasAttribute("wf_tab")) {
						wfStyle = n.getAttribute("wf_tab");
						
						// wf_tab is 1-based, so wf_tab="2" belongs to index 1. A non-numeric value
						// throws inside the try, is printed, and the scan moves to the next link.
						if (i == Integer.parseInt(wfStyle) - 1) {
							tabStartUrls.add(Utility.buildRelativeUrl(baseUri, n.getAttribute("href")).toString());
							int cacheType = CACHE_NORMAL;
							boolean isDataUpdate = false;
							
							wfStyle = n.getAttribute("wf_style");
							if (wfStyle != null) {
								if (wfStyle.contains("force_fetch")) {
									cacheType = CACHE_FORCE_FETCH;
								} else if (wfStyle.contains("fetch")) {
									cacheType = CACHE_FETCH;
								}
								if (wfStyle.contains("data_update")) {
									isDataUpdate = true;
								}
							}
							
							cacheTypesArray[i] = cacheType;
							isDataUpdates[i] = isDataUpdate;
							// only the first matching link defines the tab
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Second pass: builds one TabPage per div from the data collected above.
		for (int i = 0; i < tabSize; i++) {
			tabPage = new TabPage(null);
			tabPage.mName = "";
			tabPage.mStartUrl = tabStartUrls.get(i);
			tabPage.mCacheType = cacheTypesArray[i];
			tabPage.mIsDataUpdate = isDataUpdates[i];
			Logging.d("CACHE_TYPE", Integer.toString(tabPage.mCacheType));
			if (startUrls == null) {
				tabPage.mScreenStack.push(null);
				tabPage.mUIStates.push(null);
				tabPage.mUrls.push(tabPage.mStartUrl);
				tabPage.mCacheTypes.push(new Integer(tabPage.mCacheType));
			} else {
				ArrayList<String> startUrl = startUrls.get(i);
				ArrayList<Bundle> UIState = UIStates.get(i);
				ArrayList<Integer> cacheTypesList = cacheTypes.get(i);
				for (int j = 0; j < startUrl.size(); j++) {
					tabPage.mScreenStack.push(null);
					tabPage.mUrls.push(startUrl.get(j));
					tabPage.mUIStates.push(UIState.get(j));
					tabPage.mCacheTypes.push(cacheTypesList.get(j));
				}
			}
			
			mTabPages.add(tabPage);
		}
		
		mViewGroups = new ArrayList<ViewGroup>(tabSize);
		
		ViewGroup vg;
		// Custom tab content is laid out at the full display width.
		DisplayMetrics dm = Utils.getDisplayMetrics(mController.mActivity);
		int width = dm.widthPixels;
		
		for (int i = 0; i < tabSize; i++) {
			tabPage = mTabPages.get(i);
			Element e = (Element)nlTabItems.get(i);
			wfStyle = e.getAttribute("wf_style");
			if (wfStyle != null && wfStyle.contains("selected") && mDefaultIndex == -1) {
				mDefaultIndex = i;
			}
			
			// Each div's content is built into its own container. Elements needing disposal are
			// collected in the tab's mDisposeElements, and ids go into the shared tables.
			vg = UIElement.constructVerticalContainer(mController.mActivity, width, e, null);
			
			vg.addView(Screen.constructUIByElement(vg, e, null, null, mController.mActivity, width 
					, new int[] { width }, Screen.TEXT_NORMAL, UI.TextSizeNormal, UI.TextColor, this, 
					mController, new Hashtable<>(), 
					mController, new int [] { 10000 }, 
					tabPage.mDisposeElements , mIDTextViews, mIDUIElements));
			
			mViewGroups.add(vg);
		}
	}
	
	public void focus() {
		// Gives focus to the first focusable view collected in the FOCUS_RIGHT direction, if there
		// is any.
		ArrayList<View> focusables = getFocusables(FOCUS_RIGHT);
		if (focusables.size() > 0) {
			View v = focusables.get(0);
			v.requestFocus();
		}
	}
	
	/**
	 * Rebuilds every custom tab's view group at a new width, disposing each tab's buttons first.
	 * It then shows the rebuilt group at mSelectedIndex, so it must run after a tab has been
	 * attached.
	 */
	public void reconstructTab(int width) {
		if (mType == TABWIDGET_CUSTOM) {
			ArrayList<Node> nlTabItems = mElement.getElementsByTagNameInChildren("div"); 
			
			int size = mTabPages.size();
			ArrayList<ViewGroup> viewGroups = new ArrayList<ViewGroup>(size);
			TabPage tabPage;
			String wfStyle;
			ViewGroup vg;
			
			for (int i = 0; i < size; i++) {
				 tabPage = mTabPages.get(i);
				 tabPage.disposeTabButtons();
				 Element e = (Element)nlTabItems.get(i);
				 wfStyle = e.getAttribute("wf_style");
				 if (wfStyle != null && wfStyle.contains("selected") && mDefaultIndex == -1) {
					 mDefaultIndex = i;
				 }
				 
				 vg = UIElement.constructVerticalContainer(mContext, width, e, null);
				 
				 vg.addView(Screen.constructUIByElement(vg, e, null, null, mContext, 
						 width, new int[] { width }, Screen.TEXT_NORMAL, UI.TextSizeNormal, UI.TextColor, this, 
						 mController, new Hashtable<>(), 
						 mController, new int [] { 10000 }, 
						 tabPage.mDisposeElements, mIDTextViews, mIDUIElements));
				 
				 viewGroups.add(vg);
			}
			
			// super.addView bypasses this class's addView, which would otherwise only store the
			// view in mOrgViews.
			removeAllViews();
			super.addView(viewGroups.get(mSelectedIndex));
			
			mViewGroups = viewGroups;
		}
	}
	
	@Override
	public boolean doWFCommand(Uri uri) {
		return mController.doWFCommand(uri);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Logging.d("UITabWidget","onTouchEvent");
		// Consumes every touch event aimed at the widget itself.
		return true;
	}
	
	public void setCurrentUITab(int index) {
		// Assumes the widget sits two levels below its UITabHost. setCurrentUITab on the host
		// calls TabHost.setCurrentTab directly, skipping UITabHost's normal-only check.
		UITabHost tabHost = (UITabHost)getParent().getParent();
		
		setCurrentTab(index);
		tabHost.setCurrentUITab(index);
	}
	
	@Override
	public boolean onNavigate(String name, Uri url, UIElement uie, int navigateType,
			int cacheType, Bundle uiState, boolean addMenu) {
		// A disabled widget or host blocks all navigation. In custom mode setEnabled below never
		// changes this widget's own state.
		if (!isEnabled()) {
			return false;
		}
		UITabHost tabHost = (UITabHost)getParent().getParent();
		if (!tabHost.isEnabled()) {
			return false;
		}
		Element e = uie.mElement;
		// Example: wf_tab="3" selects index 2, and returns false if index 2 is already selected.
		// An unparsable value falls through to the controller.
		if (e.hasAttribute("wf_tab")) {
			try {
				int i = Integer.parseInt(e.getAttribute("wf_tab"));
				i--;
				if (i == mSelectedIndex) {
					return false;
				}
				setCurrentUITab(i);
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		Logging.d(LOG_TAG, "normal link " + navigateType);
		return mController.onNavigate(name, url, uie, navigateType, cacheType, uiState, addMenu);
	}

	@Override
	public void showAlert(String alert) {
		mController.showAlert(alert);
	}
	
	@Override
	public void addView(View child) {
		Logging.d(LOG_TAG, "addView");
		// In custom mode the first call attaches the default tab's group and sets mSelectedIndex;
		// later calls only record the child.
		if (mType == TABWIDGET_NORMAL) {
			super.addView(child);
		} else {
			mOrgViews.add(child);
			if (mSelectedIndex == -1) {
				super.addView(mViewGroups.get(mDefaultIndex));
				mSelectedIndex = mDefaultIndex;
			}
		}
	}
	
	@Override
	public void focusCurrentTab(int index) {
		Logging.d(LOG_TAG, "focusCurrentTab");
		// Custom mode skips TabWidget's focus handling.
		if (mType == TABWIDGET_NORMAL) {
			super.focusCurrentTab(index);
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Logging.d(LOG_TAG, "onFocusChange");
		if (mType == TABWIDGET_NORMAL) {
			super.onFocusChange(v, hasFocus);
		}
	}
	
	@Override
	public synchronized void setCurrentTab(int index) {
		 Logging.d(LOG_TAG, "setCurrentTab");
		if (mType == TABWIDGET_NORMAL) {
			super.setCurrentTab(index);
		} else {
			// Swaps views only when the index changes, and removes views only if a group was
			// attached before.
			if (index != mSelectedIndex) {
				if (mSelectedIndex != -1) {	
					removeAllViews();
				}
				super.addView(mViewGroups.get(index));
				mSelectedIndex = index;
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		Logging.d(LOG_TAG, "setEnabled");
		// Custom mode ignores enabling, so the widget's enabled state stays as it was.
		if (mType == TABWIDGET_NORMAL) {
			super.setEnabled(enabled);
		}
	}
	
	public void setIcon(int index, Drawable d) {
		// Looks up android.R.id.icon in the child view at index; custom mode has no such per-tab
		// children.
		if (mType == TABWIDGET_NORMAL) {
			View v = getChildAt(index);
			ImageView iv = (ImageView)v.findViewById(android.R.id.icon);
			iv.setImageDrawable(d);
		}
	}

	@Override
	public void sendEmptyMessage(int message) {
		mController.sendEmptyMessage(message);
	}

	/**
	 * This Element-based overload always returns false.
	 */
	@Override
	public boolean onNavigate(String name, Uri url, Element e,
			int navigateType, int cacheType) {
		return false;
	}
}
