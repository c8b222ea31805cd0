package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.utils.Utils;

/**
 * Title bar laid out as three horizontal blocks; LEFT, CENTER and RIGHT are both the align values
 * and the indexes into mBlocks, so POSITIONS must stay in that order.
 */
public class UITitleBarElement extends UIElement 
{
	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;
	public static final int[] POSITIONS = {LEFT, CENTER, RIGHT};
	
	private static final int BLANK_WIDTH = 4;
	private static final float TITLE_FONT_SIZE = 22;
	private static final int DEFAULT_TITLE_TEXT_COLOR = Color.WHITE;
	
	public static final int TITLE_BAR_HEIGHT = 48;//in dip
	private static final int BUTTON_HEIGHT = 46; //in dip
	private View[] mDummyViews = null;
	private LinearLayout mContainer = null;
	private LinearLayout[] mBlocks = null;// Set sub-blocks contains elements, we treat titlebar in 3 parts
	private Drawable mTitleBarBgImage = null;
	private LinearLayout mBlankLayout = null;
	private int mWidth = 0;
	private int mTitleWidth = 0;
	
	private String mTitle = null;
	private TextView mTitleTextView = null;

	private OnNavigateListener mNav = null;
	private UpdateUIHandler mUpdateUIHandler = null;
	
	private int mTitleAlign = LEFT;
	private ArrayList<UIElement> mButtons = null;
	private ColorMatrixColorFilter mBgColorFilter = null;


	private int mBgColor = Color.TRANSPARENT;
	private float mTitleTextSize = TITLE_FONT_SIZE;
	private UIImageElement mTitleImageUiElement = null;
	
	public UITitleBarElement(Element node, UIElement parentUIElement, OnNavigateListener nav, 
			UpdateUIHandler updateUIHandler)
	{
		super(node, parentUIElement);
		mNav = nav;
		mUpdateUIHandler = updateUIHandler;
		mButtons = new ArrayList<UIElement>();
	}
	
	public void preConstructUI(Context context, int width)
	{
		mWidth = width;
	}
	
	/**
	 * Order matters: the colour filter must exist before the background and buttons use it, the
	 * blocks before anything is added to them, and the widths only after the title has measured
	 * itself.
	 */
	public ViewGroup constructUI(Context context, int width)
	{
		setBgColor();
		initializeLayout(context, width);
		initializeBgImage(context);
		constructButtons(context, width);
		setLayoutsDesign();
	
		//Add all dummy view for block without controls
		int l = mBlocks.length;
		// Dummies go in after setLayoutsDesign so its empty-block check sees only real controls; a
		// 0x0 view keeps an empty block in the row.
		for (int i = 0; i < l; i++)
		{
			if (mBlocks[i].getChildCount() == 0) 
				mBlocks[i].addView(mDummyViews[i]);
		}
			
		mContainer.addView(mBlocks[LEFT]);
		mContainer.addView(mBlocks[CENTER]);
		mContainer.addView(mBlocks[RIGHT]);
		return mContainer;
	}
	
	/**
	 * Enumerate through children to determine what kind of object need to be added
	 * @param context
	 */
	private void constructButtons(Context context, int width)
	{
		// Buttons are handled in the loop and the title afterwards, because the title width
		// depends on whether any button was found. Only the last "title" child is kept.
		ArrayList<Node> nodes = mElement.mChildNodes;
		Node titleNode = null;
		Node imageNode = null;
		boolean hasButtons = false; //Marks this to determine which block title bar need place. 
		for (int i = 0; i < nodes.size(); i++)
		{
			Node currentNode = nodes.get(i);
			if (currentNode.mName == null) { continue;}
			if (currentNode.mName.equals("title")) {titleNode = currentNode;}
			else if (currentNode.mName.equals("a"))
			{
				addLinkButton(context, width, currentNode); 
				hasButtons = true;
			}//...end if a button
			else if (currentNode.mName.equals("input")) 
			{
				addSubmitButton(context, width, currentNode); 
				hasButtons = true;
			}//..end if is an input submit button
		}
		if (titleNode != null) 
		{
			imageNode = titleNode.getFirstElementByTagName("img");
			// Uses the width stored by preConstructUI, not the width argument. With buttons the
			// title gets half the bar, e.g. 480 -> 240.
			mTitleWidth = mWidth;
			if (hasButtons) { mTitleWidth = mWidth/2;}
			if (imageNode != null) //The title is an image
			{ 
				setTitleImage(context, (Element)imageNode);
			} 
			else {setTitleText(context, titleNode);}//..end if titleBar Title
		}
	}
	
