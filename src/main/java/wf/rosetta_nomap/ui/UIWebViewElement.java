/*
 * Shows a document element as an embedded Android web view. The constructor resolves the element's
 * src against the document base URI. constructUI builds an empty frame sized by getWebHeight and
 * asks the UpdateUIHandler to call back onUpdateUI. That callback creates the WebView once, loads
 * either the src URL or the element's own text as HTML, and adds the view to the frame.
 * MyWebView.loadUrl passes every URL through the wf_style check. UIWebViewClient reroutes some URL
 * schemes to intents and asks the user for HTTP auth credentials. dispose releases the client, the
 * web view and the listeners.
 */
package wf.rosetta_nomap.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.utils.Localization;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class UIWebViewElement extends UIElement implements OnUpdateUIListener {
	public static final String sTag = "UIWebViewElement";
    /**
     * Set only in constructUI; onUpdateUI and the auth dialog both read it, so constructUI must
     * run before the web view is built.
     */
    private Context mContext;
    /**
     * Null when the element has no src attribute; reset to null in dispose.
     */
    public Uri mUri = null;
    private UIWebViewClient mClient;
    /**
     * Null until the first onUpdateUI call, and that null check makes later calls do nothing.
     */
    private MyWebView mWebView;
    private UpdateUIHandler mUpdateUIHandler;
    public OnNavigateListener mNavigator;	
    private OnIntentListener mIntentor;

    static {
        // Registers the client's tag in Logging.WHITE_LIST when the class loads, before any client
        // exists; the client constructor adds it again.
        Logging.WHITE_LIST.add(UIWebViewClient.TAG);
    }

    /**
     * Sends every loadUrl through navigateIfWfStyle, so a URL with a wf_style parameter goes to the
     * app's own link navigation instead of the page.
     */
    class MyWebView extends WebView {
        UIWebViewElement mUIWebViewElement;

        /**
         * Returns true only when the URI has a wf_style query parameter. It then builds an "a"
         * element in the same document, with href from Variable.replace and wf_style with '+'
         * turned into spaces, for example "full+screen" becomes "full screen". It wraps that
         * element in a UILinkElement and calls navigate(false).
         */
        public boolean navigateIfWfStyle(Uri uri) {
            boolean result = false;
            String wf_style = uri.getQueryParameter("wf_style");
            if (wf_style != null) {
                Element el = new Element(this.mUIWebViewElement.mElement.mDocument, "a");
                el.setAttribute("href", Variable.replace(uri.toString(), uri));
                el.setAttribute("wf_style", wf_style.replace('+', ' '));
                UILinkElement linkEl = new UILinkElement(
                                                          el,
                                                          null,
                                                          this.mUIWebViewElement.mNavigator,
                                                          this.mUIWebViewElement.mUpdateUIHandler);
                linkEl.navigate(false);
                result = true;
            }
            return result;
        }

        public MyWebView(Context context, UIWebViewElement el) {
            super(context);
            mUIWebViewElement = el;
        }

        @Override
        public void loadUrl(String url) {
            Logging.d(UIWebViewClient.TAG, "a " + url);
            // When navigateIfWfStyle handles the URL, the web view loads nothing itself.
            if (!navigateIfWfStyle(Uri.parse(url)))
                super.loadUrl(url);
        }

        @Override
        public void loadData(String data, String mimeType, String encoding) {
            // Unlike loadUrl, the data-loading methods skip the wf_style check and only log.
            super.loadData(data, mimeType, encoding);
            Logging.d(UIWebViewClient.TAG, "b " + data);
        }

        @Override
        public void loadDataWithBaseURL(String baseUrl, String data,
                String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding,
                    historyUrl);
            Logging.d(UIWebViewClient.TAG, "c " + baseUrl + " " + data);
        }

        @Override
        public void destroy() {
            super.destroy();
            this.clearFocus();
            // Drops the back reference so the destroyed view no longer holds the element.
            mUIWebViewElement = null;
        }
    }

    class UIWebViewClient extends WebViewClient {
        private static final String TAG = "UIWebViewClient";
        UIWebViewElement mUIWebViewElement;

        public UIWebViewClient(UIWebViewElement uiElement) {
            mUIWebViewElement = uiElement;
            Logging.WHITE_LIST.add(UIWebViewClient.TAG);
            Logging.d("mem", "WebView created");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logging.d(TAG, "onPageStarted " + url);
            Uri u = Uri.parse(url);
            // The navigateIfWfStyle result is ignored here, so the page keeps loading while a wf_style
            // URL also starts app navigation.
            syncCookies(u);
            mUIWebViewElement.mWebView.navigateIfWfStyle(u);
        }
        
        private void syncCookies(Uri u) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL starting with vnd.youtube, mailto:, tel: or geo: becomes an ACTION_VIEW intent
            // handed to mIntentor with code -1. Any other URL is loaded again through
            // view.loadUrl, which runs the wf_style check in MyWebView. The method returns true in
            // both cases, so the WebView never loads the URL by its own default path.
            CookieManager.getInstance().removeExpiredCookie();
            if (url.indexOf("vnd.youtube") == 0 || url.indexOf("mailto:") == 0 || url.indexOf("tel:") == 0 || url.indexOf("geo:") == 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mIntentor.onIntent(intent, -1);
            } else {
                Logging.d(TAG, "shouldOverrideUrlLoading " + url);
                view.loadUrl(url);
            }
            return true;
        }

        public void dispose() {
            // Clears the back reference; called from the element's dispose before the web view is
            // destroyed.
            mUIWebViewElement = null;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
        	// Load errors are only logged; the page is left as the WebView shows it.
        	Log.d("WEBVIEW", errorCode + " " + description + " " + failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            // Refuse pages whose certificate cannot be verified
            handler.cancel();
        }

        @Override
        public void onReceivedHttpAuthRequest(final WebView view,
                final HttpAuthHandler handler, final String host,
                final String realm) {
            // Saved credentials are used only when both a user and a password are stored and the
            // handler allows reuse; otherwise the dialog below asks for them.
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && credentials.length == 2
                    && handler.useHttpAuthUsernamePassword()) {
                // Automatically supply credentials and continue
                handler.proceed(credentials[0], credentials[1]);
            } else {
                // Reads the context stored by constructUI; the title, hints and buttons are
                // localized in the document's language.
                Context c = mUIWebViewElement.mContext;
                // Request credentials from the user.
                AlertDialog.Builder alert = new AlertDialog.Builder(c);
                Localization localization = Localization.getInstance();
                alert.setTitle(localization.get(mElement.mDocument.mLanguage,
                        Localization.BASIC_AUTH_REQUIRED));
                final EditText input = new EditText(c);
                final EditText pass = new EditText(c);
                pass.setTransformationMethod(new PasswordTransformationMethod());
                LinearLayout layout = new LinearLayout(c);
                layout.setOrientation(LinearLayout.VERTICAL);
                // One MATCH_PARENT params object is shared by the layout and both fields.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                layout.setLayoutParams(params);
                input.setLayoutParams(params);
                pass.setLayoutParams(params);
                input.setHint(localization.get(mElement.mDocument.mLanguage,
                        Localization.BASIC_AUTH_USER));
                pass.setHint(localization.get(mElement.mDocument.mLanguage,
                        Localization.BASIC_AUTH_PASSWORD));
                layout.addView(input);
                layout.addView(pass);
                alert.setView(layout);
                alert.setPositiveButton(
                        localization.get(mElement.mDocument.mLanguage,
                                Localization.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                String username = input.getText().toString()
                                        .trim();
                                String password = pass.getText().toString()
                                        .trim();
                                // Saves the entered pair for this host and realm, so the next
                                // request for the same realm takes the automatic branch above.
                                view.setHttpAuthUsernamePassword(host, realm,
                                        username, password);
                                handler.proceed(username, password);
                            }
                        });
                // Cancelling the dialog cancels the auth request, so the load does not wait
                // forever.
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                });
                alert.setNegativeButton(
                        localization.get(mElement.mDocument.mLanguage,
                                Localization.CANCEL),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // dialog.cancel fires the OnCancelListener above, so the Cancel
                                // button also cancels the handler.
                                dialog.cancel();
                            }
                        });
                alert.show();
            }
        }
    }

    public UIWebViewElement(Element element, UIElement parentUIElement,
            OnNavigateListener nav, OnIntentListener in,
            UpdateUIHandler updateUIHandler) {
        super(element, parentUIElement);
        mNavigator = nav;
        mUpdateUIHandler = updateUIHandler;
        mIntentor = in;
        
        // A relative src such as "page.html" is resolved against the document's base URI.
        if (mElement.hasAttribute("src")) {
            String src = mElement.getAttribute("src");
            mUri = Utility.buildRelativeUrl(mElement.mDocument.mBaseUri,
                    src);
        }
    }

    /**
     * The client and web view are released before the references are nulled; destroy on MyWebView
     * also clears its own back reference.
     */
    @Override
    public void dispose() {
        Logging.d("mem", "Web View Disposed");
        if (mClient != null)
            mClient.dispose();
        if (mWebView != null)
            mWebView.destroy();
        mContext = null;
        mClient = null;
        mWebView = null;
        mNavigator = null;
        mUpdateUIHandler = null;
        mIntentor = null;
        mUri = null;
        super.dispose();
    }

    /**
     * The "height" attribute "fill_parent" gives -1. Any other value goes through Utils.tryParse
     * with 200 as its default, so "350" gives 350. Without the attribute, -1 is kept unless the
     * navigator is a RosettaController; in that case getMaxHeight decides, using whether the
     * element has the from_browser_launched style.
     */
    private int getWebHeight() {
        int result = -1;
        if (mElement.hasAttribute("height")) {
            String height = mElement.getAttribute("height");
            if (height.equals("fill_parent"))
                result = -1;
            else
                result = Utils.tryParse(height, 200);
        } else {
            if (mNavigator instanceof RosettaController)
                result = ((RosettaController)mNavigator).getMaxHeight(hasStyle("from_browser_launched"));
        }
        Logging.d(sTag, "Height: " + Integer.toString(result));
        return result;
    }
    
    @Override
    public ViewGroup constructUI(Context context, int maxWidth) {
        mContext = context;
        int height = getWebHeight();
        FrameLayout mainView = new FrameLayout(context);
        // Full width, with the height from getWebHeight; -1 there is the MATCH_PARENT value of the
        // layout params.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
        mainView.setLayoutParams(lp);
        mView = mainView;
        // The web view itself is created later in onUpdateUI via this callback; with no handler
        // the frame stays empty.
        if (mUpdateUIHandler != null)
            mUpdateUIHandler.updateUI(this);
        return mainView;
    }

    /**
     * Synchronized, with a null check, so the web view is built and added to mView only once even
     * if the update is requested again.
     */
    public synchronized void onUpdateUI() {
        if (mWebView == null) {
            String src = "";
            if (mElement.hasAttribute("src")) {
                src = mElement.getAttribute("src");
            }
            mWebView = new MyWebView(mContext, this);
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.getSettings().setJavaScriptEnabled(true);
            // Pages are always fetched fresh rather than from the cache.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.getSettings().setUseWideViewPort(true);

            // Detect 2.2 browser and pretend to be 2.1.
            WebSettings settings = mWebView.getSettings();
            userAgentStringHack(settings);
            mClient = new UIWebViewClient(this);
            mWebView.setWebViewClient(mClient);
            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // With no src, the element's trimmed text is rendered as HTML with the document base
            // URI, so relative links in it resolve. Otherwise src is restored from XML escaping,
            // resolved, and loaded through MyWebView.loadUrl. A wf_style src therefore starts app
            // navigation instead of loading.
            if (src.equals("")) {
                String baseUri = mElement.mDocument.mBaseUri.toString();
                Logging.d(sTag, "BaseUri: " + baseUri);
                mWebView.loadDataWithBaseURL(baseUri, Utility.getText(mElement)
                        .trim(), "text/html", "utf-8", null);
            } else {
                src = Utility.XmlRestore(src);
                mWebView.loadUrl(Utility.buildRelativeUrl(mElement.mDocument.mBaseUri,
                        src).toString());
            }
            // mView is the frame created in constructUI.
            mView.addView(mWebView);
        }
    }

    private void userAgentStringHack(WebSettings settings) {
        // A plain substring test on the current user agent string; other versions keep their own
        // agent.
        if(settings.getUserAgentString().indexOf("Android 2.2") >= 0) {
            String userAgentString2_1 = "Mozilla/5.0 (Linux; U; Android 2.1; en-hk; HTC Legend Build/ERD79) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17";
            settings.setUserAgentString(userAgentString2_1);
        }
    }

	@Override
	public ArrayList<Node> getChildNodes() {
		return null;
	}
}
