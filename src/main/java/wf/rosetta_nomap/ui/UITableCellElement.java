/*
 * Builds the Android view for one table cell and ties it to its row. The constructor registers the
 * cell in the parent row's mUICells and, when the element has wf_href, clones the element into an
 * "a" element wrapped in a UILinkElement whose parent is this cell. constructUI sizes a vertical
 * LinearLayout from the table's precomputed mCellWidth and picks a background from the cell, row
 * or table, in that order. postConstructUI then raises the row's mMaxHeight, so it must follow
 * constructUI. Clicks go to the cell link when there is one, else to the row.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import wf.rosetta.script.ElementStatement;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.RequestThread;

/**
 * UI class for table cell.
 */
public class UITableCellElement extends UIElement implements
		OnResponseListener, OnUpdateUIListener {

	/** parent table row */
	public UITableRowElement mTableRowElement;

	/** vertical alignment */
	public int mAlignment = UI.TableCellVerticalAlign;

	/** handler for updating UI */
	private UpdateUIHandler mUpdateUiHandler;

	// A table cell does not have to be hyper link itself.
	// It can be enclose a hyper link.
	private UILinkElement mCellLink;

	/**
	 * Constructor
	 * 
	 * @param element
	 * @param parentUIElement
	 * @param nav
	 * @param updateHandler
	 */
	public UITableCellElement(Element element, UIElement parentUIElement,
			OnNavigateListener nav, UpdateUIHandler updateHandler) {
		super(element, parentUIElement);
		// A null parent, as with the measuring cells UITableElement creates, leaves the cell
		// unregistered; any other parent that is not a UITableRowElement fails the cast.
		this.addCellToRow();
		this.mSupportReplaceContent = true;
		this.mBackgroundDrawable = null;
		this.mUpdateUiHandler = updateHandler;
		mBackgroundEnabled = true;
		mOnClickScriptSupported = true;
		createWfHref(nav, updateHandler);
	}

	private void addCellToRow() {
		this.mTableRowElement = (UITableRowElement) mParentUIElement;
		if (mTableRowElement != null) {
			mTableRowElement.mUICells.add(this);
		}
	}

	private void createWfHref(OnNavigateListener nav,
			UpdateUIHandler updateHandler) {
		// If there was a wf_href attribute, we create a UI element for the href
		// anchor
		if (this.mElement.hasAttribute("wf_href")) {
			String href = this.mElement.getAttribute("wf_href");
			// The clone keeps the cell's content and is renamed to "a"; href comes from wf_href
			// and wf_style is copied so the link is styled like the cell.
			Element linkElement = (Element) Document.cloneNode(mElement.mDocument, mElement);
			linkElement.mName = "a";
			linkElement.setAttribute("href", href);
			linkElement.setAttribute("wf_style",
					this.mElement.getAttribute("wf_style"));
			this.mCellLink = new UILinkElement(linkElement, this, // Make the
																	// cell the
																	// parent
					nav, updateHandler);
			// Makes constructUI call setFocusable on the cell's view.
			mFocusable = true;

		}
	}

	/**
	 * Parses attributes; valign only supports top, center and bottom.
	 */
	@Override
	protected void parseAttribute() {
		super.parseAttribute();
		this.parseVerticalAlignmentAttribute();
	}

	private void parseVerticalAlignmentAttribute() {
		if (this.mElement.hasAttribute("valign")) {
			String alignment = this.mElement.getAttribute("valign");
			// The comparison is case-sensitive, and any other value leaves the default
			// UI.TableCellVerticalAlign.
			if (alignment.equals("top")) {
				this.mAlignment = Gravity.TOP;
			} else if (alignment.equals("bottom")) {
				this.mAlignment = Gravity.BOTTOM;
			} else if (alignment.equals("center")) {
				this.mAlignment = Gravity.CENTER_VERTICAL;
			}
		}
	}

	@Override
	public ViewGroup constructUI(Context context, int availableWidth) {
		LinearLayout mainView = new LinearLayout(context);
		mainView.setGravity(this.mAlignment);

		UITableRowElement tableRowElement = this.mTableRowElement;
		// pos indexes the width array the table filled in calculateCellWidth before its children
		// were built.
		int pos = tableRowElement.cellIndex(mElement);
		int cellWidth = tableRowElement.mTableElement.mCellWidth[pos];
		// In a full_col_span row only the first cell gets width; with a table width of 300 and
		// three cells the widths are 300, 0 and 0.
		if (this.mTableRowElement.hasStyle("full_col_span")) {
			cellWidth = mTableRowElement.mTableElement.mWidth;
			if (pos != 0) {
				cellWidth = 0;
			}
		}
		this.mWidth = cellWidth;
		// Weight 1.0 lets the row's LinearLayout share leftover space among its cells.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				this.mWidth, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
		mainView.setLayoutParams(layoutParams);
		mainView.setOrientation(LinearLayout.VERTICAL);
		this.mView = mainView;

		if (this.mFocusable) {

			setFocusable(this.mView);
		}
		this.setVibration(context);
		// A color of 0 means none was given, which setViewBg treats as "inherit".
		mBgColor = parseBgColor(this.mElement.getAttribute("bgcolor"), 0);
		this.setViewBg();
		return mainView;
	}

	private void setVibration(Context context) {
		if (this.mCellLink != null) {
			this.mCellLink.mVibrate = this.mCellLink.hasStyle("vibrate");
			if (this.mCellLink.mVibrate) {
				this.mCellLink.mContext = context;
			}
		}
	}

	private void setViewBg() {
		// The inherited row or table color is stored in mBgColor, so later comparisons in
		// setBgColor use the color actually shown.
		if (mBgColor != 0) {
			this.mView.setBackgroundColor(mBgColor);
		} else if (mTableRowElement.mBgColor != 0) {
			mBgColor = mTableRowElement.mBgColor;
			this.mView.setBackgroundColor(mTableRowElement.mBgColor);
		} else if (mTableRowElement.mTableElement.mBgColor != 0) {
			mBgColor = mTableRowElement.mTableElement.mBgColor;
			this.mView.setBackgroundColor(mTableRowElement.mTableElement.mBgColor);
		}
		if (this.mHasBackground) {
			UIElement
					.getBackgroundImage(UITableCellElement.this);

		}
	}

	@Override
	public void postConstructUI(Context context, int availableWidth) {
		super.postConstructUI(context, availableWidth);
		this.updateRowMaxHeight();
	}

	private void updateRowMaxHeight() {
		// The view is measured at the cell's width; the row keeps the largest height of its cells
		// and this never lowers it.
		int height = getHeight(this.mView, this.mWidth);
		if (height > this.mTableRowElement.mMaxHeight) {
			this.mTableRowElement.mMaxHeight = height;
		}
	}

	@Override
	public ArrayList<Node> getChildNodes() {

		// only the first cell of a full column span row shows content
		if (this.mTableRowElement != null
				&& this.mTableRowElement.hasStyle("full_col_span")
				&& this.mTableRowElement.cellIndex(mElement) != 0) {
			// Null gives the later cells of a full_col_span row no content.
			return null;
		}
		return super.getChildNodes();
	}

	@Override
  public void replaceContent(Node node) {
    // The new bgcolor is applied before the content is replaced.
    if (node.hasAttribute("bgcolor")) {
      setBgColor(node.getAttribute("bgcolor"));
    }
    super.replaceContent(node);
  }

  @Override
  public void replaceContent(ElementStatement es) {
    // Only the bgcolor function is handled; other functions are ignored and the superclass is not
    // called.
    String function = es.getFunction();
    if ("bgcolor".equals(function)) {
      setBgColor(es.getValue());
    }
  }

	@Override
	public void dispose() {
		// Drops references to the row, link and handler and disposes the link it owns.
		mTableRowElement = null;
		if (this.mCellLink != null) {
			this.mCellLink.dispose();
		}
		this.mCellLink = null;
		mBackgroundDrawable = null;
		mUpdateUiHandler = null;

	}

	/**
	 * An unchanged color only repaints. A value parsing to 0 falls back to the row, then the table
	 * color, without storing it: if mBgColor is red and the new value is empty, the row color is
	 * shown while mBgColor stays red. When both fallbacks are 0 too, the view gets color 0, which
	 * is transparent.
	 */
	void setBgColor(String bg_color) {
		int color = parseBgColor(bg_color, 0);
		if (mBgColor != color) {
			if (color == 0) {
				if (mTableRowElement.mBgColor != 0) {
					color = mTableRowElement.mBgColor;
				} else if (mTableRowElement.mTableElement.mBgColor != 0) {
					color = mTableRowElement.mTableElement.mBgColor;
				}
			} else {
				mBgColor = color;
			}
		}
		this.mView.setBackgroundColor(color);
	}

	/**
	 * Takes an element inside a cell, remeasures that cell, then asks the row to update its cells'
	 * heights; elements not directly inside a cell are ignored.
	 */
	public static void updateRowLayout(UIElement el) {
		if (el.mParentUIElement instanceof UITableCellElement) {
			UITableCellElement cell = (UITableCellElement) el.mParentUIElement;
			cell.updateRowMaxHeight();
			UITableRowElement row = (UITableRowElement) cell.mParentUIElement;
			row.updateCellsHeight();
		}

	}

	@Override
	public void onClick(View v) {
		// The superclass click handling runs first, then the click is forwarded.
		super.onClick(v);
		if (this.mCellLink != null) {
			this.mCellLink.onClick(v);
		} else {
			this.mTableRowElement.onClick(v);
		}
	}

	@Override
	public void onRequestFailed(Uri uri, String errormsg, Object userObj) {

	}

	@Override
	public void onRequestSuccess(Uri u, Object obj, Object userObj) {
		// The handler is null after dispose, so responses arriving later are dropped.
		if (this.mUpdateUiHandler != null) {
			boolean updated = UIElement
					.setBackgroundDrawable(this, 
							(RequestThread.BitmapResource) obj);
			// The UI update is requested only when the drawable actually changed.
			if (updated) {
				this.mUpdateUiHandler.updateUI(this);
			}
		}
	}

	@Override
	public void onUpdateUI() {
		this.setViewBackground();

	}
}
