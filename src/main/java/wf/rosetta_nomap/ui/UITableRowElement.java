/*
 * Builds the view for one table row and decides whether the whole row acts as a single link. The
 * constructor adds the row to the parent table's row list. preConstructUI scans the cells for a
 * row link, and constructUI then gives the row its own container only when it is focusable, has
 * wf_id or has a background. postConstructUI requests the background image and gives every cell in
 * mUICells the height mMaxHeight. Clicks, script href replacements and background-image responses
 * go to the chosen row link or to the shared update handler, and the shared tables passed in are
 * handed on to each link element it creates.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta.script.ElementStatement;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.utils.Logging;

public class UITableRowElement extends UIElement implements OnResponseListener, OnUpdateUIListener {
	public UITableElement mTableElement;
	public UpdateUIHandler mUpdateUIHandler;
	private OnNavigateListener mNavigator;
	public Hashtable<String, UIElement> mUIElements;
	public OnIntentListener mIntentor;
	public ArrayList<UIElement> mDisposeElements;
	public Hashtable<String, TextViewTextColor> mIDTextViews;
	public Hashtable<String,UIElement> mIDUIElements;
	private boolean mFocusable = false;
	public int mMaxHeight = -1;
	public int[] mUIElementCounter;
	private View mBackgroundView = null;
	private UILinkElement mRowLink;
	private ArrayList<Node> mChildren;
	public ArrayList<UITableCellElement> mUICells;
	
	public UITableRowElement(Element aElement, UIElement aParentUIElement, OnNavigateListener aNavigator,
			UpdateUIHandler aUpdateUIHandler, Hashtable<String, UIElement> aUIElements, OnIntentListener aIntentor, int[] aUIElementCounter, ArrayList<UIElement> aDisposeElement, Hashtable<String, TextViewTextColor> aIDTextViews, Hashtable<String, UIElement> aIDUIElements) {
		super(aElement, aParentUIElement);
		
		// The parent must be a UITableElement, otherwise this cast throws ClassCastException
		// before any field after it is set.
		mTableElement = (UITableElement)aParentUIElement;
		mUpdateUIHandler = aUpdateUIHandler;
		mNavigator = aNavigator;
		mUIElements = aUIElements;
		mIntentor = aIntentor;
		mUIElementCounter = aUIElementCounter;
		mDisposeElements = aDisposeElement;
		mIDTextViews = aIDTextViews;
		mIDUIElements = aIDUIElements;

		// Capacity comes from the direct td children, but the list starts empty and the cell
		// elements fill it; updateCellsHeight iterates whatever they added.
		mUICells = new ArrayList<UITableCellElement>(aElement.getElementsByTagNameInChildren("td").size());
		
		// The row registers with its table as soon as it is constructed, before any UI for it
		// exists.
		mTableElement.getRowsUIElement().add(this);
		
		mSupportReplaceContent = true;
		mBackgroundEnabled = true;
		mOnClickScriptSupported = true;
	}

	@Override
	public void dispose() {
		// The row link was created by this row through the factory in preConstructUI, so the row
		// disposes it.
		if(mRowLink != null) {
			mRowLink.dispose();
		}
		if(mBackgroundView != null) {
			clearListeners(mBackgroundView);
			
			mBackgroundView = null;
		}
		
		if(mChildren != null) {
			mChildren.clear();
		}
		mChildren = null;
		
		mTableElement = null;
		
		// mUICells is cleared rather than set to null, so a later updateCellsHeight call loops
		// over nothing instead of failing.
		mUICells.clear();
		mRowLink = null;
		
		mNavigator = null;
		mUIElements = null;
		mIntentor = null;
		mDisposeElements = null;
		mIDTextViews = null;
		mIDUIElements = null;
		
		super.dispose();
	}
	
	@Override
	public void preConstructUI(Context aContext, int aColumnWidth) {
		super.preConstructUI(aContext, aColumnWidth);

		mBgColor = parseBgColor();
		
		// A row with no td at all falls back to th, so header rows can also become link rows.
		ArrayList<Node> tds = mElement.getElementsByTagName("td");
		if(tds.size() == 0) {
			tds = mElement.getElementsByTagName("th");
		}
		Element td;
		//assume a row as one link if there is one link which is not button.
		int count = 0;
		UILinkElement link = null;
		int length = tds.size();
		
		// A wf_href on the row itself is turned into a cloned element renamed "a", carrying href
		// and wf_source, and built as its own link element; the cast below throws if the factory
		// returns anything other than a UILinkElement.
		if(mElement.hasAttribute("wf_href")) {
			String href = mElement.getAttribute("wf_href");
			String wf_source = mElement.getAttribute("wf_source");
			
			Element linkElement = (Element)Document.cloneNode(mElement.mDocument, mElement);

			linkElement.mName = "a";
			linkElement.setAttribute("href", href);
			linkElement.setAttribute("wf_source", wf_source);
			
			UIElement linkUIElement = Screen.cUIElementFactory.createUIElement(linkElement, null, mNavigator, mUpdateUIHandler, mUIElements, mIntentor, mUIElementCounter, mDisposeElements, mIDTextViews, mIDUIElements);
			
			//a row with wf_href counts as a link of its own
			link = (UILinkElement)linkUIElement;
			count++;
		}
		
		for(int i=0; i < length; i++) {
			td = (Element)tds.get(i);
			
			int tdChildLength = 0;
			UILinkElement linkChild = null;
			ArrayList<Node> tdChilds = td.mChildNodes;
			int tdChildsLength = tdChilds.size();
			// Each element child counts as one piece of content and each text node counts only
			// when its text is non-empty; linkChild ends up as the last "a" child that became a
			// UILinkElement.
			for(int j=0; j < tdChildsLength; j++) {
				Node node = tdChilds.get(j);
				UIElement tmpChild;
				switch(node.mNodeType) {
				case 1: // element node
					String nodeName = ((Element) node).mName;
					if(nodeName.equalsIgnoreCase("a")) {
						tmpChild = Screen.cUIElementFactory.createUIElement((Element) node, null, mNavigator, mUpdateUIHandler, mUIElements, mIntentor, mUIElementCounter, mDisposeElements, mIDTextViews, mIDUIElements);
						if(tmpChild instanceof UILinkElement) {
							//if there is a link in this cell, keep it as a possible row link
							linkChild = (UILinkElement)tmpChild;
							// The vibrate flag and context are set on every such link, even one
							// that does not become the row link.
							if(linkChild.hasStyle("vibrate")) {
								linkChild.mContext = aContext;
								linkChild.mVibrate = true;								
							}
						}
					}
					tdChildLength++;
					break;
				case 3: // text node
					String text = Utility.getText(node);
					if(!text.equals("")) {
						tdChildLength++;
					}
					break;	
				}
			}
			//the only content of this cell is a link
			if(tdChildLength == 1 && linkChild != null && link == null) {
				if(!linkChild.hasStyle("button") && !linkChild.hasStylePrefix("toolbar")) {
					link = linkChild;
					count++;
				}
			}
		}
		//exactly one link that is not a button: make the row focusable and use it as row link
		if(count == 1) {
			mFocusable = true;
			mRowLink = link;
		}
	}
	@Override
	public ViewGroup constructUI(Context aContext, int aColumnWidth) {
		// The result stays null when none of the three cases apply, so such a row gets no
		// container of its own.
		ViewGroup viewElement = null;
		
		if(mFocusable) {
			//the row has a link that is not a button
			viewElement = super.constructUI(aContext, aColumnWidth);
						
			mBackgroundView = viewElement;
			setFocusable(viewElement);
			// A colour of 0 means the row has none of its own, so a focusable row takes the
			// table's colour only when the table's colour is non-zero.
			if(mBgColor == 0 && mTableElement.mBgColor != 0) {
				viewElement.setBackgroundColor(mTableElement.mBgColor);
				mBgColor = mTableElement.mBgColor;
			}
		}
		else if(mElement.hasAttribute("wf_id")) {
			viewElement = super.constructUI(aContext, aColumnWidth);
			int bgColor = mBgColor;
			
			if(bgColor == 0)
				//if the row has a transparent background, use the background color of the table
				bgColor = mTableElement.mBgColor;
				
			viewElement.setBackgroundColor(bgColor);
			mBgColor = bgColor;
			mBackgroundView = viewElement;
		} else if(mHasBackground) {
			viewElement = super.constructUI(aContext, aColumnWidth);
		}
		
		return viewElement;
	}
	
	@Override
	public int constructUIBeforeChildren(ViewGroup aCurrentContainer, ArrayList<View> aRowViews,
			Context aContext, int aColumnWidth, int aLeftWidth) {
		// The container that receives the row's children is recorded as the row's view, whether or
		// not constructUI returned a view.
		mView = aCurrentContainer;
		
		return super.constructUIBeforeChildren(aCurrentContainer, aRowViews, aContext, aColumnWidth, aLeftWidth);
	}
	
	@Override
	public void postConstructUI(Context aContext, int aColumnWidth) {
		super.postConstructUI(aContext, aColumnWidth);
		
		if(mHasBackground) {
			//if this row background didn't get cached, get it from online/cache
			UIElement.getBackgroundImage(this);
		}
		
		updateCellsHeight();
	}
	
	@Override
	public ArrayList<Node> getChildNodes() {
		// The list is built lazily on the first call and cached. It holds only direct td children,
		// so a th-only row gets an empty list here even though preConstructUI falls back to th.
		if(mChildren == null) {
			mChildren = mElement.getElementsByTagNameInChildren("td");
		}
		
		return mChildren;
	}
	
	/**
	 * Returns the element's position among the direct td children, found with equals, or -1 when
	 * it is not one of them.
	 */
	public int cellIndex(Element aElement) {
		ArrayList<Node> tds = getChildNodes();
		int length = tds.size();
		for(int i=0; i < length; i++) {
			if(tds.get(i).equals(aElement)) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public void onClick(View aView) {
		super.onClick(aView);
		// Tapping anywhere on a row that has a row link runs that link's click handling after the
		// base class's.
		if(mRowLink != null) {
			mRowLink.onClick(aView);
		}
	}
	
	/**
	 * mMaxHeight stays -1 unless it is changed elsewhere, which equals LayoutParams.MATCH_PARENT.
	 * Each cell's mView must already exist and have layout params.
	 */
	public void updateCellsHeight() {
		for(UITableCellElement td: mUICells) {
			ViewGroup.LayoutParams layout = td.mView.getLayoutParams();

			layout.height = mMaxHeight;						
			// The cell's params are replaced by LinearLayout params that keep the old width.
			td.mView.setLayoutParams(new LinearLayout.LayoutParams(layout.width, layout.height));
		}
	}
	
	@Override
	public void replaceContent(Node aNode) {
		// The node's href is used if present, otherwise its wf_href; only the row link's target
		// changes, nothing in the view.
		String href = aNode.getAttribute("href");
		if(href == null) {
			href = aNode.getAttribute("wf_href");
		}
		Logging.d("WfScript", "node replace row " + href);
		if(href != null && mRowLink != null) {
			mRowLink.mHref = href;
		}
	}
	@Override
	public void replaceContent(ElementStatement aStatement) {
		super.replaceContent(aStatement);
		
		String function = aStatement.getFunction();
		String value = aStatement.getValue();
		
		//replace href
		if("href".equals(function) && mRowLink != null) {
			mRowLink.mHref = value;
		}
	}
	
	/**
	 * A failed background request is ignored, so the row keeps its current background.
	 */
	@Override
	public void onRequestFailed(Uri aUri, String aError, Object aUserObj) {
		
	}
	
	@Override
	public void onRequestSuccess(Uri aUri, Object aResource, Object aUserObj) {
		if (mUpdateUIHandler != null) {
			RequestThread.BitmapResource bitmap = (RequestThread.BitmapResource)aResource;
			// The resource is assumed to be a BitmapResource, and a UI refresh is asked for only
			// when setBackgroundDrawable reports a change.
			boolean updated = UIElement.setBackgroundDrawable(this, bitmap);

			if(updated)
				mUpdateUIHandler.updateUI(this);
		}		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onUpdateUI() {
		setViewBackground();
	}
}
