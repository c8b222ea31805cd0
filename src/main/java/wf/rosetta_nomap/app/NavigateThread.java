package wf.rosetta_nomap.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

import wf.rosetta.script.RemoteStatement;
import wf.rosetta.script.WfScript;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.hardware.BackgroundAudio;
import wf.rosetta_nomap.hardware.DownloadImage;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.http.AnalyticHook;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.ui.UIElement;
import wf.rosetta_nomap.ui.UIFormElement;
import wf.rosetta_nomap.ui.UIIFrameElement;
import wf.rosetta_nomap.ui.custom.CustomViewFactory;
import wf.rosetta_nomap.utils.Localization;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class NavigateThread extends Thread {
	private static final String YOU_TUBE_HOST = "youtube.com";

	public static String sSmartoneTranscodeHost = "";
	/**
	 * Fixed address under which the generated in-app browser page is handed to requestUrlComplete.
	 */
	public static Uri sWfBrowserLink = Uri
			.parse("http://n68122ukw4b9933925e35dvio52507wu3zwn24uin40gt822j1.com/browserd01r32h462x285ud019c0x5jlrh28j9");

	/**
	 * Read only just before the request is made; when set, no request is sent and run turns the
	 * progress bar off.
	 */
	boolean mCancelled = false;
	/**
	 * Lets a DATA_UPDATE on an already shown screen still use the big progress indicator when the
	 * user started it.
	 */
	boolean mUserTriggered = false;
	/**
	 * When true, the roaming prompt is skipped even for a check_roaming element.
	 */
	public boolean mIgnoreRoaming = false;
	public boolean mIgnoreDataUsageAlert = true;
	String mMethod;
	Uri mUri;
	UIElement mElement;
	int mNavType;
	RosettaController mController;
	Bundle mBundle;
	int mCacheType;
	Screen mScreen;

	public NavigateThread(String method, Uri uri, UIElement element,
			int navType, int cacheType, RosettaController controller, Bundle bundle,
			Screen screen, boolean userTriggered) {
		mMethod = method;
		mUri = uri;
		mElement = element;
		mNavType = navType;
		mController = controller;
		mBundle = bundle;
		mCacheType = cacheType;
		mScreen = screen;
		mUserTriggered = userTriggered;
	}

	/**
	 * Copies only the request fields; mCancelled, mIgnoreRoaming and mIgnoreDataUsageAlert go back
	 * to their defaults (false, false, true).
	 */
	public NavigateThread(NavigateThread obj) {
		this(obj.mMethod, obj.mUri, obj.mElement, obj.mNavType, obj.mCacheType,
				obj.mController, obj.mBundle, obj.mScreen, obj.mUserTriggered);
	}
	
	
	/**
	 * Parks the alert's two answer codes and this same thread object in the controller, then asks
	 * the handler to show the roaming alert and hide the progress bar; run returns right after
	 * without calling afterRun.
	 */
	private void handleNetworkRoaming() {
		mController._tmpMessagePos = RosettaController.RELOAD_NAVIGATE_THREAD;
		mController._tmpMessageNeg = -1;
		// The controller keeps this thread so the navigation can be rerun after the roaming
		// prompt.
		mController._tmpReloadNavigateThread = this;
		mController.mHandler.sendEmptyMessage(RosettaController.SHOW_ROAMING_ALERT);
		mController.mHandler.sendEmptyMessage(RosettaController.DISABLE_PROGRESS_BAR);
	}

	/**
	 * Unlike the roaming case, a fresh copy is stored, with mIgnoreDataUsageAlert set so that
	 * running the copy passes the data-usage check; the copy's mIgnoreRoaming is false, so roaming
	 * is checked again.
	 */
	private void handleDataUsage() {
		mController._tmpNavigateThread = new NavigateThread(this);
		mController._tmpNavigateThread.mIgnoreDataUsageAlert = true;
		mController.mHandler.sendEmptyMessage(RosettaController.SHOW_DATA_USAGE_ALERT);
		mController.mHandler.sendEmptyMessage(RosettaController.DISABLE_PROGRESS_BAR);
	}
	
	private void handleTelephone (String url) {
		String s = url.replace("tel://", "tel:");
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(s));
		mController.onIntent(intent, -1);
		removeThread();
	}
	
	private void handleSMS (String url) {
		String s = url.replace("sms://", "sms:");
		s = s.replace("sms:", "smsto:");
		int i = s.indexOf('?');
		String smsUri =  i>=0 ? s.substring(0, i) : s;
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsUri) );
		// The body comes from the query of mUri, which run already reparsed from the substituted
		// URL. An opaque sms: URI has none to read (today's Uri throws instead of giving null).
		String body = mUri.isHierarchical() ? mUri.getQueryParameter("body") : null;
		if (body != null) intent.putExtra("sms_body", body);
		mController.onIntent(intent, -1);
	}
	
	private void handleWebView (Document doc) {
			String html = getInAppBrowserHtmlString(doc, mUri);
			mController.requestUrlComplete(sWfBrowserLink,
					new StringReader(html), new NavigateObject(OnNavigateListener.BROWSER, 0, 0, null, null));	
	}
	
	/**
	 * Builds a one-div page whose webview src is the target URL. English documents get no meta
	 * tag; Chinese gives CHT, Japanese JP, and any other language an empty language value. e.g. a
	 * Chinese document and u = a?q="x" give <html><meta language="CHT"/><body><div
	 * wf_type="webview" wf_style="from_browser_launched" src="a?q=%22x%22"></div></body></html>.
	 */
	static String getInAppBrowserHtmlString (Document doc, Uri u) {
		String lan_attr = "";
		// Non-English documents get a language meta tag
		if (doc.mLanguage != Localization.ENGLISH) {
			String langStr = "";
			if (doc.mLanguage == Localization.CHINESE) {
				langStr = "CHT";
			}
			if (doc.mLanguage == Localization.JAPANESE) {
				langStr ="JP";
			}
			lan_attr = String.format("<meta language=\"%s\"/>", langStr);
		}
		String str = "<html>%s<body><div wf_type=\"webview\" wf_style=\"from_browser_launched\" src=\"%s\"></div></body></html>";
		str = String.format(str, new Object[]{lan_attr, encodeAttributeUrl(String.valueOf(u))});
		return str;
	}
	
	/**
	 * Escapes only these four characters, so the URL cannot close the double-quoted src attribute
	 * or start a tag; '&' and every other character pass through unchanged.
	 */
	private static String encodeAttributeUrl(String url) {
		StringBuilder sb = new StringBuilder(url.length());
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			switch (c) {
			case '"':
				sb.append("%22");
				break;
			case '\'':
				sb.append("%27");
				break;
			case '<':
				sb.append("%3C");
				break;
			case '>':
				sb.append("%3E");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private void handleMail (String url) {
		Uri uri = Uri.parse(url);
		// Account info: the authority of mailto://a@b; a plain mailto:a@b has it (and any query)
		// in its scheme-specific part
		String email = uri.isHierarchical() ? uri.getAuthority() : uri.getEncodedSchemeSpecificPart();
		// Query
		String subject = "";
		String body = "";
		if (uri.isHierarchical()) {
			body = uri.getQueryParameter("body");
			subject = uri.getQueryParameter("subject");
		}
		// Intent for sending
		Intent i;
		if (email == null)
			i = new Intent(android.content.Intent.ACTION_SENDTO,
					Uri.parse("mailto:"));
		else
			i = new Intent(android.content.Intent.ACTION_SENDTO,
					Uri.parse("mailto:" + email));
		if (subject != null) {
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null) {
			i.putExtra(android.content.Intent.EXTRA_TEXT, body);
		}
		mController.onIntent(i, -1);
	}
	
	/**
	 * Does nothing unless show is set. wait chooses ENABLE_PROGRESS_BAR over DISABLE_PROGRESS_BAR.
	 */
	private void showBigLoad(boolean show, boolean wait) {
		final int BIG_LOAD = wait ? RosettaController.ENABLE_PROGRESS_BAR : RosettaController.DISABLE_PROGRESS_BAR;
		if (show) {
			mController._tmpShowBig = true;// Tmp hack.
			mController.mHandler.sendEmptyMessage(BIG_LOAD);
		}
	}
	
	/**
	 * Roaming wins when both apply: only its prompt is shown, though either one makes this return
	 * true and stops run. Without an element nothing is checked and the result is false.
	 */
	private boolean handleRoamingAndDataUsage() {
		boolean ret = false;
		if (mElement != null) {
			boolean showRoaming = mElement.hasStyle("check_roaming")
					&& !mIgnoreRoaming && mController.isNetworkRoaming();
			// mIgnoreDataUsageAlert starts true, so this alert appears only after a caller clears
			// it.
			boolean showDataUsage = mElement.hasStyle("data_usage_alert")
					&& !mIgnoreDataUsageAlert;

			ret = showRoaming || showDataUsage;
			if (showRoaming) {
				handleNetworkRoaming();
			} else if (showDataUsage) {
				handleDataUsage();
			}
		}
		return ret;
	}
	
	public void run() {
		String url = mUri.toString();

		// Background navigations are not tracked; others log the URL as given, before variable
		// substitution.
		if (!Utils.hasNavigationType(mNavType, OnNavigateListener.NAVIGATION_BACKGROUND)) {
			AnalyticHook.track(url.trim());
		}
		// Handle variable
		
		boolean show = Variable.hasVariableName(url, "gps");
		// Progress messages bracket the substitution only when the URL uses the gps variable;
		// otherwise showBigLoad sends nothing.
		showBigLoad(show, true);
		// [wf:qs:NAME] reads the query of the link's page, or of the URL itself without a link.
		url = Variable.replace(url, mElement != null ? mElement.mElement.mDocument.mBaseUri : Uri.parse(url));
		showBigLoad(show, false);
		
		Logging.d("RequestURL", "Navigate: run: "+url +" "+mUri.toString());
		
		// Reparsed so the scheme, host, extension and SMS body checks below all see the
		// substituted URL.
		mUri = Uri.parse(url);

		// Handling network/data roaming
		if (handleRoamingAndDataUsage()) {
			removeThread();	
			return;
		}

		// Handling telephone call or Intent
		boolean handled = false;
		// Case-sensitive prefix tests: TEL:123 is not caught here and goes on to the later paths.
		if (url.indexOf("tel:") == 0) {// Phone call
			handleTelephone(url);
			handled = true;
		} else if (url.indexOf("sms:") == 0) {
			handleSMS(url);	
			handled = true;
		} else if (url.indexOf("mailto:") == 0) {
			handleMail(url);
			handled = true;
		} else if (url.indexOf("wf://") == 0) {// WF command
			mController.doWFCommand(mUri);
			mController.mHandler.sendEmptyMessage(RosettaController.DISABLE_PROGRESS_BAR);
			handled = true;
		}
		if (handled) {
			afterRun();
			return;
		}
		
		if (YOU_TUBE_HOST.equals(mUri.getHost())) {
			Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
			mController.onIntent(intent, -1);
			afterRun();
			return;
		}
		
		// Handle in-app webview or external browser
		if (handleBrowser()) {
			afterRun();
			return;
		}

		// Handle load_script
		if (mElement != null) {
			// Styles are tested in this order and the first match wins; a non-empty target
			// attribute sends the link to handleIFrame, which counts as handled even when no
			// matching iframe loads anything.
			handled = true;// Tag belows are for javascript & image,
			if (mElement.hasStyle("load_script")) {
				loadScript(url);
			} else if (mElement.hasStyle("background_audio")) {
				backgroundAudio();
			} else if (mElement.hasStyle("in_app_background_audio")) {
				backgroundAudio(true);
			} else if (mElement.hasStyle("download_photo")) {
				downloadImage(url);
			} else if (!mElement.mElement.getAttribute("target", "").equals(
					"")) {
				handleIFrame();
			} 
			else {
				handled = false;
			}
			if (handled) {
				afterRun();
				return;
			}
		}
		String ext = getExtension();
		
		// An empty extension skips handleVideo; a non-media extension makes it return false so the
		// page is requested below.
		if (!ext.equals("") && handleVideo(ext)) {
			afterRun();
			return;
		}
		
		try {
			int navType = mNavType;
			// UI-only flag added on top of the base type, e.g. UPDATE_SCREEN + DATA_UPDATE reduces
			// to DATA_UPDATE; only this local copy loses it, and the NavigateObject still gets
			// mNavType with the flag.
			if (navType >= OnNavigateListener.UPDATE_SCREEN) {// These are only for UI purpose
				navType -= OnNavigateListener.UPDATE_SCREEN;
			}
			// The progress bar is raised only when a tab is selected or UI.HasInitialLoading is
			// set, and never for background navigations.
			if (mController.mTabSelectedIndex >= 0 || UI.HasInitialLoading) {
				if (navType != OnNavigateListener.NAVIGATION_BACKGROUND) {
					// _tmpShowBig is cleared only for a DATA_UPDATE on an already shown screen
					// that the user did not start; every other case asks for the big indicator.
					boolean doNotShowBig = (navType == OnNavigateListener.DATA_UPDATE)
							&& (mController.getCurrentScreen() != null)
							&& !mUserTriggered;		
					mController._tmpShowBig = !doNotShowBig;// Tmp hack
					mController.mHandler.sendEmptyMessage(RosettaController.ENABLE_PROGRESS_BAR);	
					Logging.d("ProgressBar", mUri.toString());
					Logging.d("RequestURL", "ENABLE_PROGRESS_BAR "+mUri.toString());
				}
			}
			// When no request goes out (cancelled, or a post rejected by a custom view) the bar
			// raised above is turned off here.
			if (!controllerRequestUrl()) {
				mController.mHandler.sendEmptyMessage(RosettaController.DISABLE_PROGRESS_BAR);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		afterRun();
		return;
	}

	/**
	 * BROWSER requires a non-null mElement, whose document supplies the page language;
	 * BROWSER_LAUNCHED hands the URL to an external app; any other type returns false.
	 */
	private boolean handleBrowser() {
		boolean ret = true;
		if (mNavType == OnNavigateListener.BROWSER) {
			handleWebView(mElement.mElement.mDocument);
		} else if (mNavType == OnNavigateListener.BROWSER_LAUNCHED) {
			Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
			mController.onIntent(intent, -1);
		} else {
			ret = false;
		}
		return ret;
	}

	private String getExtension() {
		// Add support for video like mp4, wmv, mp3 so that it will use proper
		// app for it
		String ext = MimeTypeMap.getFileExtensionFromUrl(mUri.toString());
		String u = mUri.toString();
		if (u.endsWith(".mp4") || u.endsWith(".wmv") || u.endsWith(".mp3")) {
			ext = u.substring(u.length() - 3);
		}
		String scheme = mUri.getScheme();
		if ("rtsp".equals(scheme)) {
			ext = "rtsp";
		}
		return ext;
	}
	
	/**
	 * Returns true when an external app was launched, or when no app could be found and an error
	 * was shown. Every video type is sent as video/mp4, with request code INTENT_MEDIA_PLAYER.
	 */
	private boolean handleVideo (String ext) {
		boolean ret = true;
		try {
			String mimetype = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(ext);
			if (ext.equals("3gp"))
				mimetype = "video/3gpp"; // Special case
			if (mimetype != null
					&& (mimetype.indexOf("audio") >= 0 || mimetype
							.indexOf("video") >= 0)) {
				// Launch other app
				if (mimetype.startsWith("video"))
					mimetype = "video/mp4"; // Special case
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(mUri, mimetype);
				mController.onIntent(intent, RosettaController.INTENT_MEDIA_PLAYER);
			} else {
				// rtsp URLs arrive here when no audio or video type is found, and are sent with
				// data only, leaving the choice of player to the system.
				if (ext.equals("rtsp")) {
					// Launch other app
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(mUri);
					mController.onIntent(intent, RosettaController.INTENT_MEDIA_PLAYER);
				} else {
					ret = false;
				}
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			mController.showError(mUri, Localization.getInstance().get(
					Localization.NO_DEFAULT_PROGRAM_ERROR));
		}
		return ret;
	}

	/**
	 * Returns true when the request was handed to the controller. For post, mElement must be a
	 * UIFormElement; its entity from getHttpEntity(0) may be replaced by CustomViewFactory, and a
	 * null replacement cancels the request.
	 */
	private boolean controllerRequestUrl() throws UnsupportedEncodingException {
		boolean ret = false;

		NavigateObject navObj = new NavigateObject(mNavType, mCacheType,
				getDocId(), mBundle, mScreen);
		HttpEntity entity = null;
		String method = "get";

		boolean validAction = true;

		if (mMethod.equalsIgnoreCase("post")) {
			UIFormElement formElement = (UIFormElement) mElement;
			entity = formElement.getHttpEntity(0);

			// Let custom views replace the post entity
			if (mElement != null) {
				HttpEntity postEntity = CustomViewFactory.performPostAction(
						mUri, entity, mElement.mElement);
				validAction = (postEntity != null);

				if (validAction) {
					entity = postEntity;
				}
			}
		}

		if (!mCancelled && validAction) {
			mController.requestUrl(this, method, mUri, entity, navObj);
			ret = true;
		}

		return ret;
	}

	/**
	 * Falls back to 0 when the element, its DOM element or its document is missing.
	 */
	private int getDocId() {
		int docId = 0;
		if (mElement != null && mElement.mElement != null
				&& mElement.mElement.mDocument != null) {
			docId = mElement.mElement.mDocument.mUUID;
		}
		return docId;
	}

	/**
	 * The target names an element id on this screen; if it is missing or not an iframe nothing
	 * loads. Otherwise RequestManager fetches the page straight into the iframe, with the form
	 * entity only for post, and a failed encoding sends no body.
	 */
	private void handleIFrame() {
		String target = mElement.mElement.getAttribute("target");
		UIElement uiEl = mScreen.mIDUIElements.get(target);
		if (uiEl != null && uiEl instanceof UIIFrameElement) {
			UIIFrameElement iFrame = (UIIFrameElement) uiEl;
			HttpEntity postdata = null;
			NavigateObject navObj = new NavigateObject(mNavType, mCacheType,
					getDocId(), mBundle, mScreen);
			if (mMethod.equalsIgnoreCase("post")) {
				try {
					postdata = ((UIFormElement) mElement)
							.getHttpEntity(0);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			RequestManager.getPage(mUri, postdata, navObj.mDocId,
					navObj.mCacheType, navObj, iFrame);

			iFrame.setIsLoading();
		}
	}

	private void downloadImage(String url) {
		DownloadImage di = new DownloadImage(mController, mController, url);
		di.start();
	}

	/**
	 * The player is shared through getInstance; the in-app flag is set before each stopOrPlay, and
	 * force_play and audio_repeat are read from the link's styles.
	 */
	private void backgroundAudio(boolean in_app) {
		// Get or create the player

		BackgroundAudio ba = BackgroundAudio.getInstance(mController);
		ba.setInApp(in_app);
		// Play or stop the player
		ba.stopOrPlay(mController, mUri.toString(),
				mElement.hasStyle("force_play"), mElement
						.hasStyle("audio_repeat"));
		// Finish the original activity
		if (mController.mIsPopup && mElement != null
				&& mElement.hasStyle("close_popup")) {
			mController.mActivity.finish();
		}
	}

	private void backgroundAudio() {
		backgroundAudio(false);
	}

	/**
	 * Builds a one-statement script equal to a load of type script for the URL, marks it parsed,
	 * and executes it on the UI thread against the link's document.
	 */
	private void loadScript(String url) {
		// Load script with no ui screen
		WfScript script = new WfScript(mElement.mElement.mDocument);
		RemoteStatement statement = new RemoteStatement(script);
		statement.setFunction("load");
		statement.setType("script");
		statement.setCacheType(mCacheType);
		statement.setNavType(mNavType);
		statement.setUrl(url);
		statement.setParsed();
		script.setStatement(statement);

		Logging.d("WfScript", WfScript.toStringBuffer(script).toString());

		// Execute the script
		script.executeInUiThread(WfScript.EVENT_DEFAULT);
	}

	public void removeThread() {
		removeThread(this);
	}

	/**
	 * Synchronizes on the controller's mNavigatingThreads, since other navigations remove
	 * themselves from the same list.
	 */
	public void removeThread(NavigateThread nt) {
		synchronized (mController.mNavigatingThreads) {
			mController.mNavigatingThreads.remove(nt);
		}
	}

	public void afterRun() {
		// removeThread, this is used for case that this behavior drop out the
		// function earlier, e.g load_script with
		// no return value
		removeThread();

		// Close if this is popup
		if (mController.mIsPopup && mElement != null
				&& mElement.hasStyle("close_popup")) {
			mController.mActivity.finish();
		}
	}

}
