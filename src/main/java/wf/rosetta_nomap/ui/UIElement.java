/*
 * Builds and manages the Android view for one parsed markup Element, keeping a tree of UIElement
 * objects that mirrors the element tree. The constructor adds each element to its parent's child
 * list and sorts it as inline, block or block container. Styles come from the element's "wf_style"
 * attribute and are parsed once, on first use. Layout runs as preConstructUI, then constructUI,
 * which gives block containers a vertical LinearLayout, then postConstructUI. Touch and focus
 * events recolour the whole subtree through highlight and unHighlight, and clicks run the matching
 * onClick script from the document. Background images are fetched through RequestManager and drawn
 * as a tiled bitmap.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import wf.rosetta.script.ElementStatement;
import wf.rosetta.script.WfScript;
import wf.rosetta.script.WfScriptStatement;
import wf.rosetta_nomap.app.NavigateObject;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.utils.Utils;

/**
 * The element is its own click, touch and focus listener, so setFocusable can attach this one
 * object to its view for all three events.
 */
public class UIElement implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener {
    public static String WF_STYLE_NUMBER_OF_LINES = "number_of_lines";
    public static String WF_STYLE_MULTI_LINE = "multi_line";

    /**
     * Any element whose tag is in this list gets mIsBlock set to false in the constructor; all
     * other tags stay block-level.
     */
    static List<String> cInlineTags = Arrays.asList("a", "abbr", "acronym", "b", "basefont", "bdo", "big", "cite", "code", "dfn", "em", "font", "tbody", "i", "img", "input", "kbd", "label", "q", "s", "samp", "select", "small", "span", "strike", "strong", "sub", "sup", "textarea", "tt", "u", "var");
    /**
     * These tags make an element a block container, as do the document's header or footer element,
     * any element with an "align" attribute, and "div".
     */
    static List<String> cBlockContainerTags = Arrays.asList("td", "th", "tr", "body");
    
    /**
     * Set by preConstructUI; setFixedHeight, getHeight and the background crop all measure against
     * it.
     */
    public int mWidth;
    /**
     * Written by constructVerticalContainer from the bgcolor attribute or the background-color
     * style; unHighlight restores it.
     */
    public int mBgColor = COLOR_TRANSPARENT;
    public int mTextColor = UI.TextColor;
    public float mFontSize = UI.TextSizeNormal;
    public Element mElement;

    /**
     * Stays null when the element has no "wf_style" attribute, so every style getter must handle
     * null.
     */
    private Hashtable<String, String> mStyles = null;
    protected boolean mStylesParsed = false;
    public boolean mIsBlock = true;
    public boolean mIsBlockContainer = false;
    public boolean mSupportReplaceContent = false;

    /**
     * These flags are written only while holding mDisposalLock; mIsDisposing is true only while
     * dispose is running.
     */
    protected boolean mIsDisposed = false;
    protected boolean mIsDisposing = false;
    protected Object mDisposalLock = new Object();

    /**
     * Holds the view's laid-out height, recorded by a root highlight, so unHighlight can put it
     * back.
     */
    private int mHeightBeforeHighLight = 0;
    protected boolean mFocusable = false;
    /**
     * onClick looks for a script only when this is true.
     */
    protected boolean mOnClickScriptSupported = false;
    
    public static final int COLOR_TRANSPARENT = 0;
    
    public ArrayList<UIElement> mChildUIElements;
    /**
     * Text views whose colour switches to UI.HighlightTextColor on highlight and back to
     * mTextColor on unHighlight.
     */
    public ArrayList<TextView> mChildTextViews;
    public UIElement mParentUIElement;
    
    /**
     * Zero unless addPaddingIfExists ran; highlight and unHighlight set them again, because
     * changing a view's background can replace its padding.
     */
    private int mPaddingLeft, mPaddingRight, mPaddingTop, mPaddingBottom;
    
