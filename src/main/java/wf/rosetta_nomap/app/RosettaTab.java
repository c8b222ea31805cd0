/*
 * Builds the tab bar and the per-tab containers for a controller, and switches the displayed
 * screen when the selected tab changes. buildTab creates a TabHost whose tab specs are tagged with
 * their index as a string, which createTabContent and onTabChanged parse back to index the
 * controller's tab pages. activateTab removes the previous tab's screen, swaps active and normal
 * icons, then either shows the new tab's current screen or, if it has none, seeds its stacks with
 * the start URL and calls goBack.
 */
package wf.rosetta_nomap.app;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;

import java.util.ArrayList;

import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.ui.TabPage;
import wf.rosetta_nomap.ui.UIElement;
import wf.rosetta_nomap.ui.UITabHost;
import wf.rosetta_nomap.ui.UITabWidget;

public class RosettaTab extends RosettaOwner {
	public static final int MAX_TABS = 5;
	public RosettaTab(RosettaController controller) {
		super(controller);
	}

	/**
	 * The children get the ids android.R.id.tabs and android.R.id.tabcontent because
	 * TabHost.setup() looks them up by these ids. mTabSelectedIndex is reset to -1 before tabs are
	 * added, so activateTab treats the default tab as a change rather than a reselection; a
	 * defaultIndex of -1 defers to the widget's own default.
	 */
	protected void buildTab(Document document, ArrayList<ArrayList<String>> urls, ArrayList<ArrayList<Integer>> cacheTypes, ArrayList<ArrayList<Bundle>> paramsArrays, int defaultIndex) 
	{
		Activity act = mController.mActivity;
		mController.mStartUrl = document.mBaseUri.toString();
		UITabHost tabHost = new UITabHost(act.getApplicationContext(), null);
		tabHost.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		LinearLayout rootContainer = new LinearLayout(act.getApplicationContext());
		rootContainer.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		rootContainer.setOrientation(LinearLayout.VERTICAL);
		UITabWidget uiTabWidget = Screen.cUIElementFactory.getUITabWidget(act.getApplicationContext(), mController, (Element) document.mTabElement, urls, cacheTypes, paramsArrays, defaultIndex);
		mController.mTabWidget = uiTabWidget;
		uiTabWidget.setId(android.R.id.tabs);
		rootContainer.addView(uiTabWidget,
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		FrameLayout frameLayout = new FrameLayout(act.getApplicationContext());
		frameLayout.setId(android.R.id.tabcontent);
		rootContainer.addView(frameLayout,
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		tabHost.addView(rootContainer);
		tabHost.setup();
		mController.mTabSelectedIndex = -1;
		if (defaultIndex == -1) {
			defaultIndex = uiTabWidget.mDefaultIndex;
		}
		mController.removeSplashScreen();
		act.setContentView(tabHost);
		mController.mTabHost = tabHost;

		for (int i = 0, len = uiTabWidget.mTabPages.size(); i < len; i++) {
			LinearLayout container = new LinearLayout(act
					.getApplicationContext());
			container
					.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
			container.setOrientation(LinearLayout.VERTICAL);
			TabPage page = uiTabWidget.mTabPages.get(i);
			page.mContainer = container;
		    mController.mTabPages.add(page);
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(Integer.toString(i));
			if (page.mIcon != null) {
				tabSpec.setIndicator(page.mName, new BitmapDrawable(
						page.mIcon));
			} else {
				tabSpec.setIndicator(page.mName);
			}
			page.mTabSpec = tabSpec;
			tabSpec.setContent(mController);
			tabHost.addTab(tabSpec);
		}
		tabHost.setOnTabChangedListener(mController);
		tabHost.setCurrentUITab(defaultIndex);
		mController.mTabHeight = UIElement.getHeight(mController.mTabWidget,Screen.cWidth);
		if (uiTabWidget.mType == UITabWidget.TABWIDGET_NORMAL) {
			activateTab(defaultIndex);
		}
	}

	/**
	 * The tag is the index string set on the tab spec in buildTab.
	 */
	public View createTabContent(String tag) {
		int index = Integer.parseInt(tag);
		return mController.mTabPages.get(index).mContainer;
	}

	public void onTabChanged(String tabId) {
		int index = Integer.parseInt(tabId);
		activateTab(index);
	}

	/**
	 * Returns the tab's container, or null when the index is out of range. A pending REFRESH_PAGE
	 * message is cancelled first; a new refresh is scheduled at the end only if the shown screen
	 * has a positive refresh period.
	 */
	public View activateTab(int index) {
		if (index < mController.mTabPages.size()) {

			mController.mHandler.removeMessages(RosettaController.REFRESH_PAGE);

			// Reselecting the active tab while it shows a screen changes nothing.
			if (mController.mTabSelectedIndex == index
					&& mController.mTabPages.get(index).mCurrentScreen != null) {
				TabPage page = mController.mTabPages
						.get(mController.mTabSelectedIndex);
				return page.mContainer;
			}
			// While a load runs, the tab host is switched back to the previous tab and the
			// selection stays unchanged, though the requested page's container is still returned.
			synchronized (mController.mIsLoadingLock) {
				if (mController.mIsLoading) {
					TabPage page = mController.mTabPages.get(index);
					mController.mTabHost
							.setCurrentUITab(mController.mTabSelectedIndex);
					return page.mContainer;
				}
			}
			if (mController.mTabSelectedIndex >= 0) {
				mController.removeCurrentScreen();
				TabPage page = mController.mTabPages
						.get(mController.mTabSelectedIndex);
				// if active tab has selected tab icon
				if (page.mIconActive != null) {
					// The previous tab gets its normal icon back.
					final UITabWidget tabWidget = (UITabWidget) mController.mTabHost
							.getTabWidget();
					tabWidget.setIcon(mController.mTabSelectedIndex,
					new BitmapDrawable(page.mIcon));
				}
			}

			mController.mTabSelectedIndex = index;
			TabPage page = mController.mTabPages.get(index);
			// if selected tab has selected tab icon
			if (page.mIconActive != null) {
				final UITabWidget tabWidget = (UITabWidget) mController.mTabHost
						.getTabWidget();
				tabWidget.setIcon(index, new BitmapDrawable(page.mIconActive));
			}


			// A tab without a screen gets one stack entry holding its start URL and a null screen,
			// the same form popScreen treats as a page to fetch, before goBack is called.
			if (page.mCurrentScreen == null) {
				if (page.mUrls.size() == 0) {
					page.mUrls.add(page.mStartUrl);
					page.mScreenStack.add(null);
					page.mCacheTypes.add(Integer.valueOf(page.mCacheType));
					page.mUIStates.add(null);
				}
				mController.goBack();
				return page.mContainer;
			} else {
				mController.displayCurrentScreen(page.mCurrentScreen);
				mController.mTabHost.requestLayout();
				// An outdated screen is refetched; whether it uses DATA_UPDATE depends on the tab
				// page's flag when the URL stack is empty, and on the screen's own flag otherwise.
				if (page.mCurrentScreen.mIsOutdated) {
					Screen screen = page.mCurrentScreen;
					if (page.mUrls.size() == 0) {
						if (page.mIsDataUpdate) {
							mController.onNavigate("get", screen.mDoc.mBaseUri,
									null, OnNavigateListener.DATA_UPDATE,
									screen.mCacheType, null, true);
						} else {
							mController.onNavigate("get", screen.mDoc.mBaseUri,
									null, 0,
									screen.mCacheType, null, true);
						}
					} else {
						if (screen.mIsDataUpdate) {
							mController.onNavigate("get", screen.mDoc.mBaseUri,
									null, OnNavigateListener.DATA_UPDATE,
									screen.mCacheType, null, true);
						} else {
							mController.onNavigate("get", screen.mDoc.mBaseUri,
									null, 0,
									screen.mCacheType, null, true);
						}
					}
				}
				if (page.mCurrentScreen.mRefreshPeriod > 0) {
					mController.delayRefresh(page.mCurrentScreen.mRefreshPeriod,
							page.mCurrentScreen.mRefreshWfStyle);
				}
				return page.mContainer;
			}
		}

		return null;
	}
}
