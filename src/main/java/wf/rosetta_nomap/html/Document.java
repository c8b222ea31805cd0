/*
 * Represents a parsed page as the root of its node tree and keeps page-wide state beside it: the
 * body, the header and footer divs, the title bar, the wf_id lookup tables, the page script and
 * timers, and a popup height read from meta tags. The constructors find the body once.
 * searchHeaderFooter, removeTitleBar and addTitleBar look the body up again on every call, so they
 * see later changes to the tree. addTitleBar uses the header found by searchHeaderFooter and runs
 * that search itself when no header is set. setScriptNode must come before parseScript, and
 * release drops the page state and disposes the parsed script.
 */
package wf.rosetta_nomap.html;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import wf.rosetta.script.WfScript;
import wf.rosetta.script.WfTimer;
import wf.rosetta.script.WfTimerManager;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.ui.UIElement;
import wf.rosetta_nomap.utils.Localization;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class Document extends Node {

  public boolean mHasMap;
  public Object mMapElement;
  public Uri mBaseUri;
  
  private Document mParentDoc;
  public ArrayList<UIElement> mToolbarButtons;
  public Node mHeaderElement;
  public Node mFooterElement;
  public Node mTabElement;
  public ArrayList<String> mActions; //href action
  public ArrayList<Element> mOnLoadElements; // On Load Element
  public int mCounter;
  /**
   * Both this list and mIDNodesDict start null. updateIdNodes needs both to be filled and to hold
   * the same nodes.
   */
  public ArrayList<Node> mIDNodes;
  public Hashtable<String, Node> mIDNodesDict;
  /**
   * Drawn at random for each document built from a URI; the copy constructor reuses the source
   * document's value.
   */
  public int mUUID;
  public int mLanguage;
  public Node mBodyElement;
  public int mIDCounter;
  public String mTemplate;
  public int mCacheType;
  public int mSeparatorColor;
  public boolean mIsBackground;
  public boolean mIsUpdateScreen;
  public boolean mHasWFSource;
  public boolean mHasSeparator;
  public Screen mScreen;
  public boolean mHasWebView;
  
  public static final String ATTRIBUTE_BG_COLOR = "bgcolor";
  public static final String ATTRIBUTE_TEXT_SIZE = "text_size";
  public static final String ATTRIBUTE_WF_STYLE = "wf_style";
  public static final String ATTRIBUTE_WF_HREF = "wf_href";
  public static final String ATTRIBUTE_WF_SOURCE = "wf_source";
  public static final String ATTRIBUTE_WF_ICON = "wf_icon";
  public static final String ATTRIBUTE_WF_TYPE = "wf_type";
  public static final String ATTRIBUTE_OVERLAY_IMG = "wf_overlay_img";
  public static final String ATTRIBUTE_WF_ID = "wf_id";
  public static final String ATTRIBUTE_HREF = "href";
  public static final String ATTRIBUTE_TITLE = "title";
  public static final String ATTRIBUTE_ID = "id";
  public static final String ATTRIBUTE_ALIGN = "align";
  public static final String ATTRIBUTE_MAX = "max";
  public static final String ATTRIBUTE_MIN = "min";
  public static final String ATTRIBUTE_TYPE = "type";
  public static final String ATTRIBUTE_VALUE = "value";
  public static final String ATTRIBUTE_PLACE_HOLDER = "placeholder";
  public static final String ATTRIBUTE_WIDTH = "width";

  public static final String INPUT_TYPE_SUBMIT = "submit";
  public static final String TAG_DIV = "div";
  public static final String TAG_TD = "td";
  public static final String TAG_HEAD = "head";
  public static final String TAG_A = "a";
  public static final String TAG_INPUT = "input";
  public static final String TAG_MOBIDER_AD = "mobider_ad";
  public static final String TAG_TITLE = "title";
  public static final String TAG_IMG = "img";
  public static final String TAG_MAP = "wf_map";
  public static final String TAG_WF_ALBUM = "wf_album";
  public static final String TAG_WF_TOOLBAR = "wf_toolbar";
  public static final String TAG_WF_TITLE_BAR = "wf_titlebar";
  public static final String TAG_WF_MENU = "wf_menu";
  public static final String TAG_WF_TABBAR = "wf_tabbar";
  public static final String TAG_WF_WEB = "wf_web";
  public static final String TAG_SCRIPT = "wf_script";
  public static final String TAG_TIMER = "wf_timer";
  
  public static final String TEXT_COLOR_NORMAL = "normal";
  public static final String STYLE_HEADER    = "header";
  public static final String STYLE_HARDWARE_BACK = "hardware_back";
  public static final String STYLE_HIDE_TITLE_BAR  = "hide_titlebar";
  public static final String STYLE_SEARCH    = "search";
  public static final String STYLE_TOOLBAR   = "toolbar";
  public static final String STYLE_CHECK_ROAMING   = "check_roaming";
  public static final String STYLE_DATA_USAGE_ALERT   = "data_usage_alert";
  public static final String STYLE_TEXT_BOLD = "text_bold";
  public static final String STYLE_TEXT_COLOR = "text_color";
  public static final String STYLE_NUMBER_OF_LINES = "number_of_lines";
  public static final String STYLE_MULTI_LINE = "multi_line";
  public static final String STYLE_UNDERLINE = "underline";
  public static final String STYLE_BLIND_ON_UPDATE = "blink_on_update";
  public static final String TYPE_MAP        = "map";
  
  public static final String DEFAULT_BG_COLOR 	= "#000000";
  
  public static final String VALUE_TABBAR	 = "tabbar";
  
  /**
   * Assigned in the static block below, which runs before any constructor draws a UUID from it.
   */
  private static Random cRandomGenerator;
  /**
   * Is -1 when no POPUP_HEIGHT value was found. Before setPopupHeightByMeta first runs it is 0,
   * which hasPopupHeight reports as set.
   */
  private int mPopupHeight;

  public Document(Uri url) {
    super(null, 9);
    mHasMap = false;
    mParentDoc = null;
    mToolbarButtons = new ArrayList<UIElement>();
    mActions = new ArrayList<String>();
    mOnLoadElements = new ArrayList<Element>();
    mIDNodes = null;
    mIDNodesDict = null;
    mLanguage = Localization.ENGLISH;
    mIDCounter = 0;
    mTemplate = null;
    mCacheType = OnNavigateListener.CACHE_NORMAL;
    mSeparatorColor = android.R.color.transparent;
    mIsBackground = false;
    mIsUpdateScreen = false;
    mHasWFSource = false;
    mHasSeparator = true;
    mScreen = null;
    mHasWebView = false;
    mBaseUri = url;
    mUUID = cRandomGenerator.nextInt();
    mBodyElement = getBodyElement();
  }  

  /**
   * Copies the tree through the base constructor but takes only the base URI and UUID from n. All
   * other page state starts at its defaults, so toolbar buttons, actions, header and footer are
   * not carried over.
   */
  public Document(Document document, Document n) {
    super(document, n);
    mHasMap = false;
    mParentDoc = null;
    mToolbarButtons = new ArrayList<UIElement>();
    mActions = new ArrayList<String>();
    mOnLoadElements = new ArrayList<Element>();
    mIDNodes = null;
    mIDNodesDict = null;
    mLanguage = Localization.ENGLISH;
    mIDCounter = 0;
    mTemplate = null;
    mCacheType = OnNavigateListener.CACHE_NORMAL;
    mSeparatorColor = android.R.color.transparent;
    mIsBackground = false;
    mIsUpdateScreen = false;
    mHasWFSource = false;
    mHasSeparator = true;
    mScreen = null;
    mHasWebView = false;
    mBaseUri = n.mBaseUri;
    mUUID = n.mUUID;
    mBodyElement = getBodyElement();
  }
  
  static {
	  
	  cRandomGenerator = new Random();
  }

  public void release() {

	mToolbarButtons.clear();  
    mTabElement = null;
    mHeaderElement = null;
    mFooterElement = null;
    mBaseUri = null;
    mToolbarButtons = null;
    mMapElement = null;
    mScreen = null;
    mBodyElement = null;
    mParentDoc = null;
    
    if (mIDNodes != null) {
      mIDNodes.clear();
      mIDNodes = null;
    }
    
    // When a script was parsed, it is disposed. The timer manager, if any, is then removed from
    // the static registry that setTimerNodes added it to, and disposed.
    if(mScript != null){
      mScript.dispose();
      if(mTimerManager != null){
    	  WfTimerManager.removeManager(mTimerManager);
          mTimerManager.dispose();
      }
    }

    super.release();
  }

  /**
   * Returns the first body element anywhere in the document, or null when there is none.
   */
  private Node getBodyElement() {
	    ArrayList<Node> nodeList = getElementsByTagName("body");
	    Node n = null;
	    Logging.d("dom", "finding body");
		if (0< nodeList.size()) {
		  n = nodeList.get(0); 
	      Logging.d("dom", "no body");
		}
	    return n;
	  }
  
  public void searchHeaderFooter() {
    Node n;
    Logging.d("dom", "search for header");
    mBodyElement = getBodyElement();
    if(mBodyElement != null){
	  // Every div is checked and later matches overwrite earlier ones, so the last header div and
	  // the last footer div win. The fields keep their old values when nothing matches.
	  ArrayList<Node> divList = mBodyElement.getElementsByTagNameInChildren(TAG_DIV);
	  int length = divList.size();
	  for (int i = 0; i < length; i++) {
		n = divList.get(i);
	    if (n.hasAttribute(ATTRIBUTE_WF_STYLE)) {
	      String wfStyle = n.getAttribute(ATTRIBUTE_WF_STYLE);
	      // This is a substring test, so a style of "header footer" counts only as a header, and
	      // any style containing the word matches.
	      if (0 <= wfStyle.indexOf(Document.STYLE_HEADER)) { //header first
	        mHeaderElement = n;
	      }
	      else if (0 <= wfStyle.indexOf("footer")) {
	        mFooterElement = n;
	      }
	    }
	  }
	  Logging.d("dom", "end search for header");
    }
  }
  
  public void removeTitleBar() {
    Node n;
    mBodyElement = getBodyElement();
    if(mBodyElement != null){
      ArrayList<Node> tbList = mBodyElement.getElementsByTagName(Document.TAG_WF_TITLE_BAR);
      if(0 < tbList.size()){
    	  n = tbList.get(0);
    	  if(n != null){
        	// Detaches the first title bar from whichever node holds it, which need not be the
        	// body itself.
        	n.mParentNode.removeChild(n);
      	  }
      }
    }
  }
  
  /**
   * Does nothing when the body has the hide_titlebar style. If no header div is found, a new div
   * with the header style is created. An existing title bar is moved into the header. Otherwise a
   * new one is built around a copy of the head's title and centered, or around an empty title if
   * there is none.
   */
  public void addTitleBar(){
    Node n;
    Node headerElement;
    Node child = null;
    mBodyElement = getBodyElement();
    if(mBodyElement != null){
      if(!mBodyElement.hasWfStyle(STYLE_HIDE_TITLE_BAR)){
    	if(mHeaderElement == null){
    	  searchHeaderFooter();
    	}
    	if(mHeaderElement == null){
    	  // Nothing in this method attaches the new header div to the body; it only receives the
    	  // title bar.
    	  mHeaderElement = new Element(this, TAG_DIV);
    	  mHeaderElement.addWfStyle(Document.STYLE_HEADER);
    	}

        ArrayList<Node> tbList = mBodyElement.getElementsByTagName(Document.TAG_WF_TITLE_BAR);
        if(0 < tbList.size()){
      	  n = tbList.get(0);
          // Detached first, so the title bar is moved into the header rather than held by two
          // parents.
          n.mParentNode.removeChild(n);
        }else{ 
          n = new Element(this, Document.TAG_WF_TITLE_BAR);
    	  headerElement = getFirstElementByTagName(Document.TAG_HEAD);
    	  if(null != headerElement){
    		child = headerElement.getFirstElementByTagName(Document.TAG_TITLE);
    	  }
    	  if(null != child){
    	    // The head keeps its title, which the screen reads; the title bar takes a copy.
    	    child = Node.cloneNode(this, child);
    	    n.setAttribute(Document.ATTRIBUTE_ALIGN, "center");
    	  }else{
    	    Logging.d("dom", "no title node");
    		child = new Element(this, Document.TAG_TITLE);
    	  }
          n.appendChild(child);
        }
        Logging.d("dom", "appended");
        // Index 0 puts the title bar ahead of anything already in the header.
        mHeaderElement.insertChild(0, n);
      }
    }
  }
  
  public String toStringAllChildren(){
	  // Serializes a full clone of the document rather than the live tree.
	  Node duplicateNode = Node.cloneNode(this, this);
	  return toStringBuffer(duplicateNode).toString();
  }
  
  /**
   * Writes each node's own toString, then its children in order, then a closing tag built from its
   * name. A node with a null name gets no closing tag. For a div holding one child, the result is
   * the div's toString, then the child's, then </div>.
   */
  private StringBuffer toStringBuffer(Node n){
	  int numChilds;
	  StringBuffer buf = new StringBuffer();
	  if(n != null){
		  buf.append(n.toString());
		  if(n.mChildNodes != null){
		      numChilds = n.mChildNodes.size();
	    	  for (int j = 0; j < numChilds; j++) {
	    		    buf.append(toStringBuffer(n.mChildNodes.get(j)));
	    		  }
	      }
	      if(n.mName != null){
	    	  buf.append("</");
	    	  buf.append(n.mName);
	    	  buf.append(">");
	      }
	  }
      return buf;
  }
  
  /**
   * Puts newNode in place of the node already registered under the same wf_id, keeping its index
   * in mIDNodes. A node without wf_id or document, or whose id is not yet in the table, is
   * ignored. For wf_id "price" held by node A at index 3, newNode takes index 3 and the table maps
   * "price" to newNode.
   */
  public static void updateIdNodes(Node newNode) {
    String wfId = newNode.getAttribute(ATTRIBUTE_WF_ID);
    if (wfId != null && newNode.mDocument != null) {
      Hashtable<String, Node> idNodesDict = newNode.mDocument.mIDNodesDict;
      ArrayList<Node> idNodes = newNode.mDocument.mIDNodes;
      if (idNodesDict.containsKey(wfId)) {
        Node oldNode = idNodesDict.get(wfId);
        int pos = idNodes.indexOf(oldNode);
        idNodes.set(pos, newNode);
        idNodesDict.put(wfId, newNode);
        newNode.mId = wfId;
      }
    }
  }
  
   private Node mScriptNode;
   private WfScript mScript = null;
   private WfTimerManager mTimerManager = null;

   public void setScriptNode(Node node) {
	   mScriptNode = node;
   }
   
   public void parseScript() {
	  if (mScriptNode != null) {
	     // Parses the script node's text with this document as its context.
	     mScript = WfScript.parse(mScriptNode.getText(), this);
	     ArrayList<Node> children = mScriptNode.mChildNodes;
	     // Only the first child is removed after parsing; any further children stay in the tree.
	     if (children.size() > 0) {
			mScriptNode.removeChild(children.get(0));
	     }
	  }
   }

   public WfScript getScript() {
	   return mScript;
   }
   
   public void setTimerNodes(ArrayList<Node> timerNodes){
	  if(timerNodes != null){
	    // Each non-null call makes a new manager and registers it in the static registry; only the
	    // latest one stays in mTimerManager.
	    mTimerManager = new WfTimerManager();
	    Node tempNode;
	    int numNodes = timerNodes.size();
	    for(int i=0;i<numNodes;i++){
	      tempNode = timerNodes.get(i);
	      WfTimer timer = WfTimer.createFromNode(tempNode);
	      // A node without an id or an interval makes no timer.
	      if (timer != null)
	        mTimerManager.addTimer(timer);
	    }

	    WfTimerManager.addManager(mTimerManager);
	  }
	}
   
   public WfTimerManager getWfTimerManager(){
	  return mTimerManager;
	}
   
   /**
    * check meta node, get pop up size
    */
   public void setPopupHeightByMeta() {
	   // Reset on every call, so a page without the meta tag ends at -1 instead of keeping a value
	   // from an earlier call.
	   mPopupHeight = -1;
       
	   ArrayList<Node> metas = getElementsByTagName("meta");
	   Node n;
	   int numNodes = metas.size();
	   for (int i = 0; i < numNodes; i++) {
		   n = metas.get(i);
		   // Every meta tag is scanned, so the last POPUP_HEIGHT tag wins. Content "240" gives
		   // 240, and -1 is the fallback passed to tryParse.
		   if ("POPUP_HEIGHT".equals(n.getAttribute("name"))) {
			   mPopupHeight = Utils.tryParse(n.getAttribute("content"),-1);
		   }
	   }
   }
   
   public int getPopupHeight() {
	   return mPopupHeight;
   }
   
   public boolean hasPopupHeight() {
	   // -1 is the unset marker, so a meta content of -1 reads the same as having no tag.
	   return mPopupHeight != -1;
   }
   
   public void setParent(Document doc) {
	   mParentDoc = doc;
   }
   
   public Document getParent() {
	   return mParentDoc;
   }
   
}