    /**
     * Makes setFixedHeight take effect at most once.
     */
    private boolean mIsHeightFixed = false;

    
    /**
     * Registers itself in the parent's mChildUIElements, so the parent must be built first and
     * children end up in construction order.
     */
    public UIElement(Element el, UIElement parent) {
        mIsDisposed = false;
        mElement = el;
        mParentUIElement = parent;
        // Sizes the lists for at least 5 children; for example, 2 child nodes give a capacity of 5
        // elements and 25 text views.
        int count = el.mChildNodes.size();
        if (count < 5) {
        	count = 5;
        }
        this.mChildUIElements = new ArrayList<UIElement>(count);
        
        this.mChildTextViews = new ArrayList<TextView>(count * 5);
        if (parent != null) {
            parent.mChildUIElements.add(this);
        }

        if (cInlineTags.contains(el.mName)) {
            mIsBlock = false;
        }
        // A result of zero or less keeps the default UI.TextSizeNormal.
        float fontSize = Screen.getFontSizeFromAttribute(this);
        if(fontSize > 0) {
        	mFontSize = fontSize;
        }
        
        if (el != null && el.mDocument != null) {
            if (cBlockContainerTags.contains(el.mName) || el.equals(el.mDocument.mHeaderElement) || el.equals(el.mDocument.mFooterElement) || el.hasAttribute("align") || el.mName.equals("div")) {
                mIsBlockContainer = true;
            }
        }
        mPaddingLeft = 0;
        mPaddingRight = 0;
        mPaddingTop = 0;
        mPaddingBottom = 0;
    }

    /**
     * Returns 0 when there is no element or document.
     */
    public int getDocId() {
        return mElement != null && mElement.mDocument != null ? mElement.mDocument.mUUID : 0;
    }

    protected boolean mBackgroundEnabled = false;
    protected String mBackgroundUrl;
    protected BitmapDrawable mBackgroundDrawable;
    protected boolean mHasBackground;
    /**
     * Records a background URL only when a subclass has set mBackgroundEnabled and the element has
     * "wf_background"; getBackgroundImage fetches it later.
     */
    protected void parseAttribute() {
        if (mBackgroundEnabled && mElement.hasAttribute("wf_background")) {
            mHasBackground = true;
            mBackgroundUrl = mElement.getAttribute("wf_background");
        }
    }

    /**
     * Drops the child lists, styles, parent and view. The element does not remove itself from its
     * parent's list.
     */
    public void dispose() {
        synchronized (this.mDisposalLock) {
            this.mIsDisposing = true;
        }
        if (mChildTextViews != null) {
        	mChildTextViews.clear();
        }
        mChildTextViews = null;
        if (mChildUIElements != null) {
        	mChildUIElements.clear();
        }
        mChildUIElements = null;
        mParentUIElement = null;
        if (mStyles != null) {
        	mStyles.clear();
        	mStyles = null;
        }
        mView = null;
        synchronized (this.mDisposalLock) {
            this.mIsDisposing = false;
            this.mIsDisposed = true;
        }
    }

    public boolean hasStyle(String style) {
        if (!this.mStylesParsed) {
            this.parseStyles();
        }
        return this.mStyles == null ? false : this.mStyles.containsKey(style);
    }

    public String getStyle(String style) {
        if (!this.mStylesParsed) {
            this.parseStyles();
        }
        // Never returns null: a missing key, or no style table at all, gives "".
        return this.mStyles == null ? "" : this.mStyles.containsKey(style) ? this.mStyles.get(style) : "";
    }
    /**
     * Does nothing when the element had no "wf_style" attribute, because mStyles stays null in
     * that case.
     */
    public void setStyle(String key, String value) {
        if (!this.mStylesParsed) {
            this.parseStyles();
        }
        if (this.mStyles != null) {
            this.mStyles.put(key, value);
        }
    }

    /**
     * May return null when the element has no "wf_style" attribute.
     */
    public Hashtable<String, String> getStyles() {
        this.parseStyles();
        return this.mStyles;
    }

