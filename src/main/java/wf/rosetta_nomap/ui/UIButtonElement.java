/*
 * Turns an anchor or a submit or file input into either an Android Button or a
 * PostLoadImageButton, chosen in preConstructUI by whether findImageChild found an element child.
 * constructUIBeforeChildren then sizes the view and places it in the current row. Image buttons
 * can carry three bitmaps: normal, on focus and on selected. These are fetched synchronously
 * through getSyncImage when a size is needed, or asynchronously through getImage, whose responses
 * return to onRequestSuccess or onRequestFailed tagged with a type string. Buttons sharing a
 * wf_link_group are kept in the static cGroupElements table, so that touch and focus highlight the
 * whole group, and unHighlight restores the backgrounds and bitmaps.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta_nomap.backwardcompatible.Bitmap16;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.utils.Localization;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

/**
 * Represents an anchor or a submit button, shown either as a text button or, when the element
 * has an element child, as an image button.
 */
public class UIButtonElement extends UIElement implements OnUpdateUIListener, OnResponseListener {
	public static final int TEXT_BUTTON = 0;
	public static final int IMAGE_BUTTON = 1;
	public static final int UNKNOWN_BUTTON = 255;
	protected int mButtonType = UNKNOWN_BUTTON;
	
	protected Button mButton = null;    // May not be used
	public PostLoadImageButton mImageButton = null; // May not be used
	public boolean mHasProgress = false;
	protected Element mImageNode = null;
	/**
	 * Padding used on all four sides of whichever view is built. It starts at sPadding, drops to 0
	 * with the no_border style, and becomes sImageButtonPadding for image buttons.
	 */
	protected int mPadding = sPadding;
	protected int mContainerWidth = 0;
	public static int sPadding = 5;
	public static int sImageButtonPadding = 0;
	public Context mContext;
	/**
	 * The width that the normal, focus and selected bitmaps are scaled to fit. preConstructUI sets
	 * it to the image width clamped to the container width, so it must be set before any of the
	 * set*Image methods scale.
	 */
	protected int mMaxWidth;
	/**
	 * Cached bitmaps. Each setter keeps the first non-null bitmap it stores and ignores later
	 * ones, and dispose clears all three.
	 */
	protected Bitmap mImage;
	protected Bitmap mOnFocusImage;
	protected Bitmap mOnSelectedImage;
	public boolean mIsSelected = false;
	public boolean mVibrate;
	/**
	 * Link group that onTouch and onFocusChange iterate to highlight every member together; null
	 * means the button acts alone.
	 */
	public ArrayList<UIButtonElement> mGroupElements = null;
	private String mButtonText = "";
	protected boolean mDisabled;
	protected String mGroup = null;
	protected boolean mIsToolbarButton;
	public boolean mIsTitleBarButton = false;
	/**
	 * Colour filter reapplied to the background each time preConstructUI or unHighlight sets the
	 * background up, so it only takes effect once one of those runs after setBgColorFilter.
	 */
	protected ColorMatrixColorFilter mBgColorFilter;
	
	public MenuItem mMenuItem;
	/**
	 * Shared by every button: maps a wf_link_group name to its members. addGroupElement and
	 * removeGroupElement synchronize on the table itself, and a group entry is dropped once its
	 * last member leaves.
	 */
	public static Hashtable<String, ArrayList<UIButtonElement>> cGroupElements = new Hashtable<String, ArrayList<UIButtonElement>>(100);
	
	protected UpdateUIHandler mUpdateUIHandler;

