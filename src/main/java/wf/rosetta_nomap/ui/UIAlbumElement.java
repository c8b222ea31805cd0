/*
 * Shows an album as a horizontal Gallery of the element's img descendants. constructUI only places
 * an empty FrameLayout sized to the album height and asks the update handler for a callback.
 * onUpdateUI then builds the Gallery once, with an ImageAdapter, and adds it to that layout. The
 * adapter builds one PostLoadImageView per position on demand and caches it in a list that runs
 * parallel to the img nodes. Each getView starts a CacheThread that prebuilds up to five
 * neighbours on each side and releases images ten or more positions away. mImgViewsLock guards
 * single list slots, while the adapter's own monitor keeps a CacheThread run and dispose from
 * overlapping.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;

import java.util.ArrayList;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.utils.Logging;

/**
 * Corresponds to an Album UI Element. Uses a Gallery view as a base.
 * @see UIElement
 *
 */
public class UIAlbumElement extends UIElement implements OnUpdateUIListener {
    private ImageAdapter mImageAdapter;
    private Gallery mGallery;
    private Context mContext;
    private int mWidth;
    private UpdateUIHandler mUpdateUIHandler;

    public UIAlbumElement(Element e, UIElement uiParentElement,
            UpdateUIHandler uiUpdateHandler) {
        super(e, uiParentElement);
        mUpdateUIHandler = uiUpdateHandler;
    }

    /**
     * A "height" attribute wins; if it does not parse as an integer, 200 is used. With no
     * attribute, the controller's maximum height is used only when the handler is a
     * RosettaController. Otherwise the height stays -1, the value of LayoutParams.MATCH_PARENT.
     */
    private int getAlbumHeight()  {
        int height = -1;
        if (mElement.hasAttribute("height")) {
            try {
                height = Integer.parseInt(mElement.getAttribute("height"));
            } catch (NumberFormatException ex){
                ex.printStackTrace();
                height = 200;
            }
        } else {
            if (mUpdateUIHandler instanceof RosettaController) {
                RosettaController controller = (RosettaController)mUpdateUIHandler;
                height = controller.getMaxHeight();
            }
        }
        Logging.d("Album", "Height: " + Integer.toString(height));
        return height;
    }

    @Override
    public ViewGroup constructUI(Context context, int screenWidth) {
        mContext = context;
        mWidth = screenWidth;
        int height = getAlbumHeight();
        FrameLayout mainView = new FrameLayout(context);
        mainView.setLayoutParams(
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        height));

