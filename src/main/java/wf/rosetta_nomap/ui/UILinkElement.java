/*
 * A page link shown as a text button, image button or toolbar item that, when clicked, resolves
 * its href against the document base, lets CustomViewFactory add query parameters and asks the
 * navigator to load the result with a cache mode taken from its styles. Replacement nodes and
 * script statements can later change its label, images, enabled state, styles and href. When the
 * link sits in a table cell, href changes are forwarded to the enclosing row. Links styled
 * "progress" join Screen.cProgressText in preConstructUI and leave it in dispose, and
 * setProgressVisibility swaps their label for a localized updating message.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import wf.rosetta.script.ElementStatement;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.TextNode;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.ui.custom.CustomViewFactory;
import wf.rosetta_nomap.utils.Localization;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class UILinkElement extends UIButtonElement implements OnResponseListener, OnUpdateUIListener {

	public static int sPadding = 5;

	protected OnNavigateListener mNavigator;

	//Hook up the Link Element to the DOM Element and the parent UIElement
	public UILinkElement(Element link, UIElement UIParent, OnNavigateListener navigator,
						 UpdateUIHandler updateUIHandler) {
		super(link, UIParent, updateUIHandler);

		mNavigator = navigator;

		mTextColor = android.R.color.transparent;
		mSupportReplaceContent = true;

		// A missing href leaves mHref at its empty initializer value.
		String href = link.getAttribute("href");
		if(href != null){
			mHref = href.trim();
		}

		// Registered here and unregistered in dispose, which keeps the group list in step with
		// live links.
		mGroupElements = addGroupElement(this);
	}

	@Override
	public void dispose(){
		// Mirrors the registration made in preConstructUI, so the shared progress set does not
		// keep a disposed link.
		if (mHasProgress) {
			Screen.cProgressText.remove(this);
		}
		mGroupElements = removeGroupElement(this);
		mImage = null;
		mOnFocusImage = null;
		mOnSelectedImage = null;
		// Listeners are detached so the views stop referring back to this link, and only the image
		// button gets its own dispose call.
		if(mImageButton != null){
			mImageButton.setOnClickListener(null);
			mImageButton.setOnFocusChangeListener(null);
			mImageButton.setOnTouchListener(null);
			mImageButton.dispose();
			mImageButton = null;
		}else if(mButton != null){
			mButton.setOnClickListener(null);
			mButton.setOnFocusChangeListener(null);
			mButton.setOnTouchListener(null);
		}
		mButton = null;
		mImageNode = null;
		mNavigator = null;
		mOnFocusImage = null;
		mUpdateUIHandler = null;
		mContext = null;
		mImageNode = null;

		// The base cleanup runs only after this class has dropped its own references.
		super.dispose();
	}

	/**
	 * Only hrefs that start exactly with "tel:", "sms:" or "mailto:" lose all their spaces, so
	 * "tel:12 34" becomes "tel:1234". Other hrefs are passed unchanged to Utility.buildRelativeUrl
	 * along with the document's base URI.
	 */
	public static Uri GetAbsoluteUri(Document document, String href)
	{
		Uri href_uri;

		Logging.d("WfScript", "href "+href);

		String tempHref;
		if (href.indexOf("tel:") == 0 || href.indexOf("sms:") == 0 || href.indexOf("mailto:") == 0)
		{
			// remove the spaces
			tempHref = href.replace(" ","");
		}
		else
		{
			tempHref = href;
		}
		href_uri = Utility.buildRelativeUrl(document.mBaseUri, tempHref);

		return href_uri;
	}

	@Override
	public void setBgColorFilter(ColorMatrixColorFilter cf) {
		this.mBgColorFilter = cf;
	}

	/**
	 * The stored href has XML escapes restored before it is resolved. Any exception, including one
	 * from a missing document, is printed and yields null, which navigate treats as having no
	 * link.
	 */
	public Uri getAbsoluteUri() {
		Uri href_uri = null;
		Document document = mElement.mDocument;

		try
		{
			Logging.d("WfScript", "mHref"+mHref);
			String href = Utility.XmlRestore(mHref);

			href_uri = GetAbsoluteUri(document, href);
		}catch (Exception e) {
			e.printStackTrace();
		}

		return href_uri;
	}

    @Override
	public void setProgressVisibility(int flag) {
		if (mButton != null) {
			if (flag == View.VISIBLE) {
				Localization loc = Localization.getInstance();
				mButton.setText(loc.get(Localization.UPDATING));
            	mButton.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				mButton.setText(mElement.getText());
			}
		}
	}

    @Override
    public ArrayList<Node> getChildNodes(){
    	if( !mIsToolbarButton && mButton == null && mImageButton == null)
    		return super.getChildNodes();
    	else
    		return null;
    }

    @Override
	public void preConstructUI(Context context, int containerWidth){
    	super.preConstructUI(context, containerWidth);
    	if(mElement.mDocument != null && hasStyle("hardware_back")){
    		Screen curScreen = mElement.mDocument.mScreen;
    		if(curScreen != null){
    			if( curScreen.mHardwareBackLinkUIElement == null ){
    				curScreen.mHardwareBackLinkUIElement = this;
    			}
    		}
    	}

		if( mButton != null && hasStyle("progress")){
			mHasProgress = true;
			Screen.cProgressText.add(this);
		}

    }

    String mHref = "";
	public boolean mHasProgress = false;
    /**
     * Returns false when the link is disabled, has no resolvable URI, or
     * CustomViewFactory.performGetAction declines the link. In those cases the onclick script is
     * not run. "force_fetch" takes precedence over "fetch".
     */
    public boolean navigate(boolean isTouch)
    {
    	if( mDisabled) return false;

    	Uri linkTo = getAbsoluteUri();

    	// If it has no HREF or it failed to make it a URI
    	if(linkTo == null){
    		return false;
    	}

    	Logging.d("WfScript", "Navigate "+ linkTo.toString());
    	String onclickText = null;
    	int cacheType = OnNavigateListener.CACHE_NORMAL;
    	OnNavigateListener navigator = mNavigator;

    	if(hasStyle("force_fetch")){
    		cacheType = OnNavigateListener.CACHE_FORCE_FETCH;
    	}else if(hasStyle("fetch")){
    		cacheType = OnNavigateListener.CACHE_FETCH;
    	}

    	if (mElement.hasAttribute("onclick"))
    	{
    		onclickText = mElement.getAttribute("onclick");
    	}

    	if(UI.CanVibrate && mVibrate){
    		Utils.vibrate(mContext,40L);
    	}

    	// The parameters collected by performGetAction are appended as query parameters. Hashtable
    	// gives no fixed key order, so the parameter order can vary.
    	Hashtable<String,String> hash = new Hashtable<String,String>();
    	if(CustomViewFactory.performGetAction(linkTo, mElement, hash)){
    		Uri.Builder builder = linkTo.buildUpon();
    		Enumeration<String> keys = hash.keys();
    		while( keys.hasMoreElements()) {
    			String key = keys.nextElement();
    			String value = hash.get(key);
    			builder.appendQueryParameter(key, value);
    		}
    		linkTo = builder.build();

    		boolean navigateTo = mNavigator.onNavigate("get", linkTo, this,
                    getNavigationType(this), cacheType, null, isTouch);

    		// The onclick script runs after the navigation request. It is split on ";", and each
    		// trimmed part runs separately.
    		if (onclickText != null) {
				String[] expressions = onclickText.split(";");
				for (int i = 0; i < expressions.length; i++) {
					runExpression(navigator, expressions[i].trim());
				}
			}
       		return navigateTo;
    	}
    	else
    		return false;
    }
    @Override
    public void onClick(View v) {
    	Logging.d("WfScript", "mHref = " +  mHref + " " + getHref() + " " + this.toString());
    	super.onClick(v);
    	navigate(true);
    }

	private String getHref() {
		return mHref;
	}

	private static void runExpression(OnNavigateListener navigator, String exp) {
		if (navigator != null) {
			if (exp.indexOf("show_alert(") == 0) {
				String str = exp.replace("show_alert('", "");
				str = str.replace("')", "");
				navigator.showAlert(str);
			} else if (exp.indexOf("wf://") == 0) {
				navigator.doWFCommand(Uri.parse(exp));
			}
		}
	}

	/**
	 * Uses the trimmed text content. When that is empty, it falls back to the first img's alt,
	 * then to its title, and returns "" when there is no img.
	 */
	public static String getLinkText(Node linkElement){

		String text = Utility.getText(linkElement).trim();
		if(text.isEmpty()){
			ArrayList<Node> images = linkElement.getElementsByTagName("img");
			if(images.size() == 0) return "";

			Node img = images.get(0);
			if(img.hasAttribute("alt"))
				text = img.getAttribute("alt").trim();

			if(text.isEmpty()){
				if(img.hasAttribute("title"))
					text = img.getAttribute("title").trim();
				if(text == "")
					text = "";
			}
		}

		return text;

	}

	public String getLinkText(){
		return getLinkText(mElement);
	}

	@Override
	public String getButtonText() {
		return getLinkText();
	};

	@Override
	public void replaceContent(Node el) {
		// i should check the wf_style
		String wf_style = el.getAttribute("wf_style");
		Logging.d("WfScript", el.toString());
		// Only the first onload style found on the current link is carried into the new wf_style,
		// and only when the new value lacks it as a substring. If the current link has "onload"
		// and the new value holds "onload_background", nothing is appended.
		if(wf_style != null){
			if(hasStyle("onload_background") && (wf_style.indexOf("onload_background") < 0 )){
				wf_style += " onload_background";
			}else if(hasStyle("onload_foreground") && (wf_style.indexOf("onload_foreground") < 0)){
				wf_style += " onload_foreground";
			}else if(hasStyle("onload") && (wf_style.indexOf("onload") < 0)){
				wf_style += " onload";
			}
			el.setAttribute("wf_style", wf_style);
		}

		if( mButton != null ){ // simple button

			// The element's children are replaced by one text node, so mElement.getText(), used
			// when progress ends, returns the new label.
			String linkText = getLinkText(el);

			TextNode tn = new TextNode(mElement.mDocument, linkText);
			mElement.mChildNodes.clear();
			mElement.mChildNodes.add(tn);

			if(el.hasWfStyle("underline")){
				setUnderlineText(linkText);
			}else{
				mButton.setText(linkText);
			}

			// adjust the button width, height, margin, padding
			int[] dimen = getDimension(mButton, (mContainerWidth - mPadding*2));
			int w = dimen[0] + mPadding*2;
			int h = dimen[1]; // the dimension we are using

	    	if(w < dimen[1]) w = dimen[1];

	    	if(mElement.hasAttribute("width")){
		    	String styleWidth = mElement.getAttribute("width");
		    	if(styleWidth.equals("fill_parent")){
		    		w = mContainerWidth;
		    	}
	    	}

	    	if(mElement.hasAttribute("wf_height")){
		    	String styleHeight = mElement.getAttribute("wf_height");
		    	if(styleHeight.equals("fill_parent")){
		    		h = LinearLayout.LayoutParams.FILL_PARENT;
		    	}
	    	}

			// check if it's disabled or not
			String disabled = el.getAttribute("disabled");
			// Any disabled attribute, even an empty one, disables the button and stops it taking
			// focus.
			if(disabled == null){

				mButton.setEnabled(true);
				mButton.setFocusable(true );
				mDisabled = false;
			}else{

				mButton.setEnabled(false);
				mButton.setFocusable(false );
				mDisabled = true;
			}

			// The stock background is applied only when no bgcolor attribute is set, which keeps a
			// custom color.
			if(!mElement.hasAttribute("bgcolor")){
				if(mDisabled){
					mButton.setBackgroundResource(UI.ButtonDisabledResId);
				}else{
					mButton.setBackgroundResource(UI.ButtonNormalResId);
				}
			}

			mButton.setLayoutParams( new LinearLayout.LayoutParams(w, h) );
	    	mButton.setPadding(mPadding, mPadding, mPadding, mPadding);


		}else if(mImageButton != null){
			// check if it's disabled or not
			String disabled = el.getAttribute("disabled");
			if(disabled == null){
				mImageButton.setEnabled(true);
				mImageButton.setFocusable(true);
				mDisabled = false;
			}else{
				mImageButton.setEnabled(false);
				mImageButton.setFocusable(false );
				mDisabled = true;
			}

			// The new element's first img supplies the normal, focus and selected sources. The
			// cached bitmaps are cleared so getImage loads them again.
			ArrayList<Node> imagesInNewLinkElement = el.getElementsByTagName("img");
			if(imagesInNewLinkElement.size() > 0){
				// if the new link element has img
				Node newImg = imagesInNewLinkElement.get(0);
				if(newImg.hasAttribute("src")) mImageNode.setAttribute("src", newImg.getAttribute("src"));
				if(newImg.hasAttribute("wf_on_focus_src")) mImageNode.setAttribute("wf_on_focus_src", newImg.getAttribute("wf_on_focus_src"));
				if(newImg.hasAttribute("wf_on_selected_src")) mImageNode.setAttribute("wf_on_selected_src", newImg.getAttribute("wf_on_selected_src"));
				mImage = mOnFocusImage = mOnSelectedImage = null;
				this.getImage();
				Logging.d("child", "a link "+this.getSrc().toString());
			}else if(el.getAttribute("src") != null){
				// if there's no image inside the new link element but there's a src attr
				String newSrc = el.getAttribute("src");
				mImage = null;
				this.mImageNode.setAttribute("src", newSrc);
				this.getImage();
			}
		}else if(this.mIsToolbarButton){
			// A toolbar item takes a clone of the new element as its own element, then refreshes
			// its menu title from it.
			Element newElement = (Element)Element.cloneNode(this.mElement.mDocument, el);
			this.mElement = newElement;
			if( mMenuItem != null ) mMenuItem.setTitle(getLinkText());
		}

		// The merged style goes onto whichever element is current, which for a toolbar item is the
		// clone. Clearing mStylesParsed makes the styles get parsed again.
		if(wf_style != null){
			this.mElement.setAttribute("wf_style", wf_style);
			this.mStylesParsed = false;
		}

		/* if it is inside a table cell, use replaceContent to let the
		 * table row modify the cell
		 */
		Logging.d("WfScript", el.toString());
		String href = el.getAttribute("href");
		Logging.d("WfScript", "mHref = " +  mHref + " " + (el.getAttribute("href") == null) + " " + this.toString());
		// The href changes only when the new element has one, and it is trimmed like in the
		// constructor.
		if(href != null) this.mHref = href.trim();

		// A link inside a table cell passes its href to the row as the wf_href of a synthetic
		// node, and that href may be null.
		if( this.mParentUIElement instanceof UITableCellElement){
			UITableCellElement cell = (UITableCellElement)this.mParentUIElement;
			UITableRowElement row = null;
			if( cell != null )
				row = (UITableRowElement)cell.mParentUIElement;
			if( row != null ){
				Node cell_wf_href = new Node(el.mDocument, 1);
				cell_wf_href.setAttribute("wf_href", href);
				row.replaceContent(cell_wf_href);
			}
		}

		super.replaceContent(el);

	}

	@Override
	public void replaceContent(ElementStatement statement){
		super.replaceContent(statement);
		String target = statement.getFunction();
		String value = statement.getValue();
		if("src".equals(target)){
    		if( mImageNode != null ){
	    		String old_src = mImageNode.getAttribute(target);
	    		// The image reloads only when src actually changes; an image without src takes it.
	    		if( old_src == null || !old_src.equals(value)){
	    			mImageNode.setAttribute(target, value);
	    			this.mImage = null;
	    			this.getImage();
	    		}
    		}

		}else if("href".equals(target)){
			// Unlike the node path, a scripted href is stored untrimmed, and the whole statement
			// is forwarded to the row.
			mHref = value;
			if( this.mParentUIElement instanceof UITableCellElement){
				UITableCellElement cell = (UITableCellElement)this.mParentUIElement;
				UITableRowElement row = null;
				if( cell != null )
					row = (UITableRowElement)cell.mParentUIElement;
				if( row != null ){
					row.replaceContent(statement);
				}
			}

		}else if("text".equals(target)){

		}else if("navigate".equals(target) && "true".equals(value)){
			navigate(true);
		}else{
			Logging.w("WfScript", "Not Implemented");
		}

	}

}