	/**
	 * Searches depth-first: first the node itself, then its sibling chain with all of their
	 * subtrees, then its own child. For A with sibling C and child B, the order is A, C and C's
	 * descendants, then B. The first match wins.
	 */
	public static WfScript getOnClickScript(UIElement uiEl, WfScript script) {
		if (script != null) {
            WfScript defaultScript = isOnClickScriptMatch(uiEl, script, null);
            if (defaultScript == null) {
                defaultScript = getOnClickScript(uiEl, script.getSlibing());
            }

            if (defaultScript == null) {
                defaultScript = getOnClickScript(uiEl, script.getChild());
            }

            return defaultScript;
        } else {
            return null;
        }
	}
	
	/**
	 * A non-null defaultScript is returned unchanged. Otherwise the script matches only if its
	 * statement is an ElementStatement whose function is "onClick" and whose node is this exact
	 * Element object, compared by identity.
	 */
	public static WfScript isOnClickScriptMatch(UIElement uiEl, WfScript script, WfScript defaultScript) {
		if (defaultScript == null) {
            WfScriptStatement statement = script.getStatement();
            if (statement != null && "onClick".equals(statement.getFunction()) && statement instanceof ElementStatement) {
                ElementStatement e = (ElementStatement) statement;
                if (e.getNode() == uiEl.mElement) {
                    defaultScript = script;
                }
            }
        }
		
		return defaultScript;
	}
	
	/**
	 * True when any style key starts with prefix. An empty prefix matches as soon as there is at
	 * least one key.
	 */
	public boolean hasStylePrefix(String prefix) {
		if (!this.mStylesParsed) {
            this.parseStyles();
        }
        if (this.mStyles != null) {
            Enumeration<String> keys = this.mStyles.keys();
            while (keys.hasMoreElements()) {
                if (keys.nextElement().indexOf(prefix) == 0) {
                    return true;
                }
            }
        }
        
        return false;
	}
	
	/**
	 * The flag is set before the attribute check, so a missing "wf_style" attribute is not looked
	 * up again.
	 */
	public void parseStyles() {
        if (!this.mStylesParsed) {
            this.mStylesParsed = true;
            if (this.mElement.mAttributes.containsKey("wf_style")) {
                this.mStyles = parseStyle(this.mElement.mAttributes.get("wf_style"));
            }
        }
    }

	public View getView() {
		return mView;
	}
	
