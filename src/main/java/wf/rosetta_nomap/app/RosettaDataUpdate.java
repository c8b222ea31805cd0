/*
 * Pushes new values from incoming document nodes into screens that are already built, matching
 * each node by its id. updateDataWithNode sends one node to every tab page's current screen and
 * screen stack, to every cached screen, and then to the tab widget. updateData(Document, Screen)
 * applies all id nodes of one document to one screen and then finishes the load. Both paths end in
 * updateData(Node, ...), which updates up to three targets per id: a text view, a UI element, and
 * the screen document's own node. All public methods are synchronized, so calls on one instance
 * run one at a time.
 */
package wf.rosetta_nomap.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.TextNode;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.ui.TabPage;
import wf.rosetta_nomap.ui.TextViewTextColor;
import wf.rosetta_nomap.ui.UIElement;
import wf.rosetta_nomap.ui.UIImageElement;
import wf.rosetta_nomap.ui.UITabWidget;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class RosettaDataUpdate extends RosettaOwner{
	
	public RosettaDataUpdate(RosettaController ctrl){
		super(ctrl);
	}
	
	/**
	 * Reads the shared RosettaScreenManager.cScreens list and skips null entries. The size is read
	 * once before the loop, so the list must not shrink while the loop runs.
	 */
	private void updateAllCachedScreens(Node n) {
		ArrayList<Screen> screens = RosettaScreenManager.cScreens;
		int len = screens.size();
		Screen s;
		for(int i = 0; i < len; i++) {
			s = screens.get(i);
			if(s != null) {
				updateDataWithNodeAndScreen(n, s);
			}
		}
	}
	
	/**
	 * Walks tab pages from last to first. Each page's current screen is updated first, then every
	 * screen in its stack. A null current screen, a null stack and null stack entries are all
	 * skipped.
	 */
	private void updateAllTabNodes(Node n) {
		Screen s;
		Screen mainScreen;
		Stack<Screen> screens;
		ArrayList<TabPage> tabPages = mController.mTabPages;
		TabPage tabPage;
		
		for (int j = tabPages.size() - 1; j >= 0; j--) {
			
			tabPage = tabPages.get(j);
			mainScreen = tabPage.mCurrentScreen;
			if(mainScreen != null) {
				updateDataWithNodeAndScreen(n, mainScreen);
			}
			
			screens = tabPage.mScreenStack;
			if(screens != null) {
				int len = screens.size();
				for(int i = 0; i < len; i++) {
					s = screens.get(i);
					if (s != null) {
						updateDataWithNodeAndScreen(n, s);
					}
				}
			}
		}
	}
	
	/**
	 * A node without an id is ignored, because every lookup below is keyed by id. The tab widget
	 * is matched against the id table of its own element's document, not a screen's.
	 */
	public synchronized void updateDataWithNode(Node n) {
		if(n != null && n.mId != null) {
			updateAllTabNodes(n);
			updateAllCachedScreens(n);
			UITabWidget tabWidget = mController.mTabWidget;
			if(tabWidget != null) {
				updateData(n, tabWidget.mIDTextViews,
				tabWidget.mIDUIElements,
				tabWidget.mElement.mDocument.mIDNodesDict);
			}
		}
	}
	
	/**
	 * A screen with no document is skipped entirely, even when its text views or UI elements hold
	 * an entry for this id.
	 */
	public synchronized void updateDataWithNodeAndScreen(Node n, Screen screen) {
		Hashtable<String, TextViewTextColor> idTextViews = screen.mIDTextViews;
		Hashtable<String, UIElement> idUIElements = screen.mIDUIElements;
		Document curDoc = screen.mDoc;
		if(curDoc != null) {
			Hashtable<String, Node> idNodesDict = curDoc.mIDNodesDict;
			updateData(n, idTextViews, idUIElements, idNodesDict);
		}
	}
	
	/**
	 * Runs three independent lookups on n.mId. Any table may be null, and a missing entry just
	 * skips that target. The id must be non-null whenever a table is non-null, since Hashtable.get
	 * throws on a null key.
	 */
	public synchronized void updateData(Node n,
	Hashtable<String, TextViewTextColor> idTextViews,
	Hashtable<String, UIElement> idUIElements,
	Hashtable<String, Node> idNodesDict) {
		
	String id = n.mId;
	
	TextViewTextColor v = idTextViews == null ? null : idTextViews.get(id);
	
	UIElement uiEl = idUIElements == null ? null : idUIElements.get(id);
	
	// Blinking depends only on the matching UI element's blink_on_update style, but the text view
	// is restyled either way.
	boolean needFeedback = uiEl != null && uiEl.hasStyle("blink_on_update");
	
	String txt = n.getText();
	if (v != null)
		setTextViewStyle(v.mTextView, txt, n, needFeedback, v.mTextColor);
	
	if(uiEl != null) {
		uiEl.replaceContent(n);
		if(uiEl instanceof UIImageElement) {
			// Only for image elements: the node's own "visible" style gives a delay in seconds
			// before the element is hidden. The cast requires n to be an Element here.
			UIElement tmpUiEl = new UIElement((Element)n, null);
			
			if(tmpUiEl.hasStyle("visible")) {
				// For example, visible "5" gives 5000 ms, so the element is queued and an
				// ELEMENT_INVISIBLE message is posted 5000 ms later. A value of "0", or one that
				// does not parse and falls back to 0, instead removes the element from the queue.
				int msec = Utils.tryParse(tmpUiEl.getStyle("visible"), 0).intValue() * 1000;
				if(msec > 0) {
					// An element that is already queued gets no second delayed message, so its
					// first timer stands.
					if(!mController._tmpInvisibleUIElements.contains(uiEl)) {
						mController._tmpInvisibleUIElements.add(uiEl);
						mController.sendEmptyMessageDelayed(RosettaController.ELEMENT_INVISIBLE, msec);
					}
				} else {
					mController._tmpInvisibleUIElements.remove(uiEl);
				}
			}
		}
	}
	
	// The third target is the node with the same id in the screen's document, which is changed in
	// place.
	Node el = idNodesDict == null ? null : idNodesDict.get(id);
	
	if(el != null) {
		// Text is replaced only on leaf nodes. A node with element children keeps them and only
		// has its attributes updated.
		if(!el.hasElementChild()) {
			// If getText() returned null, the getText(false) variant is used for the single
			// replacement text node.
			if(txt == null) {
				txt = n.getText(false);
			}
			
			// When the child list is null, no text is written, but the attributes are still
			// updated.
			if(el.mChildNodes != null) {
				el.mChildNodes.clear();
				el.mChildNodes.add(new TextNode(el.mDocument, txt));
			}
		}
		
		el.updateAttributes(n);
		
		//update a element img
		if(el.mName != null && "a".equalsIgnoreCase(el.mName)) {
			ArrayList<Node> imgNodes = n.getElementsByTagNameInChildren("img");
			ArrayList<Node> imgElNodes = el.getElementsByTagNameInChildren("img");
			if(imgNodes != null && imgElNodes != null && imgNodes.size() > 0 && imgElNodes.size() > 0) {
				imgElNodes.get(0).updateAttributes(imgNodes.get(0));
			}
		}
	}
}
	
	/**
	 * Does nothing at all when no tab is selected (index below 0); the progress bar stays and the
	 * document is not released. A null document is logged and returned from before the load is
	 * finished.
	 */
	public synchronized void updateData(Document doc, Screen screen) {
		if (mController.mTabSelectedIndex >= 0) {
			if (doc == null) {
				Logging.d("UPDATE_DATA", "Doc is null");
				return;
			}
			
			Logging.d("TIME", "updateData " + Long.toString(System.currentTimeMillis() % 100000));
			
			// The value is milliseconds modulo 100000 and is used only for the timing logs.
			long startTime = System.currentTimeMillis() % 100000;
			
			//get all id related nodes.
			ArrayList<Node> idNodes = doc.mIDNodes;
			
			Node n;
			
			// mIsDataUpdate is set before the loop and mIsOutdated is cleared after it. A screen
			// without a document gets neither change, but the load is still finished below.
			if (screen != null && screen.mDoc != null) {
				screen.mIsDataUpdate = true;
				Hashtable<String, TextViewTextColor> idTextViews = screen.mIDTextViews;
				Hashtable<String, UIElement> idUIElements = screen.mIDUIElements;
				Document curDoc = screen.mDoc;
				Hashtable<String, Node> idNodesDict = curDoc.mIDNodesDict;
				
				// Runs from last to first, so when two id nodes share an id, the one at the lower
				// index is applied last and wins.
				for (int i = idNodes.size() - 1; i >= 0; i--) {
					n = idNodes.get(i);
					
					updateData(n, idTextViews, idUIElements, idNodesDict);
				}
				screen.mIsOutdated = false;
			}
			
			Logging.d("TIME", "updateData end " + Long.toString(System.currentTimeMillis() % 100000));

			Logging.d("UPDATE_DATA", Long.toString(System.currentTimeMillis() % 100000 - startTime));
			
			mController.sendEmptyMessage(RosettaController.DISABLE_PROGRESS_BAR);
			
			if(screen != null) {
				Document screenDoc = screen.getDocument();
				// When both documents have the same URI path, the screen takes the new base URI,
				// so a different query carries over. For example, "/race?lap=2" becomes
				// "/race?lap=3".
				if(doc != null && screenDoc != null && doc.mBaseUri.getPath().equals(screenDoc.mBaseUri.getPath())){
					Logging.d("url", "1" + screenDoc.mBaseUri + " Rosetta updateRaceStatus");
					screenDoc.mBaseUri = doc.mBaseUri;
					Logging.d("url", "2" + screenDoc.mBaseUri + " Rosetta updateRaceStatus");
				}
			}
			
			mController.onLoaded(doc);
			// RequestManager.start runs on a new thread after a 10 ms pause, not on the calling
			// thread. An interrupt only cuts the pause short.
			new Thread() {
				public void run() {
					try {
						sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					RequestManager.start();
				}

			}.start();
			
			// The document is released last, after every use of it above, including onLoaded.
			doc.release();
		}
	}
	
	/**
	 * Applies the node's text and its optional wf_style to one text view. The layout is reset to
	 * wrap content on every call.
	 */
	private void setTextViewStyle(TextView tv, String txt, Node n, boolean needFeedback, int defaultColor) {
		Animation shake = mController.getShake();
		// Text is set, and the shake started, only when the text changed, so an unchanged value
		// does not blink.
		if(!tv.getText().equals(txt)) {
			tv.setText(txt);
			if(needFeedback && shake != null){
				tv.startAnimation(shake);
			}
		}
		
		String tColor;
		Hashtable<String, String> styles;
		// Without a wf_style attribute, the else branch drops bold and restores the given default
		// color.
		if (n.hasAttribute("wf_style")) {
			styles = UIElement.parseStyle(n.getAttribute("wf_style"));
			tColor = styles.get("text_color");
			if (null != tColor) {
				if (tColor.equalsIgnoreCase("normal")) {
					tv.setTextColor(UI.TextColor);
				} else {
					try {
						tv.setTextColor(Color.parseColor(tColor));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
			
			// The presence of the text_bold key is what bolds the text; its value is not read.
			// When the key is absent, the typeface is reset to default.
			if (styles.containsKey("text_bold")) {
				tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
			} else {
				tv.setTypeface(android.graphics.Typeface.DEFAULT);
			}
			
			// multi_line and number_of_lines only ever change the view when present; they are not
			// reverted when a later update omits them.
			if (styles.containsKey("multi_line")) {
				tv.setSingleLine(false);
				tv.setGravity(android.view.Gravity.CENTER);
			}
			
			if (styles.containsKey("number_of_lines")) {
				Integer nLines = Utils.tryParse(styles.get("number_of_lines"));
				if (nLines != null)
					UIElement.setExactLines(tv, nLines);
			}
		} else {
			Typeface tf = tv.getTypeface();
			if (tf.isBold()) {
				tv.setTypeface(android.graphics.Typeface.DEFAULT);
			}
			if(tv.getTextColors().getDefaultColor() != defaultColor)
				tv.setTextColor(defaultColor);
		}
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
}
