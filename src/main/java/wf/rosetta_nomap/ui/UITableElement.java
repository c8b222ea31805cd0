/*
 * Lays out an HTML table: it chooses the row nodes, computes one shared array of column widths
 * before the rows are built, and adds a title bar. preConstructUI fills mCellWidth, which each
 * UITableCellElement reads by its cell index. constructUIBeforeChildren takes the title from the
 * title attribute or the first th and records that th's row as mIgnoredTitle. getChildNodes caches
 * the tr nodes of the first tbody, or of the table itself, and strips mIgnoredTitle, so the title
 * row is hidden only when constructUIBeforeChildren has run first.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.Utility;

/**
 * UI class for table.
 */
public class UITableElement extends UIElement {
	/** cell width */
	public int[] mCellWidth;

	/** rows of table */
	protected ArrayList<Node> mRowNodes;

	/** UI rows */
	private ArrayList<UITableRowElement> mRowsUIElement = null;

	public boolean mIsTransparent = false;

	public Node mIgnoredTitle = null; // a th node in title

	public boolean mRowUpdated = false;

	OnNavigateListener mNav;

	UpdateUIHandler mUpdateUIHandler;

	public UITableElement(Element element, UIElement parentUIElement,
			OnNavigateListener nav, UpdateUIHandler updateHandler) {
		super(element, parentUIElement);

		this.mIsTransparent = hasStyle("transparent");
		this.mRowsUIElement = new ArrayList<UITableRowElement>();
		this.mRowUpdated = false;
		this.mNav = nav;
		this.mUpdateUIHandler = updateHandler;
	}

	public ArrayList<UITableRowElement> getRowsUIElement() {
		return this.mRowsUIElement;
	}

	@Override
	public ArrayList<Node> getChildNodes() {
		// The row list is built once and cached in mRowNodes.
		ArrayList<Node> nodeList = this.mRowNodes;
		if (nodeList == null) {
			// When there is a tbody, only the rows of the first one are used.
			nodeList = mElement.getElementsByTagNameInChildren("tbody");
			if (nodeList.size() > 0) {
				nodeList = nodeList.get(0).getElementsByTagNameInChildren("tr");
			} else {
				nodeList = this.mElement.getElementsByTagNameInChildren("tr");
			}
			this.mRowNodes = nodeList;
		}

		if (this.mIgnoredTitle != null) {
			// Removal edits the cached list itself, so it is permanent and repeat calls do nothing
			// more.
			nodeList.remove(this.mIgnoredTitle);
		}

		return nodeList;
	}

	@Override
	public void preConstructUI(Context context, int availableWidth) {
		super.preConstructUI(context, availableWidth);

		// Widths are computed here, before any cell's constructUI reads mCellWidth.
		this.calculateCellWidth(availableWidth);
		this.mBgColor = parseBgColor();
	}

