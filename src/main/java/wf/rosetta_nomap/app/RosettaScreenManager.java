/*
 * Keeps a small process-wide cache of screens that have left the display, and places screens on a
 * controller's selected tab, either inline or in popup dialogs. Cached screens live in both
 * cScreens, an ordered list whose front is evicted first, and cScreensDict, keyed by lower-cased
 * path; cHighPriorities lists paths that eviction keeps. displayScreen routes each screen to a
 * popup or to the tab's container, and replaced or popped screens return to the cache through
 * putScreen. Each tab page keeps four parallel stacks (screen, URL, cache type, UI state) that
 * pushScreen and popScreen change together, so they must stay the same length.
 */
package wf.rosetta_nomap.app;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

import wf.rosetta.script.WfTimerManager;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.ui.NoTitleDialog;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.ui.TabPage;
import wf.rosetta_nomap.ui.UIElement;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class RosettaScreenManager extends RosettaOwner {
	private static final String TAG = "RosettaScreenManager";
	/**
	 * View id given to the popup's root layout so it can be found again inside the dialog after
	 * setContentView.
	 */
	public static final int sPopupId = 9922992;

	/**
	 * Capacity checked by putScreen only when the incoming path is not already cached.
	 */
	public static int MAX_SCREEN_CACHE = 2;
	/**
	 * Index 0 is evicted first; addScreenToCache inserts ordinary screens before any trailing run
	 * of high-priority screens.
	 */
	public static ArrayList<Screen> cScreens = new ArrayList<Screen>(MAX_SCREEN_CACHE);
	public static Hashtable<String, Screen> cScreensDict = new Hashtable<String, Screen>();
	public static ArrayList<String> cHighPriorities = new ArrayList<String>();

	public static synchronized void release() {
		for (int i=0; i < cScreens.size(); i++) {
			Screen screen = cScreens.get(i);
			screen.dispose();
		}
		cScreens.clear();
		cScreensDict.clear();
		cHighPriorities.clear();
	}

	/**
	 * Takes a cached screen out of both the list and the map, so the caller owns it afterwards.
	 * Returns null when no alias of the path, lower-cased, is cached.
	 */
	public static synchronized Screen getScreen(String path) {
		// A path may have several aliases; the first alias found in the map wins, and the screen
		// leaves both structures so they stay in step.
		ArrayList<String> alias = Utils.getPathAlias(path);
        int numAlias = alias.size();
        Screen screen = null;
        for (int i = 0; i < numAlias; i++) {
        	String aliasPath = alias.get(i);
        	if (cScreensDict.containsKey(aliasPath.toLowerCase())) {
        		screen = cScreensDict.remove(aliasPath.toLowerCase());
        		cScreens.remove(screen);
        		break;
        	}
        }
		return screen;
	}

	/**
	 * Called only from putScreen, which holds the class lock. An ordinary screen goes just before
	 * the trailing run of high-priority screens, so front eviction reaches it first: with [A, B*,
	 * C*] (starred = high priority) the scan sets position 2, then 1, stops at A, and gives [A,
	 * new, B*, C*]. A high-priority screen is simply appended.
	 */
	private static void addScreenToCache(Screen screen) {
		String path = screen.getBaseUri().getPath();
		if (cHighPriorities.indexOf(path) < 0) {
			int position = -1;
			Screen oldScreen;
			for (int i = cScreens.size() - 1; i >= 0; i--) {
				oldScreen = cScreens.get(i);
				String oldPath = oldScreen.getBaseUri().getPath();
				if (cHighPriorities.indexOf(oldPath) >= 0) {
					position = i;
				} else {
					break;
				}
			}
			if (position == -1) {
				cScreens.add(screen);
			} else {
				cScreens.add(position, screen);
			}
		} else {
			cScreens.add(screen);
		}
		// Entries cached under any alias of the path are dropped from both structures, so only the
		// real lower-cased path maps to this screen.
		ArrayList<String> alias = Utils.getPathAlias(path);
        int numAlias = alias.size();
        for (int i = 0; i < numAlias; i++) {
        	String aliasPath = alias.get(i);
        	Screen tmpS = cScreensDict.remove(aliasPath.toLowerCase());
        	cScreens.remove(tmpS);
        }
		cScreensDict.put(path.toLowerCase(), screen);
	}

	public static synchronized void putScreen(Screen screen) {
		Logging.d(TAG, "CacheType: " + Integer.toString(screen.mDoc.mCacheType));
		// Only screens whose document asked for CACHE_FETCH are kept; any other cache type is
		// disposed at once.
		if(screen.mDoc.mCacheType == OnNavigateListener.CACHE_FETCH) {
			String path = screen.getBaseUri().getPath();
			// getScreen takes out and returns the older copy of this path, so replacing it needs
			// no eviction and the cache size is unchanged.
			Screen tmpS = getScreen(path);
			if (tmpS != null) {
				Logging.d(TAG, path);
				Logging.d(TAG, "Dispose screen");
				tmpS.dispose();
			} else if (cScreens.size() >= MAX_SCREEN_CACHE) {
				if (cScreens.size() > 0) {
					tmpS = cScreens.remove(0);
					if (cHighPriorities.indexOf(tmpS.getBaseUri().getPath()) >= 0) {
						screen.dispose();
						cScreens.add(tmpS);
						return;
					}
					cScreensDict.remove(tmpS.getBaseUri().getPath().toLowerCase());
					Logging.d(TAG, tmpS.getBaseUri().getPath());
					Logging.d(TAG, "Dispose screen");
					tmpS.dispose();
				}
			}
			addScreenToCache(screen);
		}
		else {
			screen.dispose();
		}
	}

	public RosettaScreenManager(RosettaController controller) {
		super(controller);
	}

	/**
	 * When isOldScreen is false, both branches finish a load: the loading thread is unlocked and
	 * queued requests restart.
	 */
	public void displayScreen(Screen screen, int navType, boolean isOldScreen) {
		Logging.d("TIME","in display screen "+Long.toString((System.currentTimeMillis()%100000)));
		// A popup type also needs a selected tab within range; otherwise even a popup type is
		// shown inline in the else branch.
		if(
			((navType==OnNavigateListener.POPUP_CENTER||navType==OnNavigateListener.POPUP_BOTTOM||navType==OnNavigateListener.POPUP_PUSHED_BOTTOM||navType==OnNavigateListener.POPUP_PUSHED_CENTER)&&(mController.mTabSelectedIndex>=0&&mController.mTabSelectedIndex<mController.mTabPages.size()))){
			Logging.d("TIME","RosettaScreenManager.displayScreen->Start"+Long.toString((System.currentTimeMillis()%100000)));
			TabPage currentTabPage = mController.mTabPages.get(mController.mTabSelectedIndex);
			ArrayList<Dialog> popupWindows = currentTabPage.mPopupWindows;
			ArrayList<Screen> popupWindowScreens = currentTabPage.mPopupWindowScreens;
			// Plain POPUP_CENTER and POPUP_BOTTOM replace every open popup on the tab, while the
			// PUSHED variants stack a new dialog over them.
			if (navType==OnNavigateListener.POPUP_CENTER||navType == OnNavigateListener.POPUP_BOTTOM) {
				removeAllPopups(currentTabPage);
			}
			Dialog popupWindow;
			if (UI.DialogTheme != -1) {
				popupWindow = new NoTitleDialog(mController.mActivity, UI.DialogTheme);
			}
			else {
				popupWindow = new NoTitleDialog(mController.mActivity);
			}
			popupWindow.setOnDismissListener(mController);
			Context context = mController.mActivity.getApplicationContext();
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setId(sPopupId);
			linearLayout.setPadding(0, 0, 0, 0);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			popupWindow.setContentView(linearLayout);
			linearLayout = (LinearLayout) popupWindow.findViewById(sPopupId);
			linearLayout.removeAllViews();
			// Header, body and footer heights are summed at the screen's width; setPopupHeight
			// then caps and pads this value.
			int height = 0;
			ViewGroup headerScreen = screen.mHeaderView, bodyScreen = screen.mBodyView, footerScreen = screen.mFooterView;
			if (headerScreen != null) {
				linearLayout.addView(headerScreen);
				height += UIElement.getHeight(headerScreen, screen.mWidth);
			}
			linearLayout.addView(bodyScreen);
			height += UIElement.getHeight(bodyScreen, screen.mWidth);
			if (footerScreen != null) {
				linearLayout.addView(footerScreen);
				height += UIElement.getHeight(footerScreen, screen.mWidth);
			}
			if (screen.mBgColor != android.R.color.transparent && screen.mBgImage == null) {
				linearLayout.setBackgroundColor(screen.mBgColor);
			}
			if (screen.mBgImage != null) {
				linearLayout.setBackgroundDrawable(screen.mBgImage);
			}
			setPopupHeight(screen, popupWindow, height);
			int position = Gravity.CENTER;
			if(navType==OnNavigateListener.POPUP_BOTTOM||navType==OnNavigateListener.POPUP_PUSHED_BOTTOM){
				position = Gravity.BOTTOM;
			}
			popupWindow.getWindow().setGravity(position);
			
			// Dialog and screen are appended at the same index of the two popup lists, which
			// removeAllPopups relies on.
			popupWindows.add(popupWindow);

			popupWindowScreens.add(screen);
			popupWindow.show();
			
			if(isOldScreen==false){
				this.mController.unlockLoadingThread();
				RequestManager.start();
				mController.mHandler.sendEmptyMessage(RosettaController.DISABLE_PROGRESS_BAR);
			}
		}
		else{
			if(navType==OnNavigateListener.NAVIGATION_RESET) {
				mController.navigationReset();
			}
			else if(navType==OnNavigateListener.NAVIGATION_CURRENT_STACK_RESET) {
				mController.navigationCurrentStackReset();
			}
			
			// With no tab yet, or none selected, a first tab is created from this screen's URI, so
			// a current tab page exists for the lookup below.
			if (mController.mTabPages.size() == 0 || mController.mTabSelectedIndex==-1) {
				mController.removeSplashScreen();
				mController.createFirstTab(screen.getBaseUri().toString(), screen.mCacheType);
			}
			TabPage currentTabPage = mController.mTabPages.get(mController.mTabSelectedIndex);
			
			Screen oldScreen = currentTabPage.mCurrentScreen;
			if(oldScreen != null && oldScreen.mDoc != null){
				WfTimerManager.removeManager(oldScreen.mDoc.getWfTimerManager());
			}
			
			// navType 0 replaces the current screen, and the old one goes to the cache, where
			// putScreen may dispose it; any other type pushes the current screen onto the tab's
			// stack.
			if (navType == 0) {
				removeCurrentScreen();
				displayCurrentScreen(screen);
				currentTabPage.mCurrentScreen = screen;
				if(oldScreen != null ){
					onScreenDispose(oldScreen);
					putScreen(oldScreen);
					Logging.d("RequestURL","AssignOldScreen");
				}
			}
			else {
				pushScreen(screen);
			}

			Logging.d("TIME","end display screen "+Long.toString((System.currentTimeMillis()%100000)));

			if(isOldScreen==false){
				mController.unlockLoadingThread();
				displayComplete(screen);
			}

			Logging.d("TIME","RosettaScreenManager.displayScreen->End"+Long.toString((System.currentTimeMillis()%100000)));
		} 
	}

	/**
	 * Returns early when there is no controller; otherwise reports the document as loaded and
	 * restarts queued requests.
	 */
	private void displayComplete(Screen screen) {
		if(mController == null ) {
			return;
		}
		if(screen!=null) {
			this.mController.onLoaded(screen.mDoc);
		}
		RequestManager.start();
		boolean loading;
		// DISABLE_PROGRESS_BAR is sent only when no load is in progress, and the loading flag is read under
		// the controller's lock.
		synchronized (mController.getLoadingLock()) {
			loading = mController.isLoading();
		}
		if(!loading) {
			mController.sendEmptyMessage(RosettaController.DISABLE_PROGRESS_BAR);
		}
	}

	/**
	 * Sets full width and a height from one of three rules: the document's popup height, else a
	 * fixed screen height plus 25 scaled by Screen.cRatio, else the content height (capped at
	 * screen height, raised to UI.PopupMinHeightRatio of it) plus that padding. Example: mHeight
	 * 800, ratio 0.5, content 300, cRatio 1.5 gives 300 raised to 400, then 437 after truncating
	 * 437.5.
	 */
	private void setPopupHeight(Screen screen, Dialog popupWindow, int height) {
		if (height > screen.mHeight) {
			height = screen.mHeight;
		}
		int popupWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		int popupHeight = 0;
		if (screen.mDoc.hasPopupHeight()) {
			popupHeight = screen.mDoc.getPopupHeight();
		} else if (UI.PopupFixedHeight) {

			popupHeight = (int) (screen.mHeight + 25.0 * Screen.cRatio);
		} else {
			if (UI.PopupMinHeightRatio > 0) {
				int minHeight = (int) (UI.PopupMinHeightRatio * screen.mHeight);
				if (height < minHeight) {
					height = minHeight;
				}
			}
			popupHeight = (int) (height + 25.0 * Screen.cRatio);
		}
		popupWindow.getWindow().setLayout(popupWidth, popupHeight);
	}

	/**
	 * Hook called before a screen goes to the cache; it does nothing here.
	 */
	public void onScreenDispose(Screen screen) {	
		
	}

	/**
	 * Does nothing when no tab is selected; otherwise empties the stack through popScreen, then
	 * removes and clears the current screen.
	 */
	public void popCurrentTabAllScreen() {
		if (mController.mTabSelectedIndex != -1) {
			TabPage tabPage = mController.mTabPages.get(mController.mTabSelectedIndex);
			while (tabPage.mScreenStack.size() > 0) {
				popScreen();
			}
			removeCurrentScreen();
			tabPage.mCurrentScreen = null;
		}
	}

	/**
	 * The four stacks are popped together. A null screen entry kept only its URL, so the page is
	 * fetched again with the saved cache type and UI state; otherwise the current screen is
	 * cached, the popped one is shown and, if outdated, refetched without UI state.
	 */
	public void popScreen() {
		TabPage tabPage = mController.mTabPages.get(mController.mTabSelectedIndex);
		if (tabPage.mScreenStack.size() == 0) {
			return;
		}
		Screen screen = tabPage.mScreenStack.pop();
		String url = tabPage.mUrls.pop();
		Integer cacheType = tabPage.mCacheTypes.pop();
		Bundle bundle = tabPage.mUIStates.pop();
		if (screen == null) {
			int navType = 0;
			// When the stack is now empty on a data-update tab, the fetch uses DATA_UPDATE instead
			// of a plain load.
			if (tabPage.mScreenStack.size() == 0 && tabPage.mIsDataUpdate) {
				navType = OnNavigateListener.DATA_UPDATE;
			}
			mController.onNavigate("get", Uri.parse(url), null, navType, cacheType.intValue(), bundle, false);
		} else {
			this.removeCurrentScreen();
			RequestManager.removeDocIdRequestFromRequestQueue(tabPage.mCurrentScreen.mDoc.mUUID);
			onScreenDispose(tabPage.mCurrentScreen);
			putScreen(tabPage.mCurrentScreen);
			Logging.d("RequestURL","AssignOldScreen");
			tabPage.mCurrentScreen = null;
			displayCurrentScreen(screen);
			if (screen.mIsOutdated) {
				int navType = 0;
				if (tabPage.mScreenStack.size() == 0 && tabPage.mIsDataUpdate) {
					navType = OnNavigateListener.DATA_UPDATE;
				}
				mController.onNavigate("get", Uri.parse(url), null, navType, cacheType.intValue(), null, false);
			}
		}
	}

	/**
	 * The current screen is saved with its URL, cache type and a null UI state, so popScreen
	 * redisplays it directly instead of refetching.
	 */
	public void pushScreen(Screen screen) {
		TabPage tabPage = mController.mTabPages.get(mController.mTabSelectedIndex);
		Screen currentScreen = tabPage.mCurrentScreen;
		if (currentScreen != null) {
			tabPage.mScreenStack.push(currentScreen);
			tabPage.mUrls.push(currentScreen.getBaseUri().toString());
			tabPage.mCacheTypes.push(new Integer(currentScreen.mCacheType));
			tabPage.mUIStates.push(null);
			this.removeCurrentScreen();
			// Do this so that we won't call removeCurrentScreen again
			tabPage.mCurrentScreen = null;
		}
		displayCurrentScreen(screen);
	}


	public Screen getCurrentScreen() {
		Screen screen = null;
		if (mController.mTabSelectedIndex < 0) {
			screen = null;
		} else {
			TabPage tabPage = mController.mTabPages.get(mController.mTabSelectedIndex);
			screen = tabPage.mCurrentScreen;
		}
		return screen;
	}

	/**
	 * Walks the parallel popup lists from last to first, dismissing each dialog and disposing its
	 * screen, then empties both.
	 */
	public void removeAllPopups(TabPage currentTabPage) {
		ArrayList<Dialog> popupWindows = currentTabPage.mPopupWindows;
		ArrayList<Screen> popupWindowScreens = currentTabPage.mPopupWindowScreens;
		for (int i = popupWindows.size() - 1; i >= 0; i--) {
			Dialog popupWindow = popupWindows.get(i);
			popupWindow.dismiss();
			Screen popupWindowScreen = popupWindowScreens.get(i);
			popupWindowScreen.dispose();
		}
		popupWindows.clear();
		popupWindowScreens.clear();
	}

	/**
	 * The focused view is saved on the screen first, so displayCurrentScreen can restore focus
	 * when the screen returns. mCurrentScreen itself is left set, so callers must clear or replace
	 * it.
	 */
	public void removeCurrentScreen() {
		if (mController.mTabSelectedIndex >= 0) {
            TabPage tabPage = mController.mTabPages.get(mController.mTabSelectedIndex);
			if (tabPage.mCurrentScreen != null) {
				tabPage.mCurrentScreen.mCurrentFocusView = tabPage.mContainer.findFocus();
				if (tabPage.mCurrentScreen.mCurrentFocusView != null) {
					tabPage.mCurrentScreen.mCurrentFocusView.clearFocus();
				}
				tabPage.mContainer.removeView(tabPage.mCurrentScreen.mBodyView);
				if (tabPage.mCurrentScreen.mHeaderView != null)
					tabPage.mContainer.removeView(tabPage.mCurrentScreen.mHeaderView);
				if (tabPage.mCurrentScreen.mFooterView != null)
					tabPage.mContainer.removeView(tabPage.mCurrentScreen.mFooterView);
				tabPage.mContainer.setBackgroundColor(android.R.color.transparent);
				removeAllPopups(tabPage);
			}
		}
	}

	/**
	 * Marks screens with exactly this URL as outdated: stacked screens on every tab and current
	 * screens on other tabs, which popScreen and activateTab later refetch. Null stack entries are
	 * skipped. A match on the selected tab's current screen is refreshed at once instead.
	 */
	public synchronized void updateScreen(String url) {
		TabPage currentTabPage = mController.mTabPages.get(mController.mTabSelectedIndex);
		ArrayList<TabPage> tabPages = mController.mTabPages;
		for (int j = tabPages.size() - 1; j >= 0; j--) {
			TabPage tabPage = tabPages.get(j);
			Stack<Screen> screens= tabPage.mScreenStack;
			for (int i = 0, len = screens.size(); i < len; i++ ) {
				Screen screen = screens.get(i);
				if (screen != null && screen.getBaseUri().toString().equals(url)) {
					screen.mIsOutdated = true;
				}
			}
			if (!tabPage.equals(currentTabPage)) {
				if (tabPage.mCurrentScreen != null 
					&& tabPage.mCurrentScreen.getBaseUri().toString().equals(url)) {
					tabPage.mCurrentScreen.mIsOutdated = true;
				}
			}

		}
		if (currentTabPage.mCurrentScreen != null 
			&& currentTabPage.mCurrentScreen.getBaseUri().toString().equals(url)) {
		    mController.refreshPage(0, 0);
		}
	}

	/**
	 * Replaces the container's content with the screen's header, body and footer and makes it
	 * current. Focus returns to the view saved by removeCurrentScreen, or else goes to the first
	 * focusable view.
	 */
	public void displayCurrentScreen(Screen screen) {
		if (screen != null) {
            TabPage currentTabPage = mController.mTabPages.get(mController.mTabSelectedIndex);
			currentTabPage.mContainer.removeAllViews();

			ViewGroup headerScreen = screen.mHeaderView, bodyScreen = screen.mBodyView, footerScreen = screen.mFooterView;
			if (headerScreen != null)
				currentTabPage.mContainer.addView(headerScreen);
			currentTabPage.mContainer.addView(bodyScreen);
			if (footerScreen != null)
				currentTabPage.mContainer.addView(footerScreen);

			this.mController.mActivity.setTitle(screen.mTitle);
			if (screen.mBgColor != android.R.color.transparent && screen.mBgImage == null)
				currentTabPage.mContainer.setBackgroundColor(screen.mBgColor);
			if (screen.mBgImage != null)
				currentTabPage.mContainer.setBackgroundDrawable(screen.mBgImage);
			currentTabPage.mCurrentScreen = screen;
			
			if(screen.mCurrentFocusView != null){
				screen.mCurrentFocusView.requestFocus();				
			}
			else {
				ArrayList<View> fs = currentTabPage.mContainer.getFocusables(View.FOCUS_DOWN);
				if(fs.size()>0){
					View tv = fs.get(0);
					tv.requestFocus();
				}		
			}

			// The body view must be a ScrollView when mScrollTo is set. The scroll is left to
			// SCROLL_TO_BOTTOM after 250 ms, and mScrollTo is reset so it runs only on first display.
			if (screen.mScrollTo > 0) {
				this.mController._tmpBodyView = (ScrollView) bodyScreen;
				this.mController.mHandler.sendEmptyMessageDelayed(RosettaController.SCROLL_TO_BOTTOM, 250L);
				screen.mScrollTo = 0;
			}
			synchronized(mController.mInitializedLock) {
				mController.mInitialized = true;
			}
			RequestManager.rearrangeRequestQueue(screen.mDoc.mUUID);
			mController.restoreMapState(screen);
		}
	}
}