	public void show() {
		if (mView != null) {
			mView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * INVISIBLE keeps the view's space in the layout, unlike the GONE used for the "hidden" style.
	 */
	public void hide() {
		if (mView != null) {
			mView.setVisibility(View.INVISIBLE);
		}
	}
	
    /**
     * Tokens are separated by single spaces, and the empty tokens that repeated spaces produce are
     * skipped. Each token goes through Utils.splitBySingleColon, and its first two parts become
     * key and value. A later duplicate key overwrites an earlier one. A null input gives an empty
     * table, not null.
     */
    public static Hashtable<String, String> parseStyle(String wfStyle) {
        Hashtable<String, String> styles = new Hashtable<String, String>(5);
        if (wfStyle != null) {
        	String[] wfStyles = wfStyle.split(" ");
            int length = wfStyles.length;
            for (int i = 0; i < length; i++) {
                if (!wfStyles[i].equals("")) {
                	String[] keyValue = Utils.splitBySingleColon(wfStyles[i]);
                    styles.put(keyValue[0], keyValue[1]);
                }
            }
        }

        return styles;
    }

    /**
     * A value ending in "%" is scaled against totalLength with integer arithmetic, so "50%" of 320
     * gives 160 and "33%" of 100 gives 33. Other values are parsed directly, with defaultLength
     * passed to Utils.tryParse as the fallback.
     */
    public static int parseLength(String attrName, int defaultLength, int totalLength) {
        int length = defaultLength;
        if (attrName.endsWith("%")) {
            length = Utils.tryParse(attrName.substring(0, attrName.length() - 1), defaultLength);
            if (length != defaultLength) {
                length = length * totalLength / 100;
            }
        } else {
            length = Utils.tryParse(attrName, defaultLength);
        }

        return length;
    }

    /**
     * Only "center" and "bottom" change the result; any other valign value keeps Gravity.TOP.
     */
    public int getVerticalAlignment() {
        int alignment = Gravity.TOP;
        if (this.hasStyle("valign")) {
            String alignmentString = this.getStyle("valign");
            if (alignmentString.equals("center")) {
                alignment = Gravity.CENTER_VERTICAL;
            } else if (alignmentString.equals("bottom")) {
                alignment = Gravity.BOTTOM;
            }
        }

        return alignment;
    }

    /**
     * Only "center" and "right" change the result; any other align value keeps Gravity.LEFT.
     */
    public int getHorizontalAlignment() {
        int alignment = Gravity.LEFT;
        if (this.hasStyle("align")) {
            String alignmentString = this.getStyle("align");
            if (alignmentString.equals("center")) {
                alignment = Gravity.CENTER_HORIZONTAL;
            } else if (alignmentString.equals("right")) {
                alignment = Gravity.RIGHT;
            }
        }

        return alignment;
    }

    /**
     * Fills the parent's width and wraps its content's height. It stores the resolved colour in
     * uiEl.mBgColor so highlighting can restore it later.
     */
    public static ViewGroup constructVerticalContainer(Context context, int width, Element el, UIElement uiEl) {
        LinearLayout mainView = new LinearLayout(context);
        mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mainView.setOrientation(LinearLayout.VERTICAL);
        if (uiEl != null) {
	        int color = getBgColor(uiEl, el);
	        uiEl.mBgColor = color;
	        mainView.setBackgroundColor(color);
        }
        
        return mainView;
    }

	/**
	 * The background-color style overrides the bgcolor attribute. "transparent", an empty value,
	 * or a value Color.parseColor rejects all leave the result at COLOR_TRANSPARENT.
	 */
	private static int getBgColor(UIElement uiEl, Element el) {
		int color = COLOR_TRANSPARENT;
        
        String bgColor = "";
        if (el.hasAttribute("bgcolor")) {
        	bgColor = el.getAttribute("bgcolor");
        }

        if (uiEl.hasStyle("background-color")) {
        	bgColor = uiEl.getStyle("background-color");
        }

        try {
	        if (!bgColor.equalsIgnoreCase("transparent") && !bgColor.equals("")) {
	        	color = Color.parseColor(bgColor);
	        }
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        }
        
		return color;
	}

	/**
	 * Looks for a key in this order: wf_id, then id, then name (iframes only), then wf_class. The
	 * element is registered only when mSupportReplaceContent is set, and a repeated key replaces
	 * the earlier element.
	 */
	public void addIdUiElement(Hashtable<String, UIElement> idUIElements) {
		String id = mElement.getAttribute("wf_id");
        if (id == null) {
            id = mElement.getAttribute("id");
        }

        if (id == null && this instanceof UIIFrameElement) {
        	id = mElement.getAttribute("name");
        }
        
        if (id == null) {
        	id = mElement.getAttribute("wf_class");
        }
        
        if (mSupportReplaceContent && idUIElements != null && id != null) {
            idUIElements.put(id, this); 
        }
	}
	
	public ViewGroup constructUI(Context context, int width, Hashtable<String, TextViewTextColor> idTextViews,
			Hashtable<String, UIElement> idUIElements) {
		addIdUiElement(idUIElements);
		return constructUI(context, width);
	}
	
    /**
     * Only block containers get a view here; other elements return null and leave mView unset. The
     * "hidden" style uses GONE, so the container takes no space.
     */
    public ViewGroup constructUI(Context context, int width) {
        if (mIsBlockContainer) {
            mView = constructVerticalContainer(context, width, mElement, this);
            if (this.hasStyle("hidden")) {
            	mView.setVisibility(View.GONE);
            }
            return mView;
        } else {
        	return null;
        }
    }

    /**
     * Searches the document's whole script tree on every click and runs only the matched script,
     * not its siblings.
     */
    public void onClick(View v) {
    	if (mOnClickScriptSupported) {
            WfScript script = UIElement.getOnClickScript(this, this.mElement.mDocument.getScript());
            if (script != null) {
                script.executeNoSlibing();
            }
        }
    }


    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            this.highlight(true);
        } else {
            this.unHighlight(true);
        }

    }