	private void calculateCellWidth(int availableWidth) {
		ArrayList<Node> trs = this.mElement.getElementsByTagName("tr");
		if (trs.size() == 0)
			return;

		Element tr = null;
		Element tmpTr;
		int i;
		int trs_len = trs.size();
		// The row of the first th, which constructUIBeforeChildren hides as the title when there
		// is no title attribute, sets no columns.
		ArrayList<Node> ths = this.mElement.getElementsByTagName("th");
		Node titleRow = ths.size() > 0 && !this.mElement.hasAttribute("title") ? ths.get(0).mParentNode : null;
		// find candidate tr to calculate table width
		for (i = 0; i < trs_len; i++) {
			tmpTr = (Element) trs.get(i);
			if (tmpTr != titleRow && !tmpTr.hasAttribute("wf_expand_source")
					&& !tmpTr.hasWfStyle("full_col_span")) {
				tr = tmpTr;
				break;
			}
		}
		if (tr == null)
			return;

		// td cells are preferred, th cells are the fallback; -1 marks a width not yet decided.
		ArrayList<Node> tds = tr.getElementsByTagNameInChildren("td");
		if (tds.size() == 0) {
			tds = tr.getElementsByTagNameInChildren("th");
		}
		int length = tds.size();
		int checkedTds = length;
		int[] tdWidths = new int[length];
		for (i = 0; i < length; i++) {
			tdWidths[i] = -1;
		}

		// calculate width which have width attribute
		// and the remain available to other td
		int widthLeft = availableWidth;

		for (i = 0; i < length; i++) {
			Element td = (Element) tds.get(i);
			if (td.hasAttribute("width")) {
				String widthStr = td.getAttribute("width");
				boolean hasPercentage = false;
				// A '%' counts only past the first character. With availableWidth 320, "50%" gives
				// floor(320*50/100.0) = 160. A value that fails to parse is logged and stays
				// undecided.
				if (widthStr.indexOf('%') > 0) {
					hasPercentage = true;
					widthStr = widthStr.replace("%", "");
				}
				try {
					int parseWidth = Integer.parseInt(widthStr);
					if (hasPercentage) {
						tdWidths[i] = (int) Math.floor(availableWidth
								* parseWidth / 100.0);
					} else {
						tdWidths[i] = parseWidth;
					}
					widthLeft -= tdWidths[i];
					checkedTds--;
				} catch (Exception e) {
					Log.e("ERROR", "ERROR IN CODE:" + e.toString());
				}
			}
		}

		// if there has no width attributes, calculate others here
		UITableCellElement cell;
		ArrayList<Node> imgs;
		ArrayList<Node> iframes;

		// A second pass sizes undecided cells that hold a single image or iframe.
		if (checkedTds > 0) {

			for (i = 0; i < length; i++) {
				if (tdWidths[i] < 0) { // don't need to check direct son form tr
																// again
					Element td = (Element) tds.get(i);
					// This cell has no parent, so it joins no row; it is used only to check the
					// padding style.
					cell = new UITableCellElement(td, null,
							mNav, mUpdateUIHandler);
					imgs = td.getElementsByTagName("img");
					iframes = td.getElementsByTagName("iframe");
					// count the childNodes
					int tdChildLength = 0;
					ArrayList<Node> tdChilds = td.mChildNodes;
					int tdChildsLength;
					if (tdChilds == null) {
						tdChildsLength = 0;
					} else {
						tdChildsLength = tdChilds.size();
					}
					// Element children, and text children with non-empty text, count as content.
					for (int j = 0; j < tdChildsLength; j++) {
						Node node = tdChilds.get(j);
						switch (node.mNodeType) {
						case 1: // element node
							tdChildLength++;
							break;

						case 3: // text node
							String text = Utility.getText(node);
							if (!text.equals("")) {
								tdChildLength++;
							}
							break;

						default:
							break;
						}
					}

					// td which contains only one img or one iframe elements
					if ((tdChildLength == 1)
							&& (((imgs.size() == 1) && (imgs.get(0).mParentNode
									.equals(td) || (imgs.get(0).mParentNode.mParentNode != null
									&& imgs.get(0).mParentNode.mParentNode.equals(td) && UI.isImageButtonResizeTd))) || ((iframes
									.size() == 1) && iframes.get(0).mParentNode
									.equals(td)))
							&& (checkedTds > 1)) {// not only one td
						// When both an img and an iframe are present, the img branch wins.
						if (imgs.size() > 0) {// td which contains only one img
																	// element
							Element imgEl = (Element) imgs.get(0);
							UIImageElement img = new UIImageElement(imgEl,
									null, null);
							int imgWidth = img.getImageWidth();
							tdWidths[i] = imgWidth;
							if (cell.hasStyle("padding")) {
								tdWidths[i] += (Screen.cPaddingLeft + Screen.cPaddingRight);
							}
							widthLeft -= tdWidths[i];
							checkedTds--;
							// The measured size is written back onto the img element.
							imgEl.setAttribute("width",
									Integer.toString(imgWidth));
							imgEl.setAttribute("height",
									Integer.toString(img.getImageHeight()));
						}
						// td which contains only one iframe
						// element
						else if (iframes.size() > 0) {
							Element iframeEl = (Element) iframes.get(0);
							// Only a plain integer width is read; without one the column stays
							// undecided.
							if (iframeEl.hasAttribute("width")) {
								try {
									int iframeWidth = Integer
											.parseInt(iframeEl
													.getAttribute("width"));

									tdWidths[i] = iframeWidth;
									if (cell.hasStyle("padding")) {
										tdWidths[i] += (Screen.cPaddingLeft + Screen.cPaddingRight);
									}
									widthLeft -= tdWidths[i];
									checkedTds--;

								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}

			// The rest is split evenly and floored: with 320 available, one td of width 100 and
			// two undecided, each gets floor(220/2) = 110.
			for (i = 0; i < length; i++) {
				if (tdWidths[i] < 0) {
					tdWidths[i] = (int) Math.floor((float) widthLeft
							/ checkedTds);
				}
			}
		}
		// The array has one entry per cell of the chosen row.
		this.mCellWidth = tdWidths;
	}

	@Override
	public int constructUIBeforeChildren(ViewGroup parentView,
			ArrayList<View> verticalViews, Context context, int fromWidth,
			int availableWidth) {
		availableWidth = super.constructUIBeforeChildren(parentView,
				verticalViews, context, fromWidth, availableWidth);

		// detect title
		String title = null;

		// The title attribute is trimmed; th text is used as it is.
		if (this.mElement.hasAttribute("title")) { // comes from "title"
																								// attribute
			title = mElement.getAttribute("title").trim();
		} else { // comes from th
			ArrayList<Node> ths = this.mElement.getElementsByTagName("th");
			if (ths.size() > 0) {
				Node th = ths.get(0);
				title = th.getText();

				// The th's row is stored so getChildNodes leaves it out.
				this.mIgnoredTitle = th.mParentNode; // ignored in
																							// getChildNodes() later
			}
		}

		if (title != null) {
			TextView tv = createTableTitleTextView(context, title);

			// Adding the title view returns the width left for what follows.
			availableWidth = Screen.addViewToContainer(parentView, verticalViews, tv, -1,
					fromWidth, availableWidth);
		}
		return availableWidth;
	}

	/**
	 * Get fixed size text view for title
	 * 
	 * @return the title text view
	 */
	public static TextView createTableTitleTextView(Context context, String title) {
		TextView tv = new TextView(context);
		// When Screen.cWidth is not 320 the size is set in pixels; at 320 the single-argument
		// setTextSize uses scaled pixels.
		if (Screen.cWidth != 320)
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, UI.TextSizeNormal);
		else
			tv.setTextSize(UI.TextSizeSmall);

		tv.setPadding(sTitlePadding, sTitlePadding, sTitlePadding,
				sTitlePadding);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setTextColor(UI.TableTitleTextColor);
		tv.setText(title);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		tv.setLayoutParams(layoutParams);
		// Uses the platform's title_bar drawable as the background.
		tv.setBackgroundResource(android.R.drawable.title_bar);

		return tv;
	}

	/** padding of the title */
	public static int sTitlePadding = 5;

	@Override
	public void dispose() {
		// mRowNodes is null until getChildNodes has run, hence the check below.
		this.mRowsUIElement.clear();
		// The row list is null until getChildNodes has run.
		if (this.mRowNodes != null)
			this.mRowNodes.clear();
		this.mRowsUIElement = null;
		mNav = null;
		mUpdateUIHandler = null;
		mRowNodes = null;
	}

}
