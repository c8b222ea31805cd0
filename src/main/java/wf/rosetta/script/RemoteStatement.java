/*
 * Runs a "load" statement whose options come from its child nodes. On first execution it reads
 * type, url, navigation, cache and target from those children. It then navigates the app or an
 * iframe to a page, or fetches the URL in the background. Background results come back through the
 * response callbacks, where a fetched "script" is parsed against the same document and queued for
 * the UI thread. The setters, together with setParsed, let code fill the fields directly and skip
 * reading the children.
 */
package wf.rosetta.script;

import android.net.Uri;

import java.io.InputStreamReader;

import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.ui.UIElement;
import wf.rosetta_nomap.ui.UIIFrameElement;
import wf.rosetta_nomap.ui.UILinkElement;
import wf.rosetta_nomap.utils.Logging;

public class RemoteStatement extends WfScriptStatement implements OnResponseListener {
    private static final String TAG = "RemoteStatement";
    /**
     * Chooses the branch in execute: "page" navigates, and any other value fetches through
     * RequestManager, but only a "script" response is used.
     */
    private String mType = "page";
    private String mUrl = "";
    private int mNavType = OnNavigateListener.NAVIGATION_PUSHED;
    private int mCacheType = OnNavigateListener.CACHE_NORMAL;
    private boolean mParsed = false;
    /**
     * An empty target means whole-app navigation; any other value is the id of an iframe element
     * on the current screen.
     */
    private String mTarget = DEFAULT_TARGET;
    private static final String DEFAULT_TARGET = "";

    public RemoteStatement(WfScript wfScript) {
        super(wfScript);
    }

    /**
     * Returns null when the document has no screen, when no element carries the id in mTarget, or
     * when that element is not an iframe.
     */
    private UIIFrameElement getTargetIframe() {
        Screen screen = mScript.getScreen();
        UIElement uiEl = null;
        if (screen != null) {
            uiEl = screen.mIDUIElements.get(mTarget);
        }

        if (uiEl instanceof UIIFrameElement) {
            uiEl = (UIIFrameElement) uiEl;
        }
        else {
            uiEl = null;
        }
        return (UIIFrameElement) uiEl;
    }

    @Override
    public boolean execute() {
        boolean executed = false;
        // Children are read only once, so later executions reuse the first values; setParsed marks
        // the fields as already set and skips this read entirely.
        if (mParsed == false) {
            mParsed = true;
            getParamater(mScript);
        }

        boolean isLoad = "load".equals(mFunction);
        boolean isPage = "page".equals(mType);

        Logging.d("WfScript", "isLoad" + isLoad);

        // Only the "load" function does anything, and only it returns true, which lets WfScript go
        // on to run this node's children.
        if (isLoad) {
            // The resolved URI serves app navigation and background fetches, while the iframe
            // below is given the raw mUrl.
            Uri u = UILinkElement.GetAbsoluteUri(mScript.getDocument(), mUrl);
            if (isPage) {
                // Normal navigation
                if (DEFAULT_TARGET.equals(mTarget)) {
                    WfScript.sController.onNavigate("get", u, null, mNavType, mCacheType, null, true);
                }
                // iFrame navigation
                else {
                    UIIFrameElement iFrame = getTargetIframe();
                    Logging.d("asdf", "target" + mTarget + " " + (iFrame == null));
                    if (iFrame != null) {
                        iFrame.onNavigate(mUrl, mCacheType);
                    }
                }
            }
            else {
                // This statement is the listener, so the result arrives later in onRequestSuccess
                // or onRequestFailed rather than here.
                RequestManager.getPage(u, null, mScript.getDocument().mUUID, mCacheType, null, this);
            }
            executed = true;
        }
        return executed;
    }

    /**
     * Walks the first child and its siblings, keyed by each node's function. Nodes without a
     * statement are skipped, as are unknown keys, and a repeated key keeps its last value. For
     * {"Remote.load": {"type": "script", "url": "a.json"}}, this sets mType to "script" and mUrl
     * to "a.json".
     */
    private void getParamater(WfScript wfScript) {
        WfScript tmpScipt = wfScript.getChild();
        while (tmpScipt != null) {
            WfScriptStatement statement = tmpScipt.getStatement();
            String function = statement != null ? statement.mFunction : "";
            String value = statement != null ? statement.mValue : null;

            if (function.equals("type")) {
                mType = value;
            }
            else if (function.equals("url")) {
                mUrl = value;
            }
            else if (function.equals("navigation")) {
                mNavType = parseNavType(value);
            }
            else if (function.equals("cache")) {
                mCacheType = parseCacheType(value);
            }
            else if (function.equals("target")) {
                mTarget = value;
            }
            tmpScipt = tmpScipt.getSlibing();
        }
    }

    /**
     * Null or any unrecognised word gives NAVIGATION_PUSHED.
     */
    private int parseNavType(String value) {
        int navType = OnNavigateListener.NAVIGATION_PUSHED;
        if ("back".equals(value)) {
            navType = OnNavigateListener.NAVIGATION_BACK;
        } else if ("background".equals(value)) {
            navType = OnNavigateListener.NAVIGATION_BACKGROUND;
        } else if ("reset".equals(value)) {
            navType = OnNavigateListener.NAVIGATION_RESET;
        } else if ("reset_current_stack".equals(value)) {
            navType = OnNavigateListener.NAVIGATION_CURRENT_STACK_RESET;
        } else if ("unchanged".equals(value)) {
            navType = OnNavigateListener.NAVIGATION_UNCHANGED;
        } else if ("update_screen".equals(value)) {
            navType = OnNavigateListener.UPDATE_SCREEN;
        }
        return navType;
    }

    /**
     * Only "fetch" and "force_fetch" change the result; anything else, null included, stays
     * CACHE_NORMAL.
     */
    private int parseCacheType(String value) {
        int cacheType = OnNavigateListener.CACHE_NORMAL;
        if ("fetch".equals(value)) {
            cacheType = OnNavigateListener.CACHE_FETCH;
        }
        if ("force_fetch".equals(value)) {
            cacheType = OnNavigateListener.CACHE_FORCE_FETCH;
        }
        return cacheType;
    }

    @Override
    public void onRequestFailed(Uri uri, String reason, Object userObj) {
        Logging.e(TAG, "Failed to load remote script at " + uri.toString() + " : " + reason);
    }

    @Override
    public void onRequestSuccess(Uri uri, Object obj, Object userObj) {
        // The reply is read whole and parsed as a new tree for the same document. It is queued
        // with EVENT_DEFAULT instead of running on the callback's thread.
        if (mType.equals("script")) {
            InputStreamReader reader = (InputStreamReader) obj;
            String jsonString = RequestThread.readerToString(reader);
            WfScript script = WfScript.parse(jsonString, mScript.getDocument());
            script.executeInUiThread(WfScript.EVENT_DEFAULT);
        } else if (mType.equals("image")) {
        }
    }

    public void setType(String type) {
        mType = type;
    }

    public void setCacheType(int type) {
        mCacheType = type;
    }

    public void setNavType(int navType) {
        mNavType = navType;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setParsed() {
        mParsed = true;
    }
}
