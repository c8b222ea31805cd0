/*
 * Shows the ad that SmartAdManager reports as current, inside a block-level focusable element.
 * When the ad's order starts with "AD_ADL", construction adds a placeholder ImageView and
 * schedules onUpdateUI, which replaces it with an AdlantisView. Any other ad gets an ImageView
 * whose bitmap is requested from the element's src through RequestManager; the response callbacks
 * pass the result to setImage, which stores it and schedules onUpdateUI to show it or a
 * broken-image icon. Clicks on non-Adlantis ads navigate through a temporary UILinkElement built
 * on the same element. When there is no current ad, no child view is added.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.Adlantis.Android.AdlantisView;

import wf.rosetta_nomap.app.NavigateObject;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.http.SmartAdManager;
import wf.rosetta_nomap.http.SmartAdObject;
import wf.rosetta_nomap.utils.Logging;

public class UISmartAdElement extends UIElement implements OnUpdateUIListener, OnResponseListener
{

    private OnNavigateListener mNav;
    private SmartAdObject mAdObj;
    private Context mContext;
    private UpdateUIHandler mUpdateUIHandler;
    private ImageView mImageView;
    private Bitmap mImage;

    public UISmartAdElement(Element e,
            UIElement p,
            OnNavigateListener nav,
            UpdateUIHandler updateUIHandler)
    {
        super(e, p);
        mNav = nav;
        mIsBlock = true;
        mIsBlockContainer = true;
        mUpdateUIHandler = updateUIHandler;
        mFocusable = true;
    }

    @Override
    public ViewGroup constructUI(Context c,
            int width,
            Hashtable<String, TextViewTextColor> idTextViews,
            Hashtable<String, UIElement> idUIElements)
    {
        super.constructUI(c, width, idTextViews, idUIElements);
        mContext = c;

        // The current ad is read once here; onUpdateUI and onClick use this snapshot.
        mAdObj = SmartAdManager.getInstance(null).getCurrentAd();

        if (mAdObj != null)
        {
            // The order prefix picks the path; both add a placeholder ImageView at full width and
            // 50 pixels high.
            if (mAdObj.order != null
                    && mAdObj.order.startsWith("AD_ADL"))
            {
                mImageView = new ImageView(c);

                mView.addView(mImageView, ViewGroup.LayoutParams.FILL_PARENT, 50);

                // No image is fetched on this path; the scheduled onUpdateUI swaps in the Adlantis
                // view.
                mUpdateUIHandler.updateUI(this);
            }
            else
            {
                mImageView = new ImageView(c);

                mView.addView(mImageView, ViewGroup.LayoutParams.FILL_PARENT, 50);

                // The image is requested only when the element has a src attribute; otherwise the
                // ImageView stays empty.
                if (mElement.getAttribute("src") != null)
                {
                    getImage();
                }
            }
        }

        setFocusable(mView);
        return mView;

    }

    /**
     * Only scheduled once constructUI has found an ad: either directly, or through setImage, which
     * needs mImageView, and mImageView is created only when an ad exists. So mAdObj is set here.
     */
    public void onUpdateUI()
    {

        if (mAdObj.order != null
                && mAdObj.order.startsWith("AD_ADL"))
        {

            // Clears the placeholder ImageView and any other children before adding the Adlantis
            // view.
            mView.removeAllViews();
            AdlantisView adView = new AdlantisView(mContext);
            adView.setPublisherID("YOUR_ADLANTIS_PUBLISHER_ID");
            mView.addView(adView, ViewGroup.LayoutParams.FILL_PARENT, 50);
            Logging.d("UISmartAdElement", "addView");
        }
        else if (mImageView != null)
        {

            // A null bitmap, stored after a failed request, shows the broken-image resource.
            if (mImage == null)
            {
                mImageView
                        .setImageResource(UI.BrokenImageResId);
            }
            else
            {
                mImageView.setImageBitmap(mImage);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        super.onClick(view);

        // With no current ad at construction, the click follows the element's own href.
        if (mAdObj != null && mAdObj.order != null
                && mAdObj.order.startsWith("AD_ADL"))
        {
            Logging.d("CLICK EVENT", "click taken by Adlantis");
        }
        else
        {
            Logging.d("CLICK EVENT", "click taken by AD_HOU ad.");

            // The link element has no parent and exists only for this navigation, and it is
            // disposed right after.
            UILinkElement uiElement = new UILinkElement(mElement, null, mNav, mUpdateUIHandler);
            uiElement.navigate(false);
            uiElement.dispose();
        }
    }

    public ArrayList<Node> getChildNodes()
    {
        return null;
    }

    /**
     * The src attribute passes through Utility.XmlRestore and is then resolved against the
     * document's base URI.
     */
    public Uri getSrc()
    {
        String src = Utility.XmlRestore(mElement.getAttribute("src"));
        return Utility
                .buildRelativeUrl(mElement.mDocument
                        .mBaseUri,
                        src);
    }

    /*
     * Requests the image. Once it is retrieved, setImage() will be invoked.
     */
    public synchronized void getImage()
    {
        // Requests only when no usable bitmap is held, so a recycled bitmap is fetched again. The
        // request is marked as background navigation when the document is a background one.
        if (mImage == null || mImage.isRecycled())
        {
            NavigateObject nav = new NavigateObject(1, mElement.mDocument.mCacheType, mElement.mDocument.mUUID, null, null);
            if (mElement.mDocument.mIsBackground)
            {
                nav.mNavType = OnNavigateListener.NAVIGATION_BACKGROUND;
            }

            Logging.d("UISmartAdElement", "try to getImage " + getSrc().toString());

            RequestManager.getImage(getSrc(), null, mElement.mDocument.mUUID,
                    mElement.mDocument.mCacheType,
                    nav,
                    this);
        }
    }

    /**
     * Both callbacks pass their result to setImage; a failure stores null.
     */
    public void onRequestSuccess(Uri uri, Object resource, Object userObj)
    {
        setImage(RequestThread.BitmapResource.getBitmap((RequestThread.BitmapResource) resource));
    }

    public void onRequestFailed(Uri uri, String reason, Object userObj)
    {
        setImage(null);
    }

    /*
     * Stores the retrieved image and schedules a UI update. If it is null,
     * UI.BrokenImageResId will be shown.
     */
    private synchronized Bitmap setImage(Bitmap bm)
    {
        if (mImage != null && !mImage.isRecycled())
        {
            // previous image exist.
            return mImage;
        }
        else if (mImageView != null)
        {
            if (bm == null)
                mImage = null;
            else
            {
                mImage = bm;
            }

            if (mUpdateUIHandler != null)
            {
                mUpdateUIHandler.updateUI(this);
            }
            return mImage;
        }
        else
            return null; // usually we shouldn't come here. Just to be safe.
    }
}