        // onUpdateUI adds the gallery to mView, so mView is assigned before the update is
        // requested.
        mView = mainView;
        if (mUpdateUIHandler != null) {
            mUpdateUIHandler.updateUI(this);
        }
        return mainView;
    }

    synchronized public void onUpdateUI() {
        // The null check builds the gallery only once; later update callbacks leave it unchanged.
        if (mGallery == null) {
            int height = getAlbumHeight();
            Gallery gallery = new CustomGallery(mContext);
            gallery.setLayoutParams(new Gallery.LayoutParams(mWidth, height));
            gallery.setSpacing(0);


            ArrayList<Node> imgs = mElement.getElementsByTagName("img");

            mImageAdapter = new ImageAdapter(mContext, this, imgs, mWidth, height);
            gallery.setAdapter(mImageAdapter);

            mGallery = gallery;

            // The scan runs from last to first and each match overwrites defaultIndex, so the
            // lowest matching index wins. For example, if images 1 and 3 both have "selected" in
            // wf_style, index 1 is chosen. With no match, the gallery opens at 0.
            int defaultIndex = 0;
            int i = imgs.size()-1;
            for (; i >= 0; i--) {
                Node imgElement = imgs.get(i);
                if (imgElement.hasAttribute("wf_style") && imgElement.getAttribute("wf_style").indexOf("selected") >= 0) {
                    defaultIndex = i;
                }
            }
            gallery.setSelection(defaultIndex);

            mView.addView(gallery);
        }
    }

    /**
     * Returns null instead of the img children, which are shown through the adapter.
     */
    public ArrayList<Node> getChildNodes() {
        return null;
    }

    /**
     * Releases the adapter's nodes, views and thread before dropping the references and handing
     * off to the base dispose.
     */
    public void dispose() {
        if (mImageAdapter != null) {
            mImageAdapter.dispose();
        }
        mUpdateUIHandler = null;
        mImageAdapter = null;
        mGallery = null;

        Logging.d("mem", "album disposing");
        super.dispose();
    }

    public class CustomGallery extends Gallery {

        public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public CustomGallery(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomGallery(Context context) {
            super(context);
        }

        /**
         * Returning false skips Gallery's fling scrolling, so a fast swipe does not run through
         * several images at once.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

    }

    /**
     * Adapter whose slot i in mImgViews holds the built view for mImgElements[i], or null while
     * that view is not yet built.
     */
    public class ImageAdapter extends BaseAdapter {
        int mWidth;
        int mHeight;
        ArrayList<Node> mImgElements;
        ArrayList<PostLoadImageView> mImgViews;
        UIAlbumElement mUIParentElement;
        CacheThread mCacheThread;
        Object mImgViewsLock = new Object();

        public ImageAdapter(Context c, UIAlbumElement uiParentElement,
                ArrayList<Node> imgElements, int width, int height) {
            // Writes the enclosing album's context field, which buildImageView later uses to
            // create views.
            UIAlbumElement.this.mContext = c;

            this.mImgElements = imgElements;
            this.mUIParentElement =  uiParentElement;
            this.mWidth = width;
            this.mHeight = height;

            // Pre-filling with nulls makes mImgViews the same length as the node list, so get and
            // set by position never go out of range.
            mImgViews = new ArrayList<PostLoadImageView>(imgElements.size());

            int i = imgElements.size()-1;
            for (; i >= 0; i --) {
                mImgViews.add(null);
            }
        }

        public int getCount() {
            return mImgElements.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Synchronized with the cache threads' runs, so none is building views while the lists
         * are cleared and dropped.
         */
        public synchronized void dispose() {
            Logging.d("mem", "adpater disposed");
            int len = mImgElements.size();
            for (int i = 0; i < len; i++) {
                Node e = mImgElements.get(i);
                if (e != null) {
                    e.release();
                }
            }

            // The length comes from mImgElements, which matches mImgViews because the constructor
            // sized the two lists equally.
            len = mImgElements.size();
            for (int i = 0; i < len; i++) {
                PostLoadImageView v = mImgViews.get(i);
                if (v != null) {
                    v.release();
                }
            }

            mImgViews.clear();
            mImgElements.clear();
            if (mCacheThread != null) {
                mCacheThread.interrupt();
                mCacheThread.dispose();
            }

            mCacheThread = null;
            mImgViews = null;
            mImgElements = null;
            mUIParentElement = null;
            mImgViewsLock = null;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            PostLoadImageView imgView = null;

            // After dispose mImgViews is null, so getView returns null and starts no thread.
            if (mImgViews != null && mImgViews.size() != 0) {
                synchronized (mImgViewsLock) {
                    imgView = mImgViews.get(position);
                    if (imgView == null) {
                        imgView = buildImageView(position);
                    }
                }
                // A new thread starts on every getView call, and only the most recent one is kept
                // for dispose to interrupt.
                mCacheThread = new CacheThread(this, position, mImgViewsLock);
                mCacheThread.start();
            }

            return imgView;
        }

        /**
         * Releases the images of views ten or more positions away on either side. For example,
         * with position 12 and 30 items, it releases 22 to 29 and then 2 down to 0. The lock is
         * taken per slot, so getView can interleave with the sweep.
         */
        public void clearFarImageView(int position) {
            int i = position + 10;
            int len = mImgElements.size();
            for (; i < len;) {
                synchronized(mImgViewsLock) {
                    PostLoadImageView imgView = mImgViews.get(i);
                    if (imgView != null) {
                        imgView.mUIElement.releaseImage();
                    }

                    i++;
                }
            }

            i = position - 10;
            // The i < len bound keeps the loop out of range when position - 10 is still past the
            // end of the list.
            for (; i >= 0 && i < len; ) {
                synchronized(mImgViewsLock) {
                    PostLoadImageView imgView = mImgViews.get(i);
                    if (imgView != null) {
                        imgView.mUIElement.releaseImage();
                    }

                    i--;
                }
            }

        }

        /**
         * Callers hold mImgViewsLock. A cached view still gets getImage again because
         * clearFarImageView may have released its image. A new view gets a UIImageElement for the
         * node, with the album as its parent, and is linked both ways, sized to the album and
         * stored in its slot.
         */
        public PostLoadImageView buildImageView(int position) {
            PostLoadImageView imgView = mImgViews.get(position);
            if (imgView != null) {
                imgView.mUIElement.getImage();
                return imgView;
            }

            UIImageElement uiImageElement =
                new UIImageElement((Element)mImgElements.get(position), mUIParentElement, mUIParentElement.mUpdateUIHandler) ;

            imgView = new PostLoadImageView(mContext, uiImageElement);
            uiImageElement.mImageView = imgView;
            imgView.setMaxWidth(mWidth);
            imgView.setMaxHeight(mHeight);
            imgView.setLayoutParams(new Gallery.LayoutParams(mWidth, mHeight));
            uiImageElement.getImage();

            mImgViews.set(position, imgView);

            return imgView;
        }

        public class CacheThread extends Thread {
            Object mLock;
            int mPosition;
            ImageAdapter mAdapter;

            public CacheThread(ImageAdapter adapter, int position, Object imgLock) {
                this.mAdapter = adapter;
                this.mPosition = position;
                this.mLock = imgLock;
            }

            /**
             * For example, position 7 with 10 items builds 8 and 9 forward, then 6 down to 2
             * backward. That is up to five on each side, because the backward loop breaks at
             * position - 6.
             */
            public void run() {
                // Runs holding the adapter, as its dispose does, so a thread that starts after
                // dispose finds the lists gone and does nothing.
                synchronized (ImageAdapter.this) {
                    if (mImgViews == null) {
                        return;
                    }
                    int position = mPosition;

                    mAdapter.clearFarImageView(position);

                    int len = mImgElements.size();
                    int i = position + 1;
                    for (;i < len && i < position + 6; ) {
                        synchronized (mLock) {
                            mAdapter.buildImageView(i);
                            i++;
                        }
                    }

                    i = position - 1;
                    for (;i >= 0 && i < len ; ) {
                        if (i <= position - 6) {
                            break;
                        }

                        synchronized (mLock) {
                            mAdapter.buildImageView(i);
                            i--;
                        }
                    }
                }
            }

            /**
             * Drops the thread's references to the lock and the adapter once dispose has
             * interrupted it.
             */
            void dispose() {
                mLock = null;
                mAdapter = null;
            }
        }
    }
}