    /**
     * Returns false so the event is not consumed and the view's click handling still runs after a
     * touch.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.highlight(true);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.unHighlight(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            this.unHighlight(true);
        }

        return false;
    }

    /**
     * The root saves its measured and current heights, shows the highlight resource and puts its
     * padding back. Descendants with their own colour turn transparent so the root's highlight
     * shows through. Every text view in the subtree takes the highlight colour.
     */
    public void highlight(boolean isRoot) {
    	int measuredHeight = 0;
    	if ((isRoot) && mView != null) {
    		measuredHeight = mView.getMeasuredHeight();
    		mHeightBeforeHighLight = mView.getHeight();
    		mView.setBackgroundResource(UI.HighlightResId);
    		mView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        }
        
        if ((!isRoot) && (mBgColor != COLOR_TRANSPARENT) && mView != null) {
        	mView.setBackgroundColor(COLOR_TRANSPARENT);
        }

        ArrayList<UIElement> list = mChildUIElements;
        int length = list.size();

    	for (int i = 0; i < length; i++) {
            list.get(i).highlight(false);
        }

        ArrayList<TextView> tlist = this.mChildTextViews;
        length = tlist.size();

        for (int i = 0; i < length; i++) {
        	tlist.get(i).setTextColor(UI.HighlightTextColor);
        }
        
        // keep the root's height steady while the highlight background is shown
        if (isRoot && mView != null) {
        	ViewGroup.LayoutParams layout = mView.getLayoutParams();
        	layout.height = measuredHeight;
        	mView.setLayoutParams(layout);
        }
    }

    /**
     * The root gets its mBgColor back. Descendants restore their colour only if they have a
     * non-transparent one, which matches the descendants that highlight cleared.
     */
    public void unHighlight(boolean isRoot) {
        if (isRoot && mView != null) {
        	mView.setBackgroundColor(mBgColor);
        }
        if ((!isRoot) && (mBgColor != COLOR_TRANSPARENT) && mView != null) {
        	mView.setBackgroundColor(mBgColor);
        }
        
        ArrayList<UIElement> list = mChildUIElements;
        int length = list.size();
        for (int i = 0; i < length; i++) {
            list.get(i).unHighlight(false);
        }

        ArrayList<TextView> tlist = mChildTextViews;
        length = tlist.size();
        for (int i = 0; i < length; i++) {
        	tlist.get(i).setTextColor(mTextColor);
        }
        
        // restore the height recorded before highlighting
        if (isRoot && mView != null) {
        	ViewGroup.LayoutParams layout = mView.getLayoutParams();
        	layout.height = mHeightBeforeHighLight;
        	mView.setLayoutParams(layout);
        	mView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        }
    }

    /**
     * Also marks the element focusable, so postConstructUI fixes its height.
     */
    public void setFocusable(View v) {
        v.setFocusable(true);
        v.setClickable(true);
        v.setOnClickListener(this);
        v.setOnTouchListener(this);
        v.setOnFocusChangeListener(this);

        mFocusable = true;
    }
    
    /**
     * Detaches the listeners but leaves the view focusable and clickable, and leaves mFocusable
     * set.
     */
    public void clearListeners(View v) {
        v.setOnClickListener(null);
        v.setOnTouchListener(null);
        v.setOnFocusChangeListener(null);
    }

    /**
     * Must run before postConstructUI, because setFixedHeight measures against the mWidth set
     * here.
     */
    public void preConstructUI(Context context, int width) {
        parseAttribute();
        this.mWidth = width;
    }
    
    /**
     * A block element that is not a container starts a new line: pending row views are flushed
     * into the container and the full width becomes available again. In every other case widthLeft
     * is returned unchanged.
     */
    public int constructUIBeforeChildren(ViewGroup currentContainer, ArrayList<View> rowViews, Context context, int width, int widthLeft) {
        if (this.mIsBlock && !this.mIsBlockContainer) {
            if (rowViews.size() > 0) {
                Screen.addRowViewsToContainer(currentContainer, rowViews);
                widthLeft = width;
            }
        }
        return widthLeft;
    }

