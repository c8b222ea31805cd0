/*
 * A link button that also serves as a stop control for background audio. It subscribes to
 * BackgroundAudio in its constructor and unsubscribes in dispose, and each play or stop event
 * schedules onUpdateUI, which shows either the link's normal image or a stop image taken from the
 * image node's wf_stop_src attribute. Navigating while audio plays stops the audio, with an
 * optional short vibration, instead of following the link. The stop image is fetched together with
 * the normal one, either asynchronously with the "onaudiostop" tag or synchronously, and is scaled
 * down to mMaxWidth when it is wider.
 */
package wf.rosetta_nomap.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import wf.rosetta_nomap.backwardcompatible.Bitmap16;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.hardware.BackgroundAudio;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class UIStopAudioButton extends UILinkElement implements OnBackgroundAudioListener
{
    private OnNavigateListener mNav;
    private Bitmap mStopImage;

    public UIStopAudioButton(Element e, UIElement p, OnNavigateListener nav, UpdateUIHandler updateUIHandler)
    {
        super(e, p, nav, updateUIHandler);
        Logging.d("UIStopAudioButton", "backgroundaudio subscribed me");
        mNav = nav;
        // This subscription is paired with the unSubscribe call in dispose.
        BackgroundAudio.getInstance(mNav).subscribe(this);
    }
    
    @Override
    public void onPlay()
    {
        mUpdateUIHandler.updateUI(this);
    }

    @Override
    public void onStop()
    {
        mUpdateUIHandler.updateUI(this);
    }

    @Override
    public void dispose()
    {
        mStopImage = null;
        BackgroundAudio.getInstance(mNav).unSubscribe(this);
        super.dispose(); //UILinkElement.dispose()
    }
    
    /**
     * Returns true after stopping playing audio; otherwise the link's own navigation result is
     * returned.
     */
    public boolean navigate(boolean inPulse) {
        boolean result = true;
        Logging.d("bg", "navigate");
        if (BackgroundAudio.getInstance(mNav).isPlaying()) {
            if (UI.CanVibrate && mVibrate) {
                // Vibrates for 40 milliseconds when the device can vibrate and the element asks
                // for it.
                Utils.vibrate(mContext, 40L);
            }

            BackgroundAudio.getInstance(mNav).stop();
        }
        else {
            // Passes true whatever inPulse was.
            result = super.navigate(true);
        }
        return result;
    }
    
    /**
     * While audio plays, the stop image is shown, or the broken-image resource when none was
     * loaded; otherwise the normal image is handled the same way.
     */
    public synchronized void onUpdateUI()
    {
        if (mImageButton != null)
        {
            if (BackgroundAudio.getInstance(mNav).isPlaying())
            {
                if (mStopImage == null)
                {
                    mImageButton.setImageResource(UI.BrokenImageResId);
                }
                else
                {
                    mImageButton.setImageBitmap(mStopImage);
                }
            }
            else
            {
                if (mImage == null)
                {
                    mImageButton.setImageResource(UI.BrokenImageResId);
                }
                else
                {
                    mImageButton.setImageBitmap(mImage);
                }
            }
        }
    }

    /**
     * Returns null when there is no image node or it lacks wf_stop_src; otherwise the attribute is
     * restored and resolved against the document's base URI.
     */
    public Uri getAudioStopSrc()
    {
        Uri ret = null;
        if (mImageNode != null && mImageNode.hasAttribute("wf_stop_src"))
        {
            String src = Utility
                    .XmlRestore(mImageNode.getAttribute("wf_stop_src"));
            ret = Utility.buildRelativeUrl(mElement.mDocument
                    .mBaseUri, src);
        }
        return ret;
    }

    public synchronized void getImage() {
        super.getImage();
        Uri audioSrc = getAudioStopSrc();
        // The "onaudiostop" tag lets the shared response callbacks tell this request apart from
        // the ones started by super.getImage.
        if (audioSrc != null) {
            RequestManager.getImage(audioSrc, null,
                    mElement.mDocument.mUUID, mElement.mDocument.mCacheType,
                    "onaudiostop", this);
        }
    }

    /**
     * Returns the normal image from super; the stop image is loaded only as a side effect.
     */
    protected Bitmap getSyncImage() {
        Bitmap result = super.getSyncImage();
        Uri audioSrc = getAudioStopSrc();
        if (audioSrc != null) {
            RequestThread.BitmapResource bmRes = RequestManager.getSyncImage(audioSrc);
            if (bmRes != null) {
                setAudioStopImage(bmRes.mBitmap);
            }
        }
        return result;
    }

    public void onRequestSuccess(Uri uri, Object resource, Object userObj) {
        super.onRequestSuccess(uri, resource, userObj);
        // Super's handler runs for every response first; only responses tagged "onaudiostop" set
        // the stop image.
        if (((String) userObj).equals("onaudiostop")) {
            setAudioStopImage(RequestThread.BitmapResource.getBitmap((RequestThread.BitmapResource) resource));
        }
    }

    public void onRequestFailed(Uri uri, String reason, Object userObj) {
        super.onRequestFailed(uri, reason, userObj);
        if (((String) userObj).equals("onaudiostop")) {
            setAudioStopImage(null);
        }
    }

    /**
     * The first non-null stop image is kept and later ones are ignored, while null leaves the slot
     * open for a later result. A bitmap wider than mMaxWidth is scaled with its aspect ratio kept
     * in integer math; for example, 200x80 with mMaxWidth 100 becomes 100 by 80*100/200 = 40.
     */
    private void setAudioStopImage(Bitmap bm) {
        if (mStopImage == null) {
            if (bm == null) {
                mStopImage = null;
            }
            else {

                mStopImage = bm;

                if (mMaxWidth >= bm.getWidth()) {
                    mStopImage = bm;
                }
                else {
                    int newWidth = mMaxWidth;
                    int newHeight = bm.getHeight() * newWidth
                            / bm.getWidth();
                    Bitmap newImage = Bitmap.createScaledBitmap(bm, newWidth,
                            newHeight, true);
                    Bitmap16.setDensity(newImage, 0);
                    mStopImage = newImage;
                }
            }
        }
    }

}
