/*
 * Builds a horizontally scrolling strip from the element's first child element and can scroll it
 * to a set position. constructUI finds that child, sizes a HorizontalScrollView from the incoming
 * width and the height attribute, and builds the page inside it at a width taken from the width
 * attribute. It then passes this element to the update handler. When the wf_center attribute is
 * present, onUpdateUI applies its "x,y" pair. x scrolls the strip and y scrolls the screen's body
 * view. The first such run starts a thread that requests one more update 500 ms later, so the
 * scroll is applied a second time.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.utils.Utils;

public class UIHorizontalScrollElement extends UIElement implements OnUpdateUIListener {
    /**
     * Counts onUpdateUI runs made while wf_center is set; only the run that sees 0 starts the
     * delayed repeat.
     */
    private int mCount = 0;
    protected String mWfCenter;
    public ArrayList<ViewGroup> mDotContainers;
    protected UpdateUIHandler mUpdateUIHandler;
    public Context mContext;
    public OnNavigateListener mNavigator;
    public Hashtable<String, UIElement> mUIElements;
    public OnIntentListener mIntentor;
    public int[] mUIElementCounter;
    public ArrayList<UIElement> mDisposeElements;
    public Hashtable<String, TextViewTextColor> mIDTextViews;
    public Hashtable<String, UIElement> mIDUIElements;
    private HorizontalScrollView mHSV;

    public UIHorizontalScrollElement(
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
        mSupportReplaceContent = true;
        // onUpdateUI does nothing while this is null.
        mWfCenter = mElement.getAttribute("wf_center");
    }

    /**
     * Drops the shared tables and listeners before the base dispose; mUpdateUIHandler, mContext
     * and mHSV are kept.
     */
    public void dispose() {
        mNavigator = null;
        mUIElements = null;
        mIntentor = null;
        mDisposeElements = null;
        mIDTextViews = null;
        mIDUIElements = null;
        super.dispose();
    }

    /**
     * Returns the first child with node type 1, cast to Element. It returns null when the child
     * list is null or no child has that type.
     */
    protected Element getFirstDivTagFromChild()
    {
        ArrayList<Node> divTags = mElement.mChildNodes;
        if (divTags == null) {
            return null;
        }

        int numPages = divTags.size();
        for (int i = 0; i < numPages; ++i) {
            Node divTag = divTags.get(i);
            if (divTags.get(i).mNodeType == 1) {
                return (Element) divTag;
            }
        }
        return null;
    }

    private HorizontalScrollView constructHsv(Context context, int width, int height) {
        HorizontalScrollView hsv = new HorizontalScrollView(context);
        hsv.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return hsv;
    }

    /**
     * Defaults to twice the incoming width. With width 300: no attribute gives 600, "50%" gives
     * 150, an unparsable percentage such as "x%" keeps 600, "400" gives 400, and any other
     * unparsable value keeps 600.
     */
    private int getWidthFromAttribute(int width) {
        int newWidth = 2 * width;
        if (mElement.hasAttribute("width"))
        {
            String widthStr = mElement.getAttribute("width");
            if (widthStr.indexOf('%') >= 0)
            {
                int percentage = Utils.tryParse(widthStr.replace("%", ""), -1);
                if (percentage != -1) {
                    newWidth = (int)(((double)percentage) / 100.0 * width);
                }
            }
            else
            {
                newWidth  = Utils.tryParse(widthStr, newWidth);
            }
        }
        return newWidth;
    }

    public ViewGroup constructUI(Context context, int width) {
        // Fetch the first element among the child nodes
        Element divTag = getFirstDivTagFromChild();
        // With no element child, no view is built and the caller gets null.
        if (divTag == null) {
            return null;
        }

        mContext = context;
        // A missing or unparsable height falls back to WRAP_CONTENT.
        int height = Utils.tryParse(mElement.getAttribute("height"), ViewGroup.LayoutParams.WRAP_CONTENT);
        mHSV = constructHsv(mContext, width, height);
        mHSV.setHorizontalScrollBarEnabled(!hasStyle("hide_scrollbar"));

        // Build the page with the width taken from the attribute
        int newWidth = getWidthFromAttribute(width);
        // The page may be wider than the scroll view; the extra width is what scrolls
        // horizontally.
        ViewGroup page = UIElement.constructVerticalContainer(context, newWidth, mElement, null);
        ViewGroup currentContainer = Screen.constructUIByElement(
                page, divTag,  null,  null, context, newWidth, new int[] { newWidth }, Screen.TEXT_NORMAL,
                mFontSize, mTextColor, mNavigator, mUpdateUIHandler, mUIElements, mIntentor, mUIElementCounter,
                mDisposeElements, mIDTextViews, mIDUIElements);

        mHSV.addView(currentContainer);
        super.postConstructUI(context,width);               

        // Passes this element, an OnUpdateUIListener, to the handler so that any wf_center scroll
        // is applied after the view exists.
        if (mUpdateUIHandler != null)
        {
            mUpdateUIHandler.updateUI(this);
        }
        return mHSV;
    }

    @Override
    public ArrayList<Node> getChildNodes() {
        return null;
    }

    @Override
    public void onUpdateUI() {
        if (mWfCenter != null)
        {
            if (mCount < 1) {
                // The delayed thread calls updateUI from a background thread. mCount is already 1
                // by then, so the second run scrolls again without starting another thread.
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mUpdateUIHandler.updateUI(UIHorizontalScrollElement.this);
                    }
                }.start();
            }
            // For "120,40" the strip scrolls to x 120 and the body view to y 40. A value without
            // exactly one comma is ignored, but it still counts as a run.
            String[] parts = mWfCenter.split(",");
            if (parts.length == 2) {
                int x = Utils.tryParse(parts[0], -1);
                int y = Utils.tryParse(parts[1], -1);
                mHSV.scrollTo(x, 0);
                mElement.mDocument.mScreen.mBodyView.scrollTo(0, y);
            }
            ++mCount;
        }
    }
}