    /**
     * An empty container gets a zero-height, full-width placeholder child.
     */
    public void postConstructUI(Context context, int width) {
        if (this.mFocusable) {
            this.setFixedHeight();
        }
        if (mView != null && mView.getChildCount() == 0) {
            View tv = new View(context);
            mView.addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }
    }

    /**
     * Returns the element's own list, not a copy.
     */
    public ArrayList<Node> getChildNodes() {
        return mElement.mChildNodes;
    }

    public Object getValue() {
        return "";
    }

    public void setValue(Object value) {
        return;
    }

    /**
     * Null until constructUI builds a container, and null again after dispose.
     */
    protected ViewGroup mView;

    public void replaceContent(Node node) {    	
    }
    
    public void replaceContent(ElementStatement statement) {
    }
    
	/**
	 * Measures the view at mWidth and fixes its layout params to that width and the measured
	 * height.
	 */
	private void setFixedHeight() {
		if (!mIsHeightFixed) {
			mIsHeightFixed = true;
			if (mView != null) {
				mView.setLayoutParams(new ViewGroup.LayoutParams(mWidth, getHeight(mView, mWidth)));
			}
		}
	}

    public static int getHeight(View v, int width) {
        return getDimension(v, width)[1];
    }
    
    /**
     * Returns 0 when no view has been built.
     */
    public int getHeight() {
    	return mView != null ? getHeight(mView, mWidth) : 0;
    }
    
    public static int getWidth(View v, int width) {
        return getDimension(v, width)[0];
    }

