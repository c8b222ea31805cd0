/*
 * Shows a nested page inside a frame. constructUI returns an empty FrameLayout placeholder sized
 * from the width and height attributes and requests the src page. onRequestSuccess keeps the
 * response reader and passes this element to the update handler. onUpdateUI then parses the reader
 * into a Document that shares the parent's id node lists and screen. It builds a view from that
 * document's body, wraps it in a ScrollView unless the no_scroll style is set, and swaps it in for
 * the current view. When auto_refresh holds seconds above 0, each success or failure schedules a
 * RefreshPage after that delay. mIsLoading is set before timer and navigation requests and cleared
 * on failure, on a build error, or after a swap.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.Parser;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class UIIFrameElement extends UIElement implements OnUpdateUIListener, OnResponseListener {

    /**
     * Skips the request while one is in flight, or once the element is disposed. The flag is set
     * before the request so overlapping timers don't issue duplicates.
     */
    class RefreshPage extends TimerTask {

        @Override
        public void run() {
            if(!mIsLoading && mView!=null){
                mIsLoading = true;
                RequestManager.getPage(getSrc(), null, mElement.mDocument.mUUID, OnNavigateListener.CACHE_NORMAL, null, UIIFrameElement.this);
            }
        }

    }

    public Context mContext;

    public ViewGroup mIFrameView;
    /**
     * Set from the height attribute in constructUI, or -1 when it is absent; used as the frame
     * height when the content scrolls.
     */
    public int mHeight;
    /**
     * Width the nested page is laid out in. It keeps the incoming width when the attribute is
     * missing or unparsable.
     */
    public int mWidth;
    /**
     * Delay in seconds between refreshes. It stays -1, meaning no refresh, when the style is
     * missing or not an integer.
     */
    public int mAutoRefresh = -1;
    private UpdateUIHandler mUpdateUIHandler;
    public OnNavigateListener mNavigator;
    public Hashtable<String, UIElement> mUIElements;
    public OnIntentListener mIntentor;
    public int[] mUIElementCounter;
    public ArrayList<UIElement> mDisposeElements;
    public Hashtable<String, TextViewTextColor> mIDTextViews;
    public Hashtable<String, UIElement> mIDUIElements;
    private boolean mIsLoading;
    /**
     * Response body held from onRequestSuccess until buildUiFromDoc parses it.
     */
    private Reader mReader;
    private Uri mUri;
    public UIIFrameElement(
            Element element,
            UIElement parentUIElement,
            OnNavigateListener nav,
            UpdateUIHandler updateUIHandler,
            Hashtable<String, UIElement> uiElements,
            OnIntentListener in,
            int[] counter,
            ArrayList<UIElement> disposeElement,
            Hashtable<String, TextViewTextColor> idTextViews,
            Hashtable<String, UIElement> idUIElements) {
        super(element, parentUIElement);
        mUpdateUIHandler = updateUIHandler;
        mNavigator = nav;
        mUIElements = uiElements;
        mIntentor = in;
        mUIElementCounter = counter;
        mDisposeElements = disposeElement;
        mIDTextViews = idTextViews;
        mIDUIElements = idUIElements;
        
        mIsLoading =false;
        if(hasStyle("auto_refresh")){
        	try{
        		mAutoRefresh = Integer.parseInt(getStyle("auto_refresh"));
        	}
        	catch (NumberFormatException nfe)
        	{
        		nfe.printStackTrace();
        	}
        }
        mSupportReplaceContent = true;
    }

    @Override
    public void dispose() {
        mNavigator = null;
        mUIElements = null;
        mIntentor = null;
        mDisposeElements = null;
        mIDTextViews = null;
        mIDUIElements = null;
        mIFrameView = null;
        mReader = null;
        super.dispose();
    }

    public ViewGroup constructUI(Context context, int width) {
        // A missing width makes the frame -1 (MATCH_PARENT) and lays its content out in the
        // incoming width, and an unparsable one keeps the incoming width. A missing height is -1,
        // and an unparsable one is 200.
        mWidth = width;
        if(mElement.hasAttribute("width")){       	
        	try{
        		width = mWidth = Integer.parseInt(mElement.getAttribute("width"));
        	}
        	catch (NumberFormatException nfe)
        	{
        		nfe.printStackTrace();
        	}
        }
        else
        {
            // Only the placeholder frame gets -1; mWidth still holds the incoming width for the
            // content layout.
            width = -1;
        }
        int height;
        if(mElement.hasAttribute("height"))
        {
            try {
                height = Integer.parseInt(mElement.getAttribute("height"));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                height = 200;
            }
        } else {
            height = -1;
        }
        mHeight = height;
        Logging.d("iframe", "Width i: " + Integer.toString(mWidth));
        Logging.d("iframe", "Height i: " + Integer.toString(mHeight));
        FrameLayout mainView = new FrameLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        mainView.setLayoutParams(params);
        mainView.setPadding(0, 0, 0, 0);
        mContext = context;
        // RefreshPage and onRequestSuccess act only while mView is non-null.
        mView = mainView;
        Logging.d("IFrame", "Loading IFrame " + getSrc().toString());
        // This first request does not set mIsLoading. Its result arrives at onRequestSuccess or
        // onRequestFailed.
        RequestManager.getPage(getSrc(), null, mElement.mDocument.mUUID, OnNavigateListener.CACHE_NORMAL, null, this);
        return mainView;
    }

    public void onRequestFailed(
            Uri uri,
            String reason,
            Object userObj) {
        // A failure still schedules a retry. For example, auto_refresh 30 waits 30000 ms on a new
        // one-shot Timer.
        if(mAutoRefresh>0){
            Timer tt = new Timer();
            tt.schedule(new RefreshPage(), mAutoRefresh*1000);
        }
        // Clearing the flag lets the scheduled RefreshPage issue its request.
        mIsLoading=false;
    }
    
    private void buildUiFromDoc(Uri uri) throws XmlPullParserException, IOException {
        Document doc = Parser.parse(mReader, uri);
        doc.setParent(mElement.mDocument);
        int width = mWidth;
        int maxHeight = mHeight;
        // Merges the child's id nodes into the parent's collections, then points the child at
        // them, so lookups from either document see both sets.
        mElement.mDocument.mIDNodes.addAll(doc.mIDNodes);
        mElement.mDocument.mIDNodesDict.putAll(doc.mIDNodesDict);
        doc.mIDNodes = mElement.mDocument.mIDNodes;
        doc.mIDNodesDict = mElement.mDocument.mIDNodesDict;
        doc.mScreen = mElement.mDocument.mScreen;
        Logging.d("WfScript", (doc.mIDNodes.size() + " " + doc.mIDNodesDict.size()));
        // Get the body in the document and then construct the UI
        // by the body tag.
        Node bodyTag = doc.getElementsByTagName(
                "body").get(0);
        ViewGroup page =
                Screen.constructUIByElement(
                    null, (Element) bodyTag, null, null, mContext, width, new int[] { width }, Screen.TEXT_NORMAL, mFontSize,
                    mTextColor,                  
                    mNavigator,                  
                    mUpdateUIHandler,             
                    mUIElements,                  
                    mIntentor,                    
                    mUIElementCounter,            
                    mDisposeElements,            
                    mIDTextViews,                               
                    mIDUIElements);        
            // The measured height is replaced by the height attribute when that parses. It is used
            // only in the no_scroll case.
            int height = UIElement.getHeight(page, mWidth);
            height = Utils.tryParse(mElement.getAttribute("height"), height);
        Logging.d("iframe", height + " " + maxHeight);
        ViewGroup mainView = page;
        // With scrolling, the frame keeps mHeight and the content scrolls inside it. With
        // no_scroll, the frame takes the content height. With no height attribute, mHeight is -1
        // for scrolling, and a page measuring 400 gets 400 under no_scroll.
        if(!hasStyle("no_scroll"))
        {
            mainView = new ScrollView(mContext);
            mainView.setVerticalFadingEdgeEnabled(false);
            ((ScrollView)mainView).addView(page);
        }
        else
        {
            maxHeight = height;
        }
        // Uses mWidth, not the -1 the placeholder may have had.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(mWidth, maxHeight);
        mainView.setLayoutParams(params);
        Logging.d("iframe", "Width: " + Integer.toString(mWidth));
        Logging.d("iframe", "Height: " + Integer.toString(maxHeight));
        mIFrameView = mainView;        
    }

    public void onRequestSuccess(Uri uri, Object obj, Object userObj) {
        // The next refresh is scheduled before the UI is rebuilt. mIsLoading stays true until
        // onUpdateUI swaps the view in, so a timer that fires sooner makes no request.
        if(mAutoRefresh>0){
            // No refresh is scheduled once the element is disposed.
            if(mView!=null){
                Logging.d("IFrame", "Refresh " + Integer.toString(mAutoRefresh));
                Timer tt = new Timer();
                tt.schedule(new RefreshPage(), mAutoRefresh*1000);
            }
        }
        mReader = (Reader)obj;  
        
        mUri = uri;
        if(mUpdateUIHandler!=null)
             mUpdateUIHandler.updateUI(this);                
    }
    
    /**
     * Unescapes the src attribute and resolves it against the owning document's base URI.
     */
    public Uri getSrc() {
        String src = Utility.XmlRestore(mElement.getAttribute("src"));
        return Utility.buildRelativeUrl(mElement.mDocument.mBaseUri, src);
    }
    
    @Override
    public void onUpdateUI() {          
        //Remove current view.
        if(mView!=null)
            mView.removeAllViews();
        if(mIFrameView!=null)
            mIFrameView.removeAllViews();
        mIFrameView = null;
        try
        {                
            // RequestManager is stopped for the build and started again on every path, because
            // start follows the try.
            RequestManager.stop();
            buildUiFromDoc(mUri);
        }
        catch(Exception e){
            e.printStackTrace();
            // The frame stays empty, and the next load or refresh goes ahead.
            mIsLoading=false;
        }
        RequestManager.start();
        // Replace the view in the layout
        if(mView != null && mIFrameView != null)
        {
            // Swaps the placeholder or previous frame for the new view in the layout. The new view
            // becomes mView, so the next refresh replaces it in turn.
            new Screen.ReplaceViewUIUpdater(mView,mIFrameView).onUpdateUI();
            mView = mIFrameView;
            mIsLoading=false;
        }
    }

    /**
     * The src attribute is always updated. While a load is in flight no request is made, and the
     * next RefreshPage or onNavigate reads the new src.
     */
    public void onNavigate(String src, int cacheType) {
        mElement.setAttribute("src", src);
        if(!mIsLoading)
        {
            mIsLoading = true;
            RequestManager.getPage(getSrc(), null, mElement.mDocument.mUUID, cacheType, null, this);
        }
    }

    /**
     * Marks a load as in flight, so RefreshPage and onNavigate make no request until a failure, a
     * build error or a swap clears the flag.
     */
    public void setIsLoading()
    {
        mIsLoading = true;
    }
}