	private void setTitleImage(Context context, Element imageNode)
	{
		// Built once; later calls keep the first image.
		if (mTitleImageUiElement == null)
		{
			mTitleImageUiElement = new UIImageElement(imageNode, this, mNav, mUpdateUIHandler);		
			mTitleImageUiElement.mImgMaxWidth = mTitleWidth;
			// Height cap is the bar height scaled by Screen.cRatio, e.g. 48 * 1.5 = 72 px.
			mTitleImageUiElement.mImgMaxHeight = (int) (TITLE_BAR_HEIGHT*Screen.cRatio);
			mTitleImageUiElement.preConstructUI(context, mTitleWidth);
	
			mTitleImageUiElement.mImageView = new PostLoadImageView(context, 
					mTitleImageUiElement);
			mTitleImageUiElement.getImage();
			mTitleImageUiElement.mImageView.setMinimumWidth(mTitleImageUiElement.mImgMaxWidth);
			mTitleImageUiElement.mImageView.setMinimumHeight(mTitleImageUiElement.mImgMaxHeight);
			mBlocks[CENTER].addView(mTitleImageUiElement.mImageView);
		}
	}
	
	/**
	 * Set in-line style for the title bar and it's children
	 * @param context
	 */
	private void setLayoutsDesign()
	{
		//if there is both no left or right buttons, center the title bar
		if (mBlocks[LEFT].getChildCount() == 0 && mBlocks[RIGHT].getChildCount() == 0) 
			mTitleWidth = mWidth;
		//Set width for each layout block
		
		mBlocks[CENTER].setLayoutParams(new ViewGroup.LayoutParams(mTitleWidth, ViewGroup.LayoutParams.FILL_PARENT));
		// Side blocks share what the title leaves, e.g. (480 - 208) / 2 = 136 each; an odd
		// remainder loses one pixel to integer division.
		mBlocks[LEFT].setLayoutParams(new ViewGroup.LayoutParams((mWidth - mTitleWidth)/2, ViewGroup.LayoutParams.FILL_PARENT));
		mBlocks[RIGHT].setLayoutParams(new ViewGroup.LayoutParams((mWidth - mTitleWidth)/2, ViewGroup.LayoutParams.FILL_PARENT));
		
		//Set layout design each block
		for (int i = 0; i < POSITIONS.length; i++)
		{
			//Set orientation to horizontal to lay out all controls side by side.
			mBlocks[i].setOrientation(LinearLayout.HORIZONTAL);
			mBlocks[i].setPadding(5,0,5,0);
		}
		//Set center the block contains title text
		mBlocks[LEFT].setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		mBlocks[CENTER].setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL);
		mBlocks[RIGHT].setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
	}
	
	private void setBgColor(Element el)
	{
		if (el.hasAttribute("bgcolor"))
		{	
			try {
		       // Color.parseColor throws on an unknown colour; then mBgColor stays transparent and
		       // mBgColorFilter stays null, so nothing is tinted.
		       mBgColor = Color.parseColor(mElement.getAttribute("bgcolor")); 
		       // Each channel is scaled by its own value / 255 and offset by value / 2.5, e.g. red
		       // 255 gives scale 1 and offset 102; alpha is kept with +1.
		       mBgColorFilter = new ColorMatrixColorFilter(
		               new float[] {
		                       Color.red(mBgColor) / 255f, 0, 0, 0, Color.red(mBgColor) / 2.5f,
		                       0, Color.green(mBgColor) / 255f, 0, 0, Color.green(mBgColor) / 2.5f, 
		                       0, 0, Color.blue(mBgColor) / 255f, 0, Color.blue(mBgColor) / 2.5f, 
		                       0, 0, 0, 1, 1
		        });
		    } catch (Exception ex) {
		       ex.printStackTrace(); //if wrong bgcolor, use default
		    }
		}
	}
	
	/**
	 * Overload call to private method
	 */
	private void setBgColor()
	{
		setBgColor(mElement);
	}
	
	/**
	 * Get nothing. This usually is used to continue parse the rest of the page. But
	 * we don't do that.
	 */
	public ArrayList<Node> getChildNodes() { return null;}
	
	/**
	 * Init layouts
	 * @param context
	 * @param width
	 */
	private void initializeLayout(Context context, int width)
	{
		// Each view is created only once, so calling this again reuses the same layouts.
		if (mBlankLayout == null )
		{
			mBlankLayout = new LinearLayout(context);
			mBlankLayout.setLayoutParams(new ViewGroup.LayoutParams(BLANK_WIDTH, ViewGroup.LayoutParams.FILL_PARENT));
		}
		
		if (mContainer == null){
			mContainer = new LinearLayout(context);
			mContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(TITLE_BAR_HEIGHT * Screen.cRatio)));
			mContainer.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		}
		
		
		if (mBlocks == null)
		{
			mBlocks = new LinearLayout[POSITIONS.length];	
			for (int i = 0; i < mBlocks.length; i++)
				mBlocks[i] = new LinearLayout(context);
		}
		
		if (mDummyViews == null)
		{
			mDummyViews = new View[POSITIONS.length];
			for (int i = 0, l = mDummyViews.length; i < l; i++)
			{
				mDummyViews[i] = new View(context);
				mDummyViews[i].setLayoutParams(new ViewGroup.LayoutParams(0,0));
			}
		}
	}
	
	private void initializeBgImage(Context context)
	{
		if (mTitleBarBgImage == null)
		{
			// Needs mContainer, so initializeLayout must run first; the filter comes from
			// setBgColor.
			mTitleBarBgImage = context.getResources().getDrawable(UI.TitleBarId);
			if (mBgColorFilter != null) {mTitleBarBgImage.setColorFilter(mBgColorFilter);}
			mContainer.setBackgroundDrawable(mTitleBarBgImage);
		}
	}
	/**
	 * Select block to add child element to.
	 * @param text -"left", "center" or "right" (case-insensitive); anything else means left
	 * @return
	 */
	public static int parsePosition(String text)
	{
		int position = LEFT;	
		// text must not be null.
		if (text.equalsIgnoreCase("left"))	{position = LEFT;}
		else if (text.equalsIgnoreCase("center")) {position = CENTER;}
		else if (text.equalsIgnoreCase("right")) {position = RIGHT;}
		return position;
	}
	
	public static int getAlignment(Node child)
	{
		// No node or no align attribute means LEFT.
		int align = LEFT;
		if ((child != null) && (child.hasAttribute("align")))
			align = parsePosition(child.getAttribute("align"));
		return align;
	}
	
	private void setTitleText(Context context, Node titleNode)
	{
		// Built once; the title text is always placed in the CENTER block.
		if (mTitleTextView == null)
		{
			
			UIElement uiEl = new UIElement((Element)titleNode, this);
			mTitleTextView = new TextView(context);
			mTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
			
			mTitleTextView.setTextColor(DEFAULT_TITLE_TEXT_COLOR);
			mTitle = titleNode.getText();
			// A missing title becomes empty text.
			mTitle = mTitle !=null? mTitle:"";
			mTitleTextView.setText(mTitle);
			mTitleAlign = CENTER;
			Paint p = new Paint();
			
			// Falls back to 22 when the text_size style is missing or unparseable.
			mTitleTextSize = Utils.tryParseFloat(uiEl.getStyle("text_size"), mTitleTextSize);
			int fSize = (int)(mTitleTextSize*Screen.cRatio);
			p.setTextSize(fSize);
			// Twice the measured text plus a blank on each side, capped at half the bar, e.g. 100
			// px text -> 208, under 240 for a 480 bar. This replaces the width set in
			// constructButtons.
			mTitleWidth = (int)p.measureText(mTitle) * 2 + 2 * BLANK_WIDTH;
			if (mTitleWidth >= mWidth/2) {mTitleWidth = mWidth /2;}

			mTitleTextView.setGravity(Gravity.CENTER);
			mTitleTextView.setSingleLine();
			
			Utils.setTextSize(mTitleTextView, fSize);

			mBlocks[mTitleAlign].addView(mTitleTextView);
		}
	}
	
	public static int getButtonHeight()
	{
		return (int)(TITLE_BAR_HEIGHT * Screen.cRatio);
	}
	/**
	 * Cast link Anchor into UIElementAnchor
	 * @param child
	 */
	private void addLinkButton(Context context, int width, Node child)
	{
		int align = getAlignment(child); //Find block of this object
		child.setAttribute("wf_style", child.getAttribute("wf_style") + " button");
		UILinkElement link = new UILinkElement((Element)child, this, mNav, mUpdateUIHandler);
		link.mIsTitleBarButton = true;
		
		if (link.isImageButton())
		{	//If image button and not size, force set button height
			// -1 marks a missing or unparseable height; such images, or taller ones, are capped to
			// the bar height.
			int imgHeight = Utils.tryParse(link.mImageNode.getAttribute("height"),-1);
			int maxHeight = (int)(TITLE_BAR_HEIGHT * Screen.cRatio);
			if (imgHeight == -1 || imgHeight > maxHeight)
				{ link.mImageNode.setAttribute("height", Integer.toString(maxHeight));}
		}
		link.setBgColorFilter(mBgColorFilter);
		link.preConstructUI(context, width);
 		
		//Add this element into idUIElements to find later.
		String id = child.getAttribute("id");
		Document doc = (mElement).mDocument;
	
		Screen s = null;
		if (doc != null) {s = doc.mScreen;}
		// Registered for lookup by id only when the document has a screen.
		if (id != null)
			{
			if (s != null) {
				s.mIDUIElements.put(id, link);}
			}
		//if element is text button, set text color
		if (link.mButton != null)
		{
			link.mButton.setTextColor(Color.WHITE);
			// Text buttons take BUTTON_HEIGHT scaled by Screen.cRatio as their height.
			link.mButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(BUTTON_HEIGHT* Screen.cRatio)));
			link.mButton.setGravity(Gravity.CENTER);
			mBlocks[align].addView(link.mButton);
		}
		
		if (link.mImageButton != null)
		{
			//Set image button appearance attributes
			link.mImageButton.setBackgroundResource(UI.ButtonNormalResId);
			link.mImageButton.setPadding(link.mPadding, link.mPadding, link.mPadding,  link.mPadding);
			//So that when releasing resource, know what to do
			
			link.mIsToolbarButton = true;
			// Tints the button background with the bar colour; the filter is null when no bgcolor
			// was set.
			link.mImageButton.getBackground().setColorFilter(mBgColorFilter);
			mBlocks[align].addView(link.mImageButton);
			mButtons.add(link);//add to array so that delete later.
		}	
	}
	
	private void addSubmitButton(Context context, int width, Node child)
	{
		int align = getAlignment(child); //Find block of this object
		UISubmitInputElement button = new UISubmitInputElement((Element)child, this, "submit", 0, 
				mUpdateUIHandler); //No height, submit value automatically
		button.mUIButton.setBgColorFilter(mBgColorFilter);
		button.preConstructUI(context, width);
		button.setTextColor(Color.WHITE);
		
		if (button.mUIButton.mButton != null)
		{
			button.mUIButton.mButton.setGravity(Gravity.CENTER);
			button.mUIButton.mButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(BUTTON_HEIGHT* Screen.cRatio)));
			mBlocks[align].addView(button.mUIButton.mButton);
		}
		if (button.mUIButton.mImageButton != null)
		{
			mBlocks[align].addView(button.mUIButton.mImageButton);
		}
		// Every submit button is kept so dispose can release it.
		mButtons.add(button);//add to array so that delete later
	}
	
	public void dispose()
	{
		mContainer = null;
		mBlocks = null;
		mTitleBarBgImage = null;
		mBlankLayout = null;
		
		mTitle = null;
		mTitleTextView = null;
		mNav = null;
		mUpdateUIHandler = null;
		mBgColorFilter = null;
		
		// Buttons and the title image are disposed before the list is dropped; super.dispose runs
		// last.
		for (int i = 0; i < mButtons.size(); i++){
			mButtons.get(i).dispose();
		}
		
		
		if (mTitleImageUiElement != null)
			{mTitleImageUiElement.dispose(); }
		

		mButtons.clear();
		mButtons = null;
		super.dispose();
	}
}
