/*
 * Turns a form's inputs into a navigation request, and first steps through popup-style inputs one
 * at a time. submit() asks the next entry of mPopupInputList to pop up. It advances mPopupIndex
 * itself only for inputs that are not barcode, camera or file inputs. Once the list is used up, it
 * resets the indices, saves local camera images, builds the target URI (with the query string for
 * GET), hands it to the navigator and runs any onclick expressions. getHttpEntity builds a
 * url-encoded or multipart body from the same inputs, and both paths skip inputs that
 * isValidEntity rejects.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.FormElement;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.http.CustomInputStreamBody;
import wf.rosetta_nomap.ui.custom.CustomViewFactory;
import wf.rosetta_nomap.utils.Logging;

/**
 * UIFormElement representing form in UI layer.
 *
 */
public class UIFormElement
	extends UIElement
{
	public ArrayList<UIRadioInputElement> mRadioInputList = new ArrayList<UIRadioInputElement>();
	/**
	 * Popup-style inputs in the order they were added; submit() visits them in that order.
	 */
	public ArrayList<UIInputElement> mPopupInputList = new ArrayList<UIInputElement>();
	
	/**
	 * Reset to -1 by resetPopupIndex together with mPopupIndex.
	 */
	public int mPopupSelectIndex = -1;
	public int mPopupBarcodeIndex = -1;
	/**
	 * Camera inputs whose image is saved to a file just before the form is sent, if isLocal() is
	 * true.
	 */
	public ArrayList<UICameraInputElement> mLocalAlbumCameraList = new ArrayList<UICameraInputElement>();

	/**
	 * Form navigator.
	 */
	private OnNavigateListener mNavigator;
	public UISubmitInputElement mClickedSubmitButton;
	public FormElement mForm;

	public UIFormElement(Element element,
		UIElement parentUIElement,
		OnNavigateListener nav)
	{
		super(element, parentUIElement);
		mClickedSubmitButton = null;
		mNavigator = nav;
		mForm = (FormElement) element;
		// Links the FormElement back to this UI form so inputs can reach it through mForm.mUIForm.
		mForm.mUIForm = this;
		mSupportReplaceContent = true;
	}

	/**
	 * Construct a form UI element.
	 */
	@Override
	public void preConstructUI(Context context, int width)
	{
		super.preConstructUI(context, width);
	}
	
	@Override
	public void  dispose() {
		// Empties and releases both lists and drops the navigator and clicked-button references
		// before the base cleanup.
		mLocalAlbumCameraList.clear();
		mPopupInputList.clear();
		mPopupInputList = null;
		mNavigator = null;
		mLocalAlbumCameraList = null;
		mClickedSubmitButton = null;
		super.dispose();
	}

	/**
	 * Get the action URL to be submitted.
	 */
	public String getAction()
	{
		// An absent action gives "", so the base URI alone is used below.
		return mElement.hasAttribute("action") ? Utility.XmlRestore(mElement.getAttribute("action")) : "";
	}

	/**
	 * Get the form data encoding type.
	 */
	public String getEnctype()
	{
		// Lower-cased; defaults to the url-encoded type when the attribute is absent.
		return mElement.hasAttribute("enctype") ? mElement.getAttribute("enctype").toLowerCase() : "application/x-www-form-urlencoded";
	}

	/**
	 * Get the submission type such as HTTP GET or HTTP POST.
	 */
	public String getMethod()
	{
		return mElement.hasAttribute("method") ? mElement.getAttribute("method").toLowerCase() : "get";
	}
	
	public void resetPopupIndex() {
		mPopupSelectIndex = -1;
		mPopupBarcodeIndex = -1;
		mPopupIndex = -1;
	}
	
	/**
	 * Position of the last popup input already handled; -1 means none, so submit() starts with
	 * entry 0.
	 */
	public int mPopupIndex = -1;
	
	public void submit() {
		// Example: with two popup inputs, index -1 shows entry 0. Once the index reaches 1, 2 > 2
		// fails and the form is actually sent.
		if (mPopupInputList.size() > mPopupIndex + 1) {
			UIInputElement item = mPopupInputList.get(mPopupIndex + 1);
			// barcode, camera and file inputs advance the index themselves once their result arrives
			if (item instanceof UIBarcodeElement ||
					item instanceof UICameraInputElement ||
					item instanceof UIFileInputElement) {
			} else {
				mPopupIndex++;
			}
			item.popup();
		} else {
			// Reset before sending so a later submit starts the popup sequence from the first
			// input again.
			resetPopupIndex();
			for (int i=0; i<mLocalAlbumCameraList.size(); i++) {
				if (mLocalAlbumCameraList.get(i).isLocal()) {
					mLocalAlbumCameraList.get(i).saveImageToFile();
				}
			}
			
			Uri uri = Utility.buildRelativeUrl(
					mElement.mDocument.mBaseUri, getAction());
			Uri.Builder uriBuilder = uri.buildUpon();
			boolean validGetAction = true;
			String method = getMethod();
			Hashtable<String, String> params = new Hashtable<String, String>();
			if (method.equalsIgnoreCase("get")) {
				uriBuilder.encodedQuery(buildQueryString(0));
				uri = uriBuilder.build();
				// performGetAction can return false to stop navigation, and can put extra pairs
				// into params that are appended below. For POST, params stays empty and
				// validGetAction stays true.
				validGetAction = CustomViewFactory.performGetAction(uri, mElement, params);
			}
			
			if (validGetAction) {
				Enumeration<String> keys = params.keys();
				while(keys.hasMoreElements()) {
					String key = keys.nextElement();
					String value = params.get(key);
					uriBuilder.appendQueryParameter(key, value);
				}
				uri = uriBuilder.build();
				int cacheType = OnNavigateListener.CACHE_NORMAL;
				// force_fetch wins over fetch when both styles are present; otherwise the normal
				// cache mode is used.
				if (hasStyle("force_fetch"))
				{
					cacheType = OnNavigateListener.CACHE_FORCE_FETCH;
				}
				else if (hasStyle("fetch"))
				{
					cacheType = OnNavigateListener.CACHE_FETCH;
				}
				
				mNavigator
					.onNavigate(getMethod(), uri, this, getNavigationType(this), cacheType, null, true);
				// Runs only after navigation has been requested. Each ';'-separated part is
				// trimmed and run in order.
				if (mElement.hasAttribute("onclick")) {
					String onclick = mElement.getAttribute("onclick");
					String[] expressions = onclick.split(";");
					for (int i = 0; i < expressions.length; i++) {
						runExpression(expressions[i].trim());
					}
				}
			}
		}
	}
	
	private void runExpression(String exp) {
		if (exp.indexOf("show_alert(") == 0) {
			exp = exp.replace("show_alert('", "");
			exp = exp.replace("')", "");
			mNavigator.showAlert(exp);
		} else if (exp.indexOf("wf://") == 0) {
			mNavigator.doWFCommand(Uri.parse(exp));		
		}
	}
	
	/**
	 * Joins name=value pairs in mElements order, with both sides Uri-encoded after
	 * Variable.replace on the value; ttl is not used. Example: name q, value "a b" gives q=a%20b.
	 * Contact inputs append their own pairs.
	 */
	public String buildQueryString(int ttl)
	{
		StringBuffer sb = new StringBuffer();
		int added = 0;
		boolean add;
		ArrayList<UIInputElement> elements = mForm.mElements;
		int length = elements.size();
		for (int i = 0; i < length; i++)
		{
			UIInputElement input = elements.get(i);
			add = isValidEntity(input);
			if (add)
			{
				if (input.mType.equals("contact"))
				{
					// The count of pairs already written decides the separator, so skipped inputs
					// leave no stray '&'.
					if (added > 0)
					{
						sb.append('&');
					}
					((UIContactInputElement)input).buildQueryString(sb);
					
					added++; 
				}
				else
				{
					String name = input.getName();
					if (!name.equals("")) // ignore inputs with an empty name
					{
						if (added > 0)
						{
							sb.append('&');
						}
						sb.append(Uri.encode(name));
						sb.append('=');
						sb.append(Uri.encode(Variable.replace((String) input.getValue(), mElement.mDocument.mBaseUri)));
					
						added++;
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Leaves out unchecked checkboxes and radios, and every submit input except the clicked one;
	 * all other types pass.
	 */
	public boolean isValidEntity(UIInputElement input)
	{
		boolean add = true;
		if (input.mType.equals("checkbox"))
		{
			if (!((UICheckboxInputElement) input).isChecked())
			{ // Do not send un-checked checkbox.
				add = false;
			}
		}
		else if (input.mType.equals("radio"))
		{
			if (!((UIRadioInputElement) input).isChecked())
			{ // Do not send un-checked radio box.
				add = false;
			}
		}
		else if (input.mType.equals("submit"))
		{
			// Compared by identity; when no button was clicked, no submit input is sent.
			if (mClickedSubmitButton != input) // do not include other submit inputs
			{
				add = false;
			}
		}
		return add;
	}

	public HttpEntity getHttpEntity(int ttl) throws UnsupportedEncodingException
	{
		HttpEntity requestContent = null;
		boolean add;
		ArrayList<UIInputElement> elements = mForm.mElements;
		int length = elements.size();
		// Any other enctype, compared ignoring case, produces a multipart body. Unlike
		// buildQueryString, inputs with empty names are not skipped here.
		if (getEnctype().equalsIgnoreCase("application/x-www-form-urlencoded"))
		{
			
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(length);
			for (int i = 0; i < length; i++)
			{
				UIInputElement input = elements.get(i);
				Logging.d("radio", input.mElement.toString() + " " + input.mType);
				add = isValidEntity(input);
				if (add)
				{
					if (input.mType.equals("contact"))
					{
						((UIContactInputElement) input).buildBasicNameValuePair(params);
					}
					else
					{
						Logging.d("radio", "input's Name" + input.getName());
						
						params.add(new BasicNameValuePair(input.getName(),
								Variable.replace((String) input.getValue(), mElement.mDocument.mBaseUri)));
					}
				}
			}
			
			requestContent = new UrlEncodedFormEntity(params, "utf-8");
		}
		else
		{
			MultipartEntity entity = new MultipartEntity();
			for (int i = 0; i < length; i++)
			{
				UIInputElement input = elements.get(i);
				add = isValidEntity(input);
				if (add)
				{
					if (input.mType.equals("contact"))
					{
						((UIContactInputElement) input).buildMultipart(entity);
					}
					else if (input instanceof UIFileInputElement)
					{
						UIFileInputElement fileEl = (UIFileInputElement) input;
						InputStream fp = fileEl.getValueStream();
						// The length is found by reading the file through a second stream. The
						// part is added only when a stream opened, which needs a selected URI and
						// a successful open.
						long contentLength = fileEl.getContentLength();
						if (fp != null)
						{
							CustomInputStreamBody value = new CustomInputStreamBody(
								fp, Variable.replace(fileEl.getFilename(), mElement.mDocument.mBaseUri), contentLength);
							entity.addPart(input.getName(), value);
						}
					}
					else if (input instanceof UICameraInputElement){
						UICameraInputElement fileEl = (UICameraInputElement) input;
						// A local camera input sends only its file name as a text part; otherwise
						// its image is uploaded as a stream, like a file input.
						if (fileEl.isLocal()) {
							StringBody value = new StringBody(Variable.replace(fileEl.getFileName(), mElement.mDocument.mBaseUri));
							entity.addPart(input.getName(), value);
						} else {
							InputStream fp = fileEl.getValueStream();
							long contentLength = fileEl.getContentLength();
							if (fp != null) {
								CustomInputStreamBody value = new CustomInputStreamBody(
									fp, Variable.replace(fileEl.getFilename(), mElement.mDocument.mBaseUri), contentLength);
								entity.addPart(input.getName(), value);
							}
						}
					}
					else
					{	
						StringBody value = new StringBody(Variable.replace(
								(String) input.getValue(), mElement.mDocument.mBaseUri));
						entity.addPart(input.getName(), value);
					}
				}
			}
			requestContent = entity;
		}
		return requestContent;
	}
}
