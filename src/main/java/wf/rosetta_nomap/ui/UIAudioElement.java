/*
 * Plays the audio at the element's src through a single play/pause ImageButton. preConstructUI
 * must run first, because it creates the button and resolves the URL that every later step uses.
 * togglePlay creates a MediaPlayer and prepares it asynchronously. onPrepared then starts
 * playback, onBufferingUpdate fades the button in, and onError resets the button. Every instance
 * registers in a static list so that toggleAllAudio can pause or resume them all, and dispose
 * removes it from that list. mIsLoading, mIsPlaying and mIsValidStream together decide what
 * togglePlay, pause and dispose do.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.IOException;
import java.util.ArrayList;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.utils.Localization;

/**
 * Corresponds to a Audio player button UI Element.
 * @see UIElement
 *
 */
public class UIAudioElement extends UIElement implements OnUpdateUIListener,
MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
    private ImageButton mPlaybackButton;
    /**
     * Shared by all instances; an element stays in the list from construction until its dispose.
     */
    public static ArrayList<UIAudioElement> cAudioElements = new ArrayList<UIAudioElement>(5);
    private UpdateUIHandler mUpdateUIHandler;
    private boolean mIsPlaying;
    /**
     * Replaced with getSrc() in preConstructUI before any playback can start.
     */
    private String mAudioUrl = "rtsp://192.168.1.210:554/test.sdp";
    private MediaPlayer mMediaPlayer;
    private OnNavigateListener mNav;
    /**
     * Set false when a new player is created and true once it is prepared, so false means a player
     * may still be loading.
     */
    private boolean mIsValidStream = true;
    private boolean mIsLoading = false;
    boolean mIsPaused = false;

    public UIAudioElement(Element e, UIElement parentUIElement,
            OnNavigateListener nav, UpdateUIHandler uiUpdateHandler) {
        super(e, parentUIElement);

        mNav = nav;
        mUpdateUIHandler = uiUpdateHandler;
        cAudioElements.add(this);
    }

    /**
     * For a prepared stream the player is released only while playing. For a stream that is not
     * yet prepared, any held player is released. Listeners are detached first so no callback
     * reaches a disposed element.
     */
    public void dispose() {
        if (mIsValidStream) {
            if (mIsPlaying && mMediaPlayer != null) {
                mIsPlaying = false;
                mMediaPlayer.stop();
                mMediaPlayer.setOnPreparedListener(null);
                mMediaPlayer.setOnErrorListener(null);
                mMediaPlayer.setOnBufferingUpdateListener(null);
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } else {
            if (mMediaPlayer != null) {
                mIsPlaying = false;
                mMediaPlayer.stop();
                mMediaPlayer.setOnPreparedListener(null);
                mMediaPlayer.setOnErrorListener(null);
                mMediaPlayer.setOnBufferingUpdateListener(null);
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }


        mPlaybackButton = null;
        cAudioElements.remove(this);
        super.dispose();
    }

    /**
     * Stops and releases the player rather than pausing it, so start rebuilds it through
     * togglePlay. Only a playing valid stream sets mIsPaused, so start resumes only those; a
     * stream still loading is dropped, and the button plays again on the next tap.
     */
    public void pause() {
        if (mIsValidStream) {
            if (mIsPlaying && mMediaPlayer != null) {
                mIsPlaying = false;
                mMediaPlayer.stop();
                mIsPaused = true;
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } else  {
            if (mMediaPlayer != null) {
                mIsPlaying = false;
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
                mIsLoading = false;
                // Restores full opacity, because loading faded the button to transparent.
                mPlaybackButton.setAlpha(255);
                mPlaybackButton.setImageResource(android.R.drawable.ic_media_play);
            }
        }
    }

    public void start() {
        if (mIsPaused) {
            mIsPaused = false;
            togglePlay();
        }
    }

    @Override
    public void preConstructUI(Context context, int width) {
        super.preConstructUI(context, width);
        mPlaybackButton = new ImageButton(context);
        mPlaybackButton.setImageResource(android.R.drawable.ic_media_play);
        mPlaybackButton.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        mIsPlaying = false;

        mAudioUrl = getSrc();
        mPlaybackButton.setOnClickListener(this);
    }

    /**
     * Undoes XML escaping of src and resolves it against the document's base URI.
     */
    public String getSrc() {
        String src = Utility.XmlRestore(mElement.getAttribute("src"));
        return Utility.buildRelativeUrl(mElement.mDocument.mBaseUri, src).toString();
    }

    /**
     * Autoplay triggers only when the attribute is exactly "true", and it goes through onUpdateUI
     * to togglePlay. The method returns null because the button is placed by
     * constructUIBeforeChildren.
     */
    public ViewGroup constructUI(Context context, int screenWidth) {
        if (mElement.hasAttribute("autoplay") && mElement.getAttribute("autoplay").equals("true")) {
            mUpdateUIHandler.updateUI(this);
        }
        return null;
    }

    synchronized public void onUpdateUI() {
        togglePlay();
    }

    public int constructUIBeforeChildren(ViewGroup currentContainer, ArrayList<View> siblings, Context context,
            int width, int widthLeft) {
        int buttonWidth = getWidth(mPlaybackButton, width);
        widthLeft = Screen.addViewToContainer(currentContainer, siblings, mPlaybackButton,
                buttonWidth, width, widthLeft);

        return super.constructUIBeforeChildren(currentContainer, siblings, context, width, widthLeft);
    }

    /**
     * The null check ignores a prepare that finishes after the player was released. Flipping
     * mIsPlaying takes it from false to true.
     */
    synchronized public void onPrepared(MediaPlayer mediaPlayer) {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            mPlaybackButton.setImageResource(android.R.drawable.ic_media_pause);
            mPlaybackButton.setAlpha(255);
            mIsPlaying = !mIsPlaying;
            mIsLoading = false;
            mIsValidStream = true;
        }
    }

    /**
     * Returning false reports the error as unhandled, so MediaPlayer goes on to its completion
     * callback, of which this class registers none.
     */
    synchronized public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Localization local = Localization.getInstance();

        if (mMediaPlayer != null) {
            mNav.showAlert(local.get(Localization.AUDIO_ERROR));
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mIsPlaying = false;
        mIsLoading = false;

        mPlaybackButton.setAlpha(255);
        mPlaybackButton.setImageResource(android.R.drawable.ic_media_play);
        return false;
    }

    public void onBufferingUpdate(MediaPlayer player, int percentComplete) {
        // Scales 0 to 100 percent to an alpha of 0 to 255; for example, 50 percent gives
        // (int)127.5, which is 127.
        mPlaybackButton.setAlpha((int)(percentComplete * 2.55));
    }

    /**
     * Does nothing while loading. Otherwise: if playing, stop and release the player. If a player
     * is held but not playing, start it. If there is no player, create one and prepare it
     * asynchronously.
     */
    synchronized private void togglePlay() {
        if (!mIsLoading) {
            if (mIsPlaying) {
                mPlaybackButton.setImageResource(android.R.drawable.ic_media_play);
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
                mIsPlaying = !mIsPlaying;
            } else if (mMediaPlayer != null) {
                mMediaPlayer.start();
                mPlaybackButton.setImageResource(android.R.drawable.ic_media_pause);
                mIsPlaying = !mIsPlaying;
            } else {
                // Stays false until onPrepared, which tells dispose and pause to release a player
                // that is still loading.
                mIsValidStream = false;
                try {
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(mAudioUrl);
                    mMediaPlayer.setOnPreparedListener(this);
                    mMediaPlayer.setOnErrorListener(this);
                    mMediaPlayer.setOnBufferingUpdateListener(this);
                    mIsLoading = true;

                    // The button starts invisible, and buffering updates raise its alpha as data
                    // arrives.
                    mPlaybackButton.setAlpha(0);

                    mNav.showAlert("loading...");

                    mPlaybackButton.setImageResource(android.R.drawable.ic_media_pause);
                    mMediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    Localization local = Localization.getInstance();
                    mNav.showAlert(local.get(Localization.AUDIO_ERROR));
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            }
        }
    }

    synchronized public void onClick(View v) {
        togglePlay();
    }

    /**
     * Resumes only elements paused by pause(); pausing stops and releases each player that is
     * playing or loading.
     */
    static public void toggleAllAudio(boolean flag) {
        for (int i = cAudioElements.size()-1; i >= 0; i--) {
            UIAudioElement audio = cAudioElements.get(i);
            if (flag) {
                audio.start();
            } else {
                audio.pause();
            }
        }
    }
}