	public UIButtonElement(Element element, UIElement parentUIElement, UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement);
		// Runs in the constructor so isImageButton already has its answer before preConstructUI
		// chooses which view to build.
		findImageChild();
		mUpdateUIHandler = updateUIHandler;
		mOnClickScriptSupported = true;
	}

	/**
	 * Key-value : Link group name - ArrayList of UIButtonElement.
	 * @param uiEl button to add to its link group
	 * @return the link group Array list - wf_link_group, or null if the button has no group.
	 */
	public static ArrayList<UIButtonElement> addGroupElement(UIButtonElement uiEl) {
		String group = uiEl.getGroup();
		// Link group
		ArrayList<UIButtonElement> groupLinks = null;
		// Buttons without wf_link_group are not registered, so the caller gets null and the button
		// highlights alone.
		if (group == null) {return groupLinks;}
		
		synchronized (cGroupElements) {
			groupLinks = cGroupElements.get(group);
			// The first member of a group creates its list. The list returned is the live shared
			// one, so it also holds this button.
			if (groupLinks == null) {
				groupLinks = new ArrayList<UIButtonElement>();
				cGroupElements.put(group, groupLinks);
			}
			groupLinks.add(uiEl);
		}
		return groupLinks;
	}
	
	/**
	 * @return the link group name - wf_link_group, or null if there is none.
	 */
	public String getGroup() {
		// mGroup caches the lookup: null means not looked up yet, and "" means the element has no
		// wf_link_group, so the attribute is checked only once.
		if (mGroup != null) {
			return mGroup.equals("") ? null : mGroup;
		}
		
		if (!mElement.hasAttribute("wf_link_group")) {
			mGroup = "";
			return null;
		} else {
			mGroup = mElement.getAttribute("wf_link_group");
			return mGroup;
		}
	}

	 
	/**
	 * Removes the button from its link group and drops the group entry when it becomes empty. It
	 * returns null in every case, which dispose uses to clear mGroupElements.
	 */
	public static ArrayList<UIButtonElement> removeGroupElement(UIButtonElement uiEl) {
		String group = uiEl.getGroup();
		if (group == null) {return null;}
		
		synchronized (cGroupElements) {
			ArrayList<UIButtonElement> groupLinks = cGroupElements.get(group);
			if (groupLinks != null) {
				groupLinks.remove(uiEl);
				if (groupLinks.size() == 0) {
					cGroupElements.remove(group);
				}
			}
		}
		return null;
	}		

	/**
	 * Sets <code>mImageNode</code> to the last element child of this button's element, which is
	 * then used to create a clickable image.
	 */
	public void findImageChild() {
		ArrayList<Node> nodes = mElement.mChildNodes;
		if (nodes != null && nodes.size() > 0) {
			// Every element child overwrites mImageNode, so the last one wins. Text nodes are
			// skipped, so a button with only text stays a text button.
			for (int i = 0, len = nodes.size(); i < len; i++) {
			   Node n = nodes.get(i);
			   if (n instanceof Element) {
				   mImageNode = (Element)n;
			   }
			}
		}
	 }

	public boolean isImageButton() {
		return mImageNode != null;
	}
	
	@Override
	public void preConstructUI(Context context, int width) {
		super.preConstructUI(context, width);
		mContext = context;
		mContainerWidth = width;
		// Toolbar buttons only join the document's toolbar list and get no view here. Other
		// buttons need the button style or must be a submit or file input; otherwise no view is
		// built and getView returns null.
		mIsToolbarButton = hasStylePrefix("toolbar");
		
		mDisabled = mElement.hasAttribute("disabled");
		mVibrate = hasStyle("vibrate");
		if (hasStyle("no_border")) {mPadding = 0;}
		
		String id;
		
		if (mIsToolbarButton) {
			mElement.mDocument.mToolbarButtons.add(this);
		} else if (hasStyle("button") || isSubmitButton(mElement)) {
			id = Element.getId(mElement);	
			// The null check on mImageButton, like the one on mButton below, stops a repeated
			// preConstructUI call from building a second view.
			if (mImageNode != null && mImageButton == null) {
				mPadding = sImageButtonPadding;
				
				String imgId = Element.getId(mImageNode);
			    if (imgId != null) {
			    	// Registering under the image's id as well lets a lookup by either id reach
			    	// this button.
			    	mElement.mDocument.mScreen.mIDUIElements.put(imgId, this);
				}
			    
			    mImageButton = new PostLoadImageButton(context, this);
			    boolean disabled = mElement.hasAttribute("disabled");
			    mImageButton.setEnabled(!disabled);
			    mImageButton.setFocusable(!disabled);
				
				// mMaxWidth is set to the container width before the size lookups, because
				// getImageWidth and getImageHeight may fetch and scale the bitmap through
				// setImage, which reads mMaxWidth. The image then keeps its aspect ratio: a
				// 400x300 image in a 200 wide container gives imgHeight 300*200/400 = 150 and
				// mMaxWidth = imgWidth = 200, while a 100 wide image keeps its size.
				mMaxWidth = width;
				int imgWidth = getImageWidth();
				int imgHeight = getImageHeight();
				if (imgWidth <= width) {
					mMaxWidth = imgWidth;
				} else {
					imgHeight = (int) ((double)imgHeight * width / imgWidth);
					mMaxWidth = imgWidth = width;
				}
				
				//Set button background color IF bgcolor attribute other than transparent
				mImageButton.setBackgroundColor(getBgColor());
								
				int btnHeight = imgHeight + mPadding * 2;
				// Title bar buttons take the title bar's fixed height instead of the image height
				// plus padding.
				if (mIsTitleBarButton) {
					btnHeight = UITitleBarElement.getButtonHeight();
				}
				mImageButton.setMaxHeight(imgHeight);
				mImageButton.setLayoutParams(new LinearLayout.LayoutParams(mPadding * 2 + imgWidth, btnHeight));
				mImageButton.setOnFocusChangeListener(this);
			    mImageButton.setOnTouchListener(this);
				mImageButton.setPadding(mPadding, mPadding, mPadding, mPadding);
				mImageButton.setMaxWidth(imgWidth);
				mImageButton.setOnClickListener(this);			
				
				if (mBgColorFilter != null) {
					mImageButton.getBackground().setColorFilter(mBgColorFilter);
				}
			} else if (mButton == null) {			
			    mButton = new Button(context);
			    // The label comes from mButtonText, which stays empty unless setButtonText ran
			    // before this point.
			    String text = getButtonText();
			    mButton.setText(text);

			    boolean disabled = mElement.hasAttribute("disabled");
			    mButton.setEnabled(!disabled);
			    // A disabled button gets the disabled background and cannot take focus, so it
			    // never reaches highlight through focus.
			    if (disabled) mButton.setBackgroundResource(UI.ButtonDisabledResId);
			    else mButton.setBackgroundResource(UI.ButtonNormalResId);
			    mButton.setFocusable(!disabled);
			    mButton.setOnClickListener(this);
			    mButton.setOnFocusChangeListener(this);
			    mButton.setOnTouchListener(this);
				mButton.setPadding(mPadding, mPadding, mPadding, mPadding);
				if (hasStyle(UIElement.WF_STYLE_NUMBER_OF_LINES)) {
					// A wf number-of-lines style fixes the line count; a value that does not parse
					// is ignored.
					Integer nLines = Utils.tryParse(getStyle(UIElement.WF_STYLE_NUMBER_OF_LINES));
					if (nLines != null)
						UIElement.setExactLines(mButton, nLines);
				}
				
				Utils.setTextSize(mButton, mFontSize);
				mButton.setTextColor(UI.ButtonDefaultTextColor);
				
				if (hasStyle("underline")) {
					setUnderlineText(text);
				}
				
				// Text with line breaks or inside a table cell may wrap; otherwise keep a single line.
				if (text.indexOf("\n") >= 0 || (mParentUIElement != null && mParentUIElement instanceof UITableCellElement)) {
					mButton.setSingleLine(false);
					Logging.d("Link", "hasEnter");
				} else {
					mButton.setSingleLine();
				}
				
				if (hasStyle("text_color")) {
					parseTextColor();
				}
				
				// A text colour other than transparent or the default UI.TextColor counts as set
				// explicitly and overrides the button default.
				if (mTextColor != android.R.color.transparent && mTextColor != UI.TextColor) mButton.setTextColor(mTextColor);
				
				// With a bgcolor, the text colour is derived only when none was set explicitly, by
				// inverting each RGB channel: #336699 gives text #CC9966. A transparent or empty
				// bgcolor falls back to UI.TextColor. A malformed colour makes Color.parseColor
				// throw IllegalArgumentException, which is logged and leaves the default
				// background in place.
				if (mElement.hasAttribute("bgcolor")) {
					try {
						String bgcolor = mElement.getAttribute("bgcolor");
						
						if (!bgcolor.equalsIgnoreCase("transparent") && !bgcolor.equals("")) {
							int c = Color.parseColor(mElement.getAttribute("bgcolor"));
											
							mButton.setBackgroundColor(c);
							
							if (mTextColor == android.R.color.transparent || mTextColor == UI.TextColor) {
								mTextColor = Color.argb(0xff, 0xff - Color.red(c), 0xff - Color.green(c), 0xff - Color.blue(c));
								mButton.setTextColor(mTextColor);
							}
						} else {
							mButton.setBackgroundColor(android.R.color.transparent);

							if (mTextColor == android.R.color.transparent || mTextColor == UI.TextColor) {
								mTextColor = UI.TextColor ;
								mButton.setTextColor(mTextColor);
							}
						}
						
					} catch (IllegalArgumentException ex) {
						ex.printStackTrace();
					}
				}
				
				if (mBgColorFilter != null) {
					mButton.getBackground().setColorFilter(mBgColorFilter);
				}
			}
			// A button is registered under its own id only when the document has a screen; toolbar
			// buttons skip this step.
			if (id != null && mElement.mDocument.mScreen != null) {
			    mElement.mDocument.mScreen.mIDUIElements.put(id, this);
			}
		}			
	}
	
	private void parseTextColor() {
		String tColor = getStyle("text_color");
		
		// "normal" resets to the default colour. Any other value goes to Utils.tryParseColor with
		// the current colour passed as the fallback.
		if (tColor.equalsIgnoreCase("normal")){
			mTextColor = UI.TextColor;
		} else {
			mTextColor = Utils.tryParseColor(tColor, mTextColor);
		}
	}

	/**
	 * Sets the button text to be underlined.
	 * @param text Text to show in the button.
	 */
	protected void setUnderlineText(String text) {
		Spannable spannableText = new SpannableString(text);
		// The span covers the whole text, and SPAN_EXCLUSIVE_EXCLUSIVE keeps it from growing when
		// text is added at either end.
		spannableText.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mButton.setText(spannableText, TextView.BufferType.SPANNABLE);
	}
	
	@Override
	public int constructUIBeforeChildren(ViewGroup currentContainer, ArrayList<View> rowViews, Context context,
			int width, int widthLeft) {
		if (mIsToolbarButton) {
			// Toolbar buttons add no view here; only the base class runs.
			return super.constructUIBeforeChildren(currentContainer, rowViews, context, width, widthLeft);

		} else {
			if (mButton != null) {
				mButton.setPadding(mPadding, mPadding, mPadding, mPadding);
				// Measures with the padding taken off the available width, then adds it back for
				// the outer width. The width is raised to at least the height: a label measuring
				// 20 wide and 40 high with padding 5 gives 30, raised to 40.
				int[] dimension = getDimension(mButton, width - mPadding * 2);
				int buttonWidth = dimension[0] + mPadding * 2;  
				if (buttonWidth < dimension[1]) buttonWidth = dimension[1];  
				
				String widthAttribute = null;
				if (mElement.hasAttribute("width"))     widthAttribute = mElement.getAttribute("width");
				// wf_width is read after width, so it wins when both are present. A numeric value
				// replaces the measured width through Utils.tryParse, which gets the measured
				// width as its fallback; fill_parent takes the whole container width.
				if (mElement.hasAttribute("wf_width"))  widthAttribute = mElement.getAttribute("wf_width");
	
				buttonWidth = Utils.tryParse(widthAttribute, buttonWidth);
				if("fill_parent".equals(widthAttribute))
					buttonWidth = width;
	
				int buttonHeight = dimension[1]; 
				if (mElement.hasAttribute("wf_height") && mElement.getAttribute("wf_height").equals("fill_parent"))	buttonHeight = LinearLayout.LayoutParams.FILL_PARENT;
				
				mButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
				// addViewToContainer places the view in the current row and returns the width
				// left, which is then passed to the base class.
				widthLeft = Screen.addViewToContainer(currentContainer, rowViews, mButton, buttonWidth, width, widthLeft);
			} else {
				if (mImageButton != null){
					// The image button's width is the image width plus padding, and only
					// fill_parent in width or wf_width changes it; numeric width attributes are
					// not read here. The height excludes the padding.
					int buttonWidth = getImageWidth() + mPadding * 2;
					mImageButton.setPadding(mPadding, mPadding, mPadding, mPadding);
					int buttonHeight = getImageHeight(); 
					if ((mElement.hasAttribute("width") && mElement.getAttribute("width").equals("fill_parent")) || 
						(mElement.hasAttribute("wf_width") && mElement.getAttribute("wf_width").equals("fill_parent"))) buttonWidth = width;

					if (mElement.hasAttribute("wf_height") && mElement.getAttribute("wf_height").equals("fill_parent")) buttonHeight = LinearLayout.LayoutParams.FILL_PARENT; 
						
					mImageButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
					widthLeft = Screen.addViewToContainer(currentContainer, rowViews, mImageButton, buttonWidth, width, widthLeft);
				}
			}
			return super.constructUIBeforeChildren(currentContainer, rowViews, context, width, widthLeft);
		}
	}
	
	/**
	 * @param s text string of button
	 */
	protected void setButtonText(String s)
	{
		mButtonText = s;
	}
	
	/**
	 * @return text string of button
	 */
	protected String getButtonText() {
		return mButtonText;
	}
	
	/**
	 * Sets the background color of the text button.
	 * @param color
	 */
	public void setBgColor(int color) {
		// Only the text button is recoloured; image buttons keep their background.
		if (mButton != null) {
			mButton.setBackgroundColor(color);
		}
	}

	@Override
	public int getHeight() {
		// Reports the tallest of the base element and whichever button views exist.
		int height = super.getHeight();
		if (mButton != null) {
			height = Math.max(height, mButton.getHeight());
		}
		if (mImageButton != null) {
			height = Math.max(height, mImageButton.getHeight());
		}
		return height;
	}
	
	public void setSelected(boolean selected) {
		// Acts only when the state changes. getSyncImage runs first so the normal and selected
		// bitmaps are loaded. While selected, the button is disabled and unfocusable; on deselect
		// it is re-enabled unless the element carries disabled.
		if (mImageButton != null && mIsSelected != selected) {
			getSyncImage();
			if (selected) {
				if (mOnSelectedImage != null) mImageButton.setImageBitmap(mOnSelectedImage);
			} else {
				if (mImage != null) mImageButton.setImageBitmap(mImage);
			}
			mIsSelected = selected;
			if (selected) {
				mImageButton.setEnabled(false);
				mImageButton.setFocusable(false);
			} else {
				if (mDisabled) {
					mImageButton.setEnabled(false);
					mImageButton.setFocusable(false);
				} else {
					mImageButton.setEnabled(true);
					mImageButton.setFocusable(true);
				}
			}
		}
	}
	
	@Override
	public View getView() {
		// Prefers the text button; null when neither view was built, for example for toolbar
		// buttons.
		return (mButton != null) ? mButton : ((mImageButton != null) ? mImageButton : null);
	}

	private void setVisibility(boolean isVisible)
	{
		// INVISIBLE rather than GONE, so the hidden button keeps its space in the row; a menu item
		// for this button is shown or hidden too.
		int visibility = View.INVISIBLE;
		if (isVisible)
		   visibility = View.VISIBLE;
		if (mButton != null)
			mButton.setVisibility(visibility);
		if (mImageButton != null)
			mImageButton.setVisibility(visibility);
		if (mMenuItem != null) {
			mMenuItem.setVisible(isVisible);
		}
		
		if (isVisible)
			super.show();
		else
			super.hide();
	}
	
	@Override
	public void hide() {
		setVisibility(false);
	}
	
	@Override
	public void show()
	{
		setVisibility(true);
	}

	protected Bitmap getSyncImage() {
		Bitmap bitmap = null;
		// Returns the cached normal bitmap if there is one. Otherwise it fetches the image via
		// RequestManager.getSyncImage, scales and caches it through setImage, and only then
		// fetches the focus and selected variants. The result is null when src is missing or
		// nothing comes back.
		if (mImageNode.hasAttribute("src")) {
			if (mImage != null) {
				bitmap = mImage;
			} else {
				RequestThread.BitmapResource bmRes = RequestManager.getSyncImage(getSrc());
				if (bmRes != null) {
					// The resource's bitmap is replaced by the scaled one that setImage keeps.
					bmRes.mBitmap = setImage(bmRes.mBitmap);
					
					//on focus
					Uri onFocusUrl = getOnFocusSrc();
					if (onFocusUrl != null) {
						RequestThread.BitmapResource focusRes = RequestManager.getSyncImage(onFocusUrl);
						setOnFocusImage(focusRes != null ? focusRes.mBitmap : null);
					}
					
					//on selected
					Uri onSelectedUrl = getOnSelectedSrc();
					if (onSelectedUrl != null) {
						RequestThread.BitmapResource selectedRes = RequestManager.getSyncImage(onSelectedUrl);
						setOnSelectedImage(selectedRes != null ? selectedRes.mBitmap : null);
					}
					
					bitmap = bmRes.mBitmap;
				}
			}
		}
		return bitmap;
	}
	
	public Uri getSrc() {
		Uri uri = null;
		// Resolves the image child's src, after XmlRestore, against the document base URI; null
		// without an image child or src.
		if ((mImageNode != null) && (mImageNode.hasAttribute("src"))) {
			String src = Utility.XmlRestore(mImageNode.getAttribute("src"));
			uri = Utility.buildRelativeUrl(mElement.mDocument.mBaseUri, src);
		}
		return uri;
	}

	protected synchronized Bitmap setImage(Bitmap bm) {
		// The first stored bitmap wins: later calls return it unchanged without notifying. A null
		// bitmap clears mImage and still notifies the handler.
		if (mImage != null) return mImage;
		
		if (bm == null) {
			mImage = null;
		} else {
			mImage = bm;  
			// The Rect carries the bounds in left and top and the bitmap size in right and bottom;
			// the scaled size is read back from right and bottom. Title bar buttons get 3 pixels
			// less on each bound.
			Rect r = new Rect();
			r.left = mMaxWidth;
			r.top = getImageHeight();
			if(mIsTitleBarButton) {
				r.left -= 3;
				r.top -= 3;
			}
			r.right = bm.getWidth();
			r.bottom = bm.getHeight();
			Utils.resizeAspectRatio(r, false);
			try {
				bm = Bitmap.createScaledBitmap(bm, r.right, r.bottom, true);
				Bitmap16.setDensity(bm, 0);
				mImage = bm;
			}catch(OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		// The handler is told to refresh this element after every change to mImage, including a
		// failed load.
		if (mUpdateUIHandler != null) {
			mUpdateUIHandler.updateUI(this);
		}
		return mImage;
	}
	
	public Uri getSrcByType(String type) {
		Uri uri = null;
		if ((mImageNode != null)) {
			// For example, type "focus" reads wf_on_focus_src.
			String attribute = "wf_on_" + type + "_src";
			if (mImageNode.hasAttribute(attribute)) {
				String src = Utility.XmlRestore(mImageNode.getAttribute(attribute));
				uri = Utility.buildRelativeUrl(mElement.mDocument.mBaseUri, src);
			}
		}
		return uri;
	}

	public Uri getOnFocusSrc() {
		return getSrcByType("focus");
	}
	
	public Uri getOnSelectedSrc() {
		return getSrcByType("selected");
	}	
	
	public int getImageHeight() {
	    // Uses the height attribute if it parses. Otherwise it falls back to the fetched bitmap's
	    // height, or 50 when no bitmap loads; a bad number is only logged.
	    if (mImageNode.hasAttribute("height")) {
	        try {
			    return Integer.parseInt(mImageNode.getAttribute("height"));
			} catch (NumberFormatException e) {
				Log.i("Number", "Conversion Exception");
			}
		}

		Bitmap bm = getSyncImage();
		return bm == null ? 50 : bm.getHeight();
	}

	@Override
	public synchronized void onUpdateUI() {
		if (mImageButton != null) {
			// mIsSelected is cleared before setSelected(true) because setSelected does nothing
			// when the state is unchanged; this redraws the selected bitmap.
			if (mIsSelected) {
				mIsSelected = false;
				setSelected(true);
			} else if (mImage == null) {
				// A null mImage means the load failed or returned nothing, so the broken-image
				// resource is shown.
				mImageButton.setImageResource(UI.BrokenImageResId);
			} else {
				mImageButton.setImageBitmap(mImage);
				mImageButton.setPadding(mPadding, mPadding, mPadding, mPadding);
			}
		}
	}
	
	protected synchronized void setOnFocusImage(Bitmap bm) {
		// First bitmap wins. Wider bitmaps are scaled to mMaxWidth with the ratio kept: 400x100
		// with mMaxWidth 200 becomes 200x50. The multiplication happens before the integer
		// division so precision is not lost.
		if (mOnFocusImage != null) return;
		
		if (bm == null) {
			mOnFocusImage = null;
		} else {
			mOnFocusImage = bm;  
			if (mMaxWidth >= bm.getWidth()) {
				mOnFocusImage = bm;
			} else {
				int width = mMaxWidth;
				int height = bm.getHeight() * width / bm.getWidth();
				bm = Bitmap.createScaledBitmap(bm, width, height, true);
				Bitmap16.setDensity(bm, 0);
				mOnFocusImage = bm;
			}
		}
	}
	
	protected synchronized void setOnSelectedImage(Bitmap bm) {
		// Same first-wins and scaling rule as setOnFocusImage, applied to the selected bitmap.
		if (mOnSelectedImage != null) return;
		
		if (bm == null) {
			mOnSelectedImage = null;
		} else {
			mOnSelectedImage = bm;  
			if (mMaxWidth >= bm.getWidth()) {
				mOnSelectedImage = bm;
			} else {
				int width = mMaxWidth;
				int height = bm.getHeight() * width / bm.getWidth();
				bm = Bitmap.createScaledBitmap(bm, width, height, true);
				Bitmap16.setDensity(bm, 0);
				mOnSelectedImage = bm;
			}
		}
	}
	
	public void setProgressVisibility(int visibility) {
		if (mButton != null) {
			if (visibility == View.VISIBLE) {
				Localization localization = Localization.getInstance();
				// While progress is shown, the label becomes the localized updating text and the
				// size wraps it. The layout params set here are not undone when progress hides.
				mButton.setText(localization.get(Localization.UPDATING));
				mButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				   // Restores the element's text, not mButtonText.
				   String text = mElement.getText();
				   mButton.setText(text);
			}
		}
	}
	
	@Override
	public void dispose() {
		// Leaves the progress list and the link group first, while getGroup can still read the
		// element. removeGroupElement returns null, so mGroupElements is cleared. Listeners are
		// detached before the views are dropped.
		if (this.mHasProgress) Screen.cProgressText.remove(this);
		mGroupElements = removeGroupElement(this);
		mImage = mOnFocusImage= mOnSelectedImage = null;
		
		if ( mImageButton != null) {
			mImageButton.setOnClickListener(null);
			mImageButton.setOnFocusChangeListener(null);
			mImageButton.setOnTouchListener(null);
			
			mImageButton.dispose();
			mImageButton = null;
		}
		else if ( mButton != null ) {
			mButton.setOnClickListener(null);
			mButton.setOnFocusChangeListener(null);
			mButton.setOnTouchListener(null);
		}
		mButton = null; 
		mImageNode = null;
		mOnFocusImage = null;
		mUpdateUIHandler = null;
		mContext = null;
		mImageNode = null;
		super.dispose();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {		
		// Down highlights and up or cancel unhighlights either this button alone or every member
		// of its link group. The base class then handles the event and supplies the return value.
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			if (mGroupElements == null) {
				highlight(true);
			} else {
				ArrayList<UIButtonElement> groupLink = mGroupElements;
				for (int i = groupLink.size() - 1; i >= 0; i--) {
					UIButtonElement el = groupLink.get(i);
					el.highlight(true);
				}
			}	
			break;
		}
		
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			if (mGroupElements == null) {
				unHighlight(true);
			} else {
				ArrayList<UIButtonElement> groupLink = mGroupElements;
				for (int i = groupLink.size() - 1; i >= 0; i--) {
					UIButtonElement el = groupLink.get(i);
					el.unHighlight(true);
				}
			}
			break;
		}
		}		
		return super.onTouch(v, event);
	}

	@Override
	public void highlight(boolean isRoot) {
		// Text buttons with a bgcolor switch to the general highlight resource, others to the
		// button highlight. Padding is set again because a new background resource can bring its
		// own padding.
		if (mButton != null) {
			if (mElement.hasAttribute("bgcolor")) {
				mButton.setBackgroundResource(UI.HighlightResId);                                        	  
			} else {
				mButton.setBackgroundResource(UI.ButtonHighlightResId);                                        	  
			} 
			mButton.setPadding(mPadding, mPadding, mPadding, mPadding);
		} else if (mImageButton != null) {
			if (mOnFocusImage != null) mImageButton.setImageBitmap(mOnFocusImage);
			if (mIsToolbarButton) {
				mImageButton.setBackgroundResource(UI.ButtonHighlightResId);
			}
			mImageButton.setPadding(mPadding, mPadding, mPadding, mPadding);
		}
		super.highlight(false);
	}
	
	private int getBgColor() {
		// Returns 0, which is fully transparent in Android ARGB, when bgcolor is missing, empty,
		// transparent or unparsable.
		int c = 0;
		if (mElement.hasAttribute("bgcolor")) {
			try {
				String bgcolor = mElement.getAttribute("bgcolor");
				
				if (!bgcolor.equalsIgnoreCase("transparent") && !bgcolor.equals("")) {
					c = Color.parseColor(mElement.getAttribute("bgcolor"));
				} else {
					c = 0;
				}
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}
		}
		return c;
	}

	@Override
	public void unHighlight(boolean isRoot) {
		int c = getBgColor();

		if (mButton != null) {
			if (mElement.hasAttribute("bgcolor")) {
				mButton.setBackgroundColor(c);
			} else {
				mButton.setBackgroundResource(UI.ButtonNormalResId);
			}
			
			if (mBgColorFilter != null) {
				mButton.getBackground().setColorFilter(mBgColorFilter);
			}
			mButton.setPadding(mPadding, mPadding, mPadding, mPadding);
			
		} else if (mImageButton != null) {
			// Image buttons show the selected bitmap while selected and the normal bitmap when a
			// focus bitmap was swapped in; otherwise only the background colour is reset. Toolbar
			// buttons then get the normal resource back.
			if (mIsSelected) {
				mImageButton.setImageBitmap(mOnSelectedImage);
				
			} else if (mOnFocusImage != null) { 
				mImageButton.setImageBitmap(mImage);
				
			} else {
				mImageButton.setBackgroundColor(c);
			}
			if (mIsToolbarButton) {
				mImageButton.setBackgroundResource(UI.ButtonNormalResId);
			}
			if (mBgColorFilter != null) {
				mImageButton.getBackground().setColorFilter(mBgColorFilter);
			}
			mImageButton.setPadding(mPadding, mPadding, mPadding, mPadding);
		}

		super.unHighlight(false);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Same group handling as onTouch: gaining focus highlights and losing it unhighlights, for
		// this button or its whole link group.
		if (hasFocus) {
			if (mGroupElements == null) {
				highlight(true);
			} else {			
				ArrayList<UIButtonElement> groupLink = mGroupElements;
				for (int i = groupLink.size() - 1; i >= 0; i--) {
					UIButtonElement el = groupLink.get(i);
					el.highlight(true);
				}
			}
			
		} else {
			if (mGroupElements == null) {
				unHighlight(true);
			} else {
				ArrayList<UIButtonElement> groupLink = mGroupElements;
				for (int i = groupLink.size() - 1; i >= 0; i--) {
					UIButtonElement el = groupLink.get(i);
					el.unHighlight(true);
				}
			}
		}
	}

	public Bitmap getIcon() {
		Bitmap icon = null;
		
		// Uses the first img descendant, fetched through RequestManager.getSyncImage without
		// scaling or caching; null when there is none or nothing loads.
		if (mElement != null) {
			ArrayList<Node> imgs = mElement.getElementsByTagName("img");
			if (imgs.size() != 0) {
				Element img = (Element)imgs.get(0);
				
				String src = Utility.XmlRestore(img.getAttribute("src"));
				Uri url = Utility.buildRelativeUrl(mElement.mDocument.mBaseUri, src);
				
				RequestThread.BitmapResource rs = RequestManager.getSyncImage(url);
				if (rs != null) icon = rs.mBitmap;
			}
		}
		
		return icon;
	}
	
	public int getImageWidth() {
		// Uses the width attribute when it parses to a positive number. Otherwise it falls back to
		// the fetched bitmap's width, or 50 when no bitmap loads.
		int width = Utils.tryParse(mImageNode.getAttribute("width"), -1);
		
		if (width <= 0) {
			Bitmap bm = getSyncImage();
			width = bm == null ? 50 : bm.getWidth();
		}
		
		return width;
	}

	public synchronized void getImage() {

		// Sends up to three asynchronous requests. Each request's user object ("normal", "onfocus"
		// or "onselected") comes back in the response and picks the setter in setImageByType.
		if (mImage == null) {
			RequestManager.getImage(getSrc(), null, mElement.mDocument.mUUID, mElement.mDocument.mCacheType, "normal", this);
			
			//on focus
			Uri onFocusUrl = getOnFocusSrc();
			if (onFocusUrl != null) {
				RequestManager.getImage(onFocusUrl, null, mElement.mDocument.mUUID, mElement.mDocument.mCacheType, "onfocus", this);
			}
			
			//on selected
			Uri onSelectedUrl = getOnSelectedSrc();
			if (onSelectedUrl != null) {
				RequestManager.getImage(onSelectedUrl, null, mElement.mDocument.mUUID, mElement.mDocument.mCacheType, "onselected", this);
			}
		}
	}
	
	/**
	 * This method is for selecting the image type to process according to the state.
	 * @param bm Bitmap downloaded from URL.
	 * @param type Image type according to the state.
	 */
	private void setImageByType(Bitmap bm, String type) {
		// Any other type string is ignored.
		if (type.equals("normal")) {
			setImage(bm);
		
		} else if (type.equals("onfocus")) {
			setOnFocusImage(bm);
			
		} else if (type.equals("onselected")) {
			setOnSelectedImage(bm);
			
		}
	}

	@Override
	public void onRequestFailed(Uri uri, String reason, Object userObj) {
		// Passes a null bitmap, so setImage clears mImage and notifies the handler, while the
		// focus and selected setters just leave their slot empty.
		Uri src = getSrc();
		String imgType = (String)userObj;
		if (src != null) {
			setImageByType(null, imgType);
		}
	}

	@Override
	public void onRequestSuccess(Uri uri, Object obj, Object userObj) {
		Uri src = getSrc();
		RequestThread.BitmapResource bmSrc = (RequestThread.BitmapResource)obj;
		Bitmap bm = null;
		
		// A response without a resource stores null, the same as a failure.
		if (bmSrc != null) {
			bm = bmSrc.mBitmap;
		}
		
		String imgType = (String)userObj;
		
		if (src != null) {
			setImageByType(bm, imgType);
		}
	}
	public static boolean isSubmitButton(Element el) {
		// Both submit and file inputs count, so either becomes a button even without the button
		// style.
		return (("input".equals(el.mName) && "submit".equals(el.getAttribute("type"))) ||
		        ("input".equals(el.mName) && "file".equals(el.getAttribute("type"))));
	}

	public void setOnClickListener(UIElement uiEl){
		// Replaces this element as the click listener on whichever view exists.
		if(mButton != null) mButton.setOnClickListener(uiEl);
		if(mImageButton != null) mImageButton.setOnClickListener(uiEl);
	}
	
	public void setBgColorFilter(ColorMatrixColorFilter c) {
		mBgColorFilter = c;
	}
	
	/**
	 * Replaces this element's content without removing the element.
	 * @param n Node whose content replaces this element's content.
	 */
	@Override
	public void replaceContent(Node n) {
		super.replaceContent(n);
	}
}