    /**
     * The width is capped AT_MOST at width, and the height is UNSPECIFIED so the view reports its
     * natural height. Calling measure also updates the view's own measured size.
     */
    public static int[] getDimension(View v, int width) {
        int widthMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec(width,
                android.view.View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec(0,
                android.view.View.MeasureSpec.UNSPECIFIED);
        v.measure(widthMeasureSpec, heightMeasureSpec);
        return new int[]{v.getMeasuredWidth(), v.getMeasuredHeight()};
    }

    /**
     * The default type is pushed. A form element gives unchanged, and an element in a background
     * document gives background. Styles can then override this through Utils.getNavigationType.
     */
    public static int getNavigationType(UIElement uiElement) {
        int navType = OnNavigateListener.NAVIGATION_PUSHED;
        if (uiElement instanceof UIFormElement) {
            navType = OnNavigateListener.NAVIGATION_UNCHANGED;
        } else if (uiElement.mElement.mDocument.mIsBackground) {
            navType = OnNavigateListener.NAVIGATION_BACKGROUND;
        }
        
        int hasUpdateScreenNavType = Utils.getNavigationType(uiElement.getStyles(), navType);
        // a style-defined 1001 falls back to the default type plus 1000
        if (hasUpdateScreenNavType == OnNavigateListener.UPDATE_SCREEN + OnNavigateListener.NAVIGATION_PUSHED &&
        	!Utils.hasNavigationType(hasUpdateScreenNavType, OnNavigateListener.NAVIGATION_BACKGROUND)) {
        	hasUpdateScreenNavType = navType + OnNavigateListener.UPDATE_SCREEN;
        }
        
        return hasUpdateScreenNavType;
    }

    /**
     * Uses only the node's "wf_style"; no form or background-document check is made here.
     */
    public static int getNavigationType(Node node) {
        int navType = OnNavigateListener.NAVIGATION_PUSHED;
        if (node.hasAttribute("wf_style")) {
            Hashtable<String, String> wfStyles = parseStyle(node.getAttribute("wf_style"));
            navType = Utils.getNavigationType(wfStyles, navType);
        }
        
        return navType;
    }
    
    protected int parseBgColor() {
    	return parseBgColor(mElement.getAttribute("bgcolor"), COLOR_TRANSPARENT);
    }
    
    /**
     * A null, empty, "transparent" or unparseable colour returns defaultColor.
     */
    protected int parseBgColor(String color, int defaultColor) {
    	int bgColor = defaultColor;
        try {
        	if (color != null && !color.equalsIgnoreCase("transparent") && !color.equals("")) {
        		bgColor = Color.parseColor(color);
            }
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        }
        
        return bgColor;
    }
    
    /**
     * Only the presence of the "padding" key matters; its value is ignored and Screen's fixed
     * paddings are used. They are stored so highlight and unHighlight can apply them again.
     */
    public void addPaddingIfExists(View v) {
    	if(hasStyle("padding")) {
    		mPaddingLeft = Screen.cPaddingLeft;
    		mPaddingRight = Screen.cPaddingRight;
    		mPaddingTop = Screen.cPaddingTop;
    		mPaddingBottom = Screen.cPaddingBottom;
    		v.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
    	}
    }
    
    /**
     * Setting both the line count and the maximum makes the view exactly numOfLines tall;
     * overflowing text is cut with an ellipsis in the middle.
     */
    public static void setExactLines(TextView tv, int numOfLines) {
    	tv.setSingleLine(false);
    	tv.setLines(numOfLines);
    	tv.setMaxLines(numOfLines);
    	tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    }
    
    public String getScriptValue(String selectedValue) {
    	return "";
    }
    
    /**
     * When the bitmap is larger than the element in either dimension and both of the element's
     * sizes are positive, it is cropped from the top-left corner to the smaller size on each axis.
     * For a 320x100 element and a 500x80 bitmap, the result is 320x80. The crop replaces
     * bmRes.mBitmap. Returns false when there is no bitmap.
     */
    public static boolean setBackgroundDrawable(UIElement uiEl, RequestThread.BitmapResource bmRes) {
        boolean succeeded = false;

        if (bmRes != null && bmRes.mBitmap != null) {
			int height = uiEl.getHeight();
			int width = uiEl.mWidth;
			if ((bmRes.mBitmap.getHeight() > height || 
				bmRes.mBitmap.getWidth() > uiEl.mWidth) && 
				height > 0 && uiEl.mWidth > 0) {
				width = Math.min(width, bmRes.mBitmap.getWidth());
				height = Math.min(height, bmRes.mBitmap.getHeight());
				bmRes.mBitmap = Bitmap.createBitmap(bmRes.mBitmap, 0, 0, width, height);
			}
            uiEl.mBackgroundDrawable = new BitmapDrawable(bmRes.mBitmap);
            uiEl.mBackgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            succeeded = true;
        }

        return succeeded;
    }

    /**
     * Synchronized on the class, so requests from all elements are serialized. It fetches only
     * while the element has no drawable yet. A background document's request carries the
     * background navigation type.
     */
    protected synchronized static void getBackgroundImage(OnResponseListener listener) {
        if (listener instanceof UIElement) {
        	UIElement uiEl = (UIElement) listener;
            if (uiEl.mBackgroundDrawable == null) {
                final NavigateObject navObj = new NavigateObject(OnNavigateListener.NAVIGATION_PUSHED, uiEl.mElement.mDocument.mCacheType, uiEl.mElement.mDocument.mUUID, null, null);
                if (uiEl.mElement.mDocument.mIsBackground) {
                    navObj.mNavType = OnNavigateListener.NAVIGATION_BACKGROUND;
                }
				final Uri src = Utils.getSrcUri(uiEl.mElement, uiEl.mBackgroundUrl);
                RequestManager.getImage(src, null, uiEl.mElement.mDocument.mUUID, uiEl.mElement.mDocument.mCacheType, navObj, listener);
            }
        }
    }
    
    /**
     * Does nothing until setBackgroundDrawable has produced a drawable and a view exists.
     */
    protected void setViewBackground() {
        if (this.mBackgroundDrawable != null && mView != null) {
            mView.setBackgroundDrawable(this.mBackgroundDrawable);
        }
    }
    
}
