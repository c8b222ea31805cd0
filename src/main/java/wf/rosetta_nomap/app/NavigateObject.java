/*
 * Holds a navigation's type, cache type, document id, extra bundle and target screen together, so
 * they travel as one value through a page request.
 */
package wf.rosetta_nomap.app;

import android.os.Bundle;

import wf.rosetta_nomap.ui.Screen;

public class NavigateObject {
	public int mNavType;
	public int mCacheType;
	public int mDocId;
	public Bundle mBundle;
	public Screen mScreen;

	public NavigateObject(int navType, int cacheType, int docId, Bundle bundle,
			Screen screen) {
		mNavType = navType;
		mCacheType = cacheType;
		mDocId = docId;
		mBundle = bundle;
		mScreen = screen;
	}

}
