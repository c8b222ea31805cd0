package wf.rosetta_nomap.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewDatabase;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.Toast;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpEntity;

import wf.rosetta.script.AppStatement;
import wf.rosetta.script.RemoteStatement;
import wf.rosetta.script.WfScript;
import wf.rosetta.script.WfTimerManager;
import wf.rosetta_nomap.constants.OnLocationManagerListener;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.db.DBProvider;
import wf.rosetta_nomap.db.DBUILayout;
import wf.rosetta_nomap.hardware.BackgroundAudio;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.FormElement;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.Parser;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.http.AnalyticHook;
import wf.rosetta_nomap.http.CacheProvider;
import wf.rosetta_nomap.http.FetchCacheProvider;
import wf.rosetta_nomap.http.ImageMemoryCacheManager;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.PermanentCacheManager;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.http.SmartAdManager;
import wf.rosetta_nomap.notepad.NotePadActivity;
import wf.rosetta_nomap.ui.FixedProgressDialog;
import wf.rosetta_nomap.ui.OnIntentListener;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.OnToastListener;
import wf.rosetta_nomap.ui.OnUpdateUIListener;
import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.ui.TabPage;
import wf.rosetta_nomap.ui.TextViewTextColor;
import wf.rosetta_nomap.ui.UIAudioElement;
import wf.rosetta_nomap.ui.UIButtonElement;
import wf.rosetta_nomap.ui.UIElement;
import wf.rosetta_nomap.ui.UIFormElement;
import wf.rosetta_nomap.ui.UIHiddenInputElement;
import wf.rosetta_nomap.ui.UIImageElement;
import wf.rosetta_nomap.ui.UILinkElement;
import wf.rosetta_nomap.ui.UISimpleTextDialog;
import wf.rosetta_nomap.ui.UISubmitInputElement;
import wf.rosetta_nomap.ui.UITabHost;
import wf.rosetta_nomap.ui.UITabWidget;
import wf.rosetta_nomap.ui.UITableElement;
import wf.rosetta_nomap.ui.UITextInputElement;
import wf.rosetta_nomap.ui.UIWebViewElement;
import wf.rosetta_nomap.ui.UpdateUIHandler;
import wf.rosetta_nomap.ui.custom.CustomViewFactory;
import wf.rosetta_nomap.utils.Localization;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

/**
 * Implements the navigation, response, UI-update, intent, tab, location, toast and dismiss
 * callbacks itself, so helpers and UI elements are given this one instance for all of them.
 */
public class RosettaController implements
		OnNavigateListener, OnResponseListener, UpdateUIHandler, OnIntentListener,
		TabHost.TabContentFactory, TabHost.OnTabChangeListener,
		OnLocationManagerListener, OnToastListener, DialogInterface.OnDismissListener
{
	/**
	 * These four fields record the state the options menu was last built for, so
	 * onPrepareOptionsMenu can skip rebuilding while the loading state, the selected tab and the
	 * current screen stay the same.
	 */
	private boolean mMenuIsLoading = false;
	private Menu mMenu = null;
	private int mMenuTabSelectedIndex = -1;
	private Screen mMenuScreen = null;

	public boolean mInitialized = false;

	/**
	 * Replaced in the constructor by a name derived from the start URL; because it is static, the
	 * most recently constructed controller sets it for every user.
	 */
	public static String PREFS_NAME_ROSETTA = "ROSETTA";
	public static int sStatusBarHeight = 0;
	private static final String TAG = "MAIN";
	
	public Activity mActivity;
	public LinearLayout mMainView;
	public ScrollView _tmpBodyView;
	public String mStartUrl;
	public Bitmap mSplashImage;
	public ImageView mSplashImageView;
	public UITabHost mTabHost;
	public UITabWidget mTabWidget;
	public int mTabHeight;
	public Object mInitializedLock = new Object();
	/**
	 * Holds one TabPage per tab. mTabSelectedIndex indexes into it and is -1 when no tab is
	 * selected; many methods call get with that index without a bounds check, so they need a
	 * selected tab to exist.
	 */
	protected ArrayList<TabPage> mTabPages = new ArrayList<TabPage>(5);
	public int mTabSelectedIndex = -1;
	/**
	 * mIsLoading is true while a foreground page request is in flight; it and mLoadingThread are
	 * set and cleared under this lock in requestUrl, unlockLoadingThread and
	 * unlockLoadingAndRefresh.
	 */
	protected Object mIsLoadingLock = new Object();
	public boolean mIsLoading = false;
	public RequestThread mLoadingThread = null;
	/**
	 * Set when LOAD_STARTURL first navigates and saved with the instance state, so a recreated
	 * activity rebuilds its tabs from the saved stacks instead of loading the start URL again.
	 */
	private boolean mStartUrlStartLoaded = false;
	public boolean mRoamingChecked = false;
	public boolean mDataUsageChecked = true;
	public boolean mNeedSplashScreen = true;
	public boolean mNeedPromptExit = false;
	public boolean mIsPopup = false;
	public boolean mTemplateEffect = true;
	public boolean mCloseByGoingToIntent = false;
	public Intent mCloseIntent = null;
	public RosettaDataUpdate mDataUpdate = null;
	public boolean mNeedSmartAd = false;
	public boolean mLargeScreen = false;
	protected Animation mShake = null;
	protected RosettaNetworkRoaming mRoaming = null;
	protected RosettaTab mTab = null;
	protected RosettaWfCommand mWfCommand = null;
	protected RosettaDataUsage mDataUsage = null;
	protected RosettaScreenManager mScreenManager = null;
	/**
	 * Listeners waiting for UPDATE_UI; every access synchronizes on the list itself.
	 */
	private ArrayList<OnUpdateUIListener> _tmpUIListeners = new ArrayList<OnUpdateUIListener>();
	public boolean _tmpShowBig = true;
	/**
	 * The _tmp fields here are one-slot mailboxes: a caller stores a value and posts a message,
	 * and handleControllerMessages reads the value. A second store before the message is handled
	 * replaces the first.
	 */
	public String _tmpReason;
	public NavigateThread _tmpReloadNavigateThread = null;
	public int _tmpMessagePos = -1;
	public int _tmpMessageNeg = -1;
	public NavigateThread _tmpNavigateThread = null;
	public String _tmpRedirectUrl = null;
	public String _tmpRedirectWfStyle = "";
	/**
	 * Unlike the single slots, these queues keep one entry per posted message, so several show,
	 * hide, command, node-update or alert requests can wait at once; each handled message removes
	 * at most one entry.
	 */
	public ConcurrentLinkedQueue<UIElement> _tmpShowElementIds = new ConcurrentLinkedQueue<UIElement>();
	public ConcurrentLinkedQueue<UIElement> _tmpHideElementIds = new ConcurrentLinkedQueue<UIElement>();
	private MyPhoneStateListener mPhoneStateListener;
	private TelephonyManager mTelephonyManager;
	/**
	 * Changed only by toggleBackgroundMusic, which sets mPaused to the opposite of mNeedPause, as
	 * the initial values already are.
	 */
	private boolean mNeedPause = true;
	private boolean mPaused = false;
	/**
	 * The single progress dialog that onCreateDialog creates once and reuses.
	 */
	private FixedProgressDialog mProgressDialog = null;
	public ConcurrentLinkedQueue<Uri> _tmpWfCommandUris = new ConcurrentLinkedQueue<Uri>();
	/**
	 * Each NavigateThread started here is added to this list so orientation changes and onDestroy
	 * can cancel it through its mCancelled flag.
	 */
	public ArrayList<NavigateThread> mNavigatingThreads = new ArrayList<NavigateThread>();
	public ConcurrentLinkedQueue<Node> _tmpDataUpdateNodes = new ConcurrentLinkedQueue<Node>();
	public ConcurrentLinkedQueue<UIElement> _tmpInvisibleUIElements = new ConcurrentLinkedQueue<UIElement>();
	public ConcurrentLinkedQueue<AppStatement.AlertBundle> _tmpMultiAlertBundles = new ConcurrentLinkedQueue<AppStatement.AlertBundle>();
	public UISimpleTextDialog _tmpAlertDialog = null;
	/**
	 * Parallel queues: the next script is run with the next event code, so a producer has to add
	 * to both queues in the same order.
	 */
	public ConcurrentLinkedQueue<WfScript> _tmpWfScripts = new ConcurrentLinkedQueue<WfScript>();
	public ConcurrentLinkedQueue<Integer> _tmpWfScriptsEvent = new ConcurrentLinkedQueue<Integer>();
	/**
	 * Message codes for mHandler, handled in handleControllerMessages; helpers post them through
	 * sendEmptyMessage.
	 */
	public static final int CLOSE_SPLASH_SCREEN = 0;
	public static final int UPDATE_UI = 1;
	public static final int TEST_SAVE_STATE = 2;
	public static final int CONSTRUCT_SCREEN = 2;
	public static final int BUILD_TAB = 3;
	public static final int DISABLE_PROGRESS_BAR = 4;
	public static final int ENABLE_PROGRESS_BAR = 5;
	public static final int SHOW_ALERT = 6;
	public static final int START_LOCATION_MANAGER = 7;
	public static final int STOP_LOCATION_MANAGER = 8;
	public static final int TOAST = 9;
	public static final int PRE_LAUNCH = 10;
	public static final int LOAD_STARTURL = 11;
	public static final int CLOSE_ACTIVITY = 12;
	public static final int REFRESH_PAGE = 13;
	public static final int UPDATE_DATA = 14;
	public static final int SCROLL_TO_BOTTOM = 15;
	public static final int RELOAD_NAVIGATE_THREAD = 16;
	public static final int SHOW_ROAMING_ALERT = 17;
	public static final int SHOW_DATA_USAGE_ALERT = 18;
	public static final int REDIRECT = 19;
	/**
	 * Guards LOAD_STARTURL so the start URL is navigated at most once until resetStartUrl clears
	 * the flag.
	 */
	private boolean mLoadStartUrl = false;
	public static final int BLINK_ELEMENT = 20;
	public static final int SHOW_ELEMENT = 21;
	public static final int HIDE_ELEMENT = 22;
	public static final int LOAD_STARTURL_RESET = 24;
	public static final int WF_COMMAND = 25;
	public static final int CLOSE_APP = 26;
	public static final int UPDATE_DATA_WITH_NODE = 27;
	public static final int ELEMENT_INVISIBLE = 28;
	public static final int SHOW_PROGRESS_BAR = 29;
	public static final int HIDE_PROGRESS_BAR = 30;
	public static final int SHOW_MULTI_ALERT = 31;
	public static final int EXECUTE_WF_SCRIPT = 32;

	public static final int NEXT_TEST_CASE_ID = 0;
	
	/**
	 * Dialog id passed to showDialog and dismissDialog and answered by onCreateDialog.
	 */
	public static final int DIALOG_PROGRESS = 0;
    public static final int MENU_EXIT = 3;
	
    /**
     * Request codes for onIntent: the media player is started without waiting for a result, the
     * notepad with one.
     */
    public static final int INTENT_MEDIA_PLAYER = 11;
    public static final int INTENT_NOTEPAD = 12;
    	
	/**
	 * Creates a controller without the evaluation timer.
	 */
	public RosettaController(String startUrl, Bitmap splashImage)
	{
		this(startUrl, splashImage, false);
	}

	public RosettaController(String startUrl, Bitmap splashImage, boolean isEvaluation)
	{
		// The helpers are created first and each one keeps this controller; the delegating methods
		// further down forward to them.
		mDataUpdate = new RosettaDataUpdate(this);
		mRoaming = new RosettaNetworkRoaming(this);
		mTab = new RosettaTab(this);
		mWfCommand = new RosettaWfCommand(this);
		mDataUsage = new RosettaDataUsage(this);
		mScreenManager = new RosettaScreenManager(this);
		
		// Static hook through which scripts reach the controller; onDestroy clears it.
		WfScript.sController = this;
		
		// mActivity has not been set yet here, so setActivity supplies the context later if the
		// static is still null.
		PermanentCacheManager.sContext = mActivity;
		mStartUrl = startUrl;
		// A null start URL throws a NullPointerException from convertUrlToPrefName.
		PREFS_NAME_ROSETTA = convertUrlToPrefName(mStartUrl);
		
		mSplashImage = splashImage;
		
		if (isEvaluation)
			enableEvaluationTimer();
	}
	
	/**
	 * Shows the evaluation notice after 1 second and then every 10 minutes (600000 ms). onStop
	 * cancels the timer, and a cancelled java.util.Timer cannot be rescheduled, so the notices
	 * stop for this controller.
	 */
	private void enableEvaluationTimer()
	{
		mEvaluationTimer = new Timer();
		mEvaluationTimer.scheduleAtFixedRate(mEvaluationCopyTask, 1000, 10 * 60 * 1000);
	}
	
	private Timer mEvaluationTimer;
	/**
	 * Runs on the Timer's own thread; showError only posts messages to mHandler, so the toast
	 * itself appears on the handler's thread. Each run also clears the loading flag through
	 * showError.
	 */
	TimerTask mEvaluationCopyTask = new TimerTask() {
		@Override
		public void run() {
			RosettaController.this.showError(null, UI.Message.EvaluationCopy);
		}
	};
	
	public static String convertUrlToPrefName(String url)
	{
		return url.replace(" ", "")
				  .replace(".", "")
				  .replace(":", "")
				  .replace("/", "")
				  .replace("?", "")
				  .replace("&", "")
				  .replace("=", "")
				  .replace("%", "")
				  .replace("_", "")
				  .replace("-", "")
				  .toUpperCase();
	}
	

	public void updateData(Document doc, Screen s)
	{
		mDataUpdate.updateData(doc, s);
	}
	
	public void updateDataWithNode(Node n)
	{
		mDataUpdate.updateDataWithNode(n);
	}
	
	/**
	 * Has to run before onCreate, which reads mActivity. The permanent cache context is filled
	 * only if nothing set it before.
	 */
	public void setActivity(Activity act)
	{
		mActivity = act;

		if (PermanentCacheManager.sContext == null)
			PermanentCacheManager.sContext = act;
	}

	/**
	 * Keeps one FixedProgressDialog for DIALOG_PROGRESS: it creates the dialog on first use, later
	 * only refreshes its localized message, and returns null when the dialog is already showing or
	 * for any other id.
	 */
	public Dialog onCreateDialog(int id) {
    	
    	Localization localization = Localization.getInstance();
    	String message = localization.get(Localization.LOADING);
    	Dialog dialog = null;
    	
    	
        switch(id) {
        case DIALOG_PROGRESS:
        	if (mProgressDialog == null)
        	{
        		FixedProgressDialog progressDialog = new FixedProgressDialog(mActivity);
	            progressDialog.setMessage(message);
	            progressDialog.setIndeterminate(true);
	            progressDialog.setCancelable(false);
	            dialog = progressDialog;
	            mProgressDialog = progressDialog;
        	}
        	else if (!mProgressDialog.isShowing())
        	{
        		mProgressDialog.setMessage(message);
        		dialog = mProgressDialog;
        	}
            break;
        default:
            break;
        }
        return dialog;
    }
    
    /**
     * Re-reads the localized loading text so a language change appears the next time the dialog is
     * shown.
     */
    public void updateDialogContent()
    {
    	if (mProgressDialog != null)
    	{
    		Localization localization = Localization.getInstance();
    		mProgressDialog.setMessage(localization.get(Localization.LOADING));
    	}
    }
    
    /**
     * The top edge of the window's visible frame equals the height taken by the status bar.
     */
    public static int getStatusBarHeight(Activity act)
    {
    	Rect r = new Rect();
    	Window w = act.getWindow();
    	w.getDecorView().getWindowVisibleDisplayFrame(r);
    	return r.top;
    }

	public void onCreate(Bundle savedInstanceState)
	{
		Logging.d("TIME", "Rosetta.OnCreate->Start"
				+ Long.toString(System.currentTimeMillis() % 100000));

		Activity act = mActivity;
		// requestWindowFeature has to come before setContentView, which createMainView calls
		// further down; Android refuses window features requested after content has been set.
		act.requestWindowFeature (Window.FEATURE_INDETERMINATE_PROGRESS);

		// Only the first controller becomes the global location and toast target; onDestroy
		// releases them only while they still point at this controller.
		if (Variable.cLocationManListener == null)
		{
			Variable.cLocationManListener = this;
			Variable.cToaster = this;
		}
		
		sStatusBarHeight = RosettaController.getStatusBarHeight(act);
		
		// The static providers get the application context before any request or database use
		// below.
		initializeContext(act.getApplicationContext());

		if (Screen.cController == null)
			Screen.cController = this;
		

		updateOrientation(act);
		
		RosettaBugReporter.initializeBugReporter(act);
		
		mMainView = createMainView(act);

		initializePhoneStateListener(act);
		
		DisplayMetrics dm = Utils.getDisplayMetrics(act);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		// Dimensions are stored portrait-first; see updateScreenDimension.
		updateScreenDimension(width, height);

		// The user-agent pixel string is taken before any swap, e.g. "480x800" for a 480 by 800
		// display.
		RequestThread.UA_PIXELS = String.format("%dx%d", width, height);
		
		Logging.d("State", Integer.toString(width));
		
		Logging.d("State", "Before TextNormal:" + Float.toString(UI.TextSizeNormal));
		Logging.d("State", "Before TextResizedf:" + Boolean.toString(UI.TextResized));
		// Text sizes are scaled once per process: UI.TextResized is static, so a recreated
		// activity does not multiply them again. A width of 320 pixels is the reference and needs
		// no scaling.
		if (width != 320 && !UI.TextResized)
		{
			UI.TextResized = true;
			scaleStyleByScreenWidth(width);
			
		}

		// Example: a density of 1.5 gives 1.5 * 160 / 72, about 3.33.
		Screen.cDpiRatio = dm.density*160.0/72.0;
		Logging.d("State", "DPI: " + Float.toString(dm.xdpi));
		Logging.d("State", "After TextNormal:" + Float.toString(UI.TextSizeNormal));
		Logging.d("State", "After TextResized:" + Boolean.toString(UI.TextResized));
		
		// On recreation, restoreState rebuilds the tabs or posts LOAD_STARTURL itself, so once the
		// start URL had loaded, the splash screen and pre-launch are skipped by the early return.
		if (savedInstanceState == null)
		{
			// Create from scratch
			Intent it = act.getIntent();
			Bundle b = it.getExtras();
		}
		else
		{
			restoreState(savedInstanceState);
			
			if (mStartUrlStartLoaded)
				return;
		}

		if (mNeedSplashScreen)
		{
			showSplashScreen(dm.widthPixels, dm.heightPixels);
		}

		// CLOSE_SPLASH_SCREEN leads to onPreLaunch and then to LOAD_STARTURL, so the first
		// navigation starts from the message loop after onCreate has returned.
		mHandler.sendEmptyMessage(CLOSE_SPLASH_SCREEN);
		if (mNeedSmartAd)
			SmartAdManager.getInstance(mStartUrl);
		
		RosettaPushReceiver.register(mActivity);
	}

	/**
	 * The splash view fills mMainView until removeSplashScreen takes it out.
	 */
	private void showSplashScreen(int width, int height) 
	{
		mSplashImageView = createSplashImageView(mActivity, width, height);
		mMainView.addView(mSplashImageView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	}

	/**
	 * Swaps the values so Screen.cWidth is the shorter side: a 800 by 480 display is stored as
	 * width 480 and height 800.
	 */
	private static void updateScreenDimension(int width, int height) 
	{
		if (width > height)
		{
			int tmp = width;
			width = height;
			height = tmp;
		}

		Screen.cWidth = width;
		Screen.cHeight = height;
	}

	/**
	 * Records the starting orientation in Screen.cOrientationLandscape, which
	 * onConfigurationChanged and displayDocument later compare against or overwrite.
	 */
	private static void updateOrientation(Activity act)
	{
		WindowManager wm = (WindowManager)act.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
	    
	    if(display.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
	    {
	    	Screen.cOrientationLandscape = true;
	    }
	    else
	    {
	    	Screen.cOrientationLandscape = false;
	    }
	}

	/**
	 * Builds a full-size vertical LinearLayout and makes it the activity content; resetTabs calls
	 * this again to replace a view tree that held the tab host.
	 */
	private LinearLayout createMainView(Activity act) 
	{
		LinearLayout mainView = new LinearLayout(act);
		mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mainView.setOrientation(LinearLayout.VERTICAL);
		act.setContentView(mainView);
		return mainView;
	}

	/**
	 * Hands the application context to the static cache, request and database helpers, creates the
	 * CookieSyncManager that onResume, onStart and onDestroy use, and turns on cookie acceptance.
	 */
	private void initializeContext(Context context) 
	{
		Variable.cContext = context;
		CacheProvider.assignContext(context);
		FetchCacheProvider.sContext = context;
		RequestManager.sContext = context;
		DBProvider.assignContext(context);
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().setAcceptCookie(true);
	}

	/**
	 * ratio is width / 320. Example: width 480 gives 1.5, so the paddings become 15 and 7 and each
	 * text size grows by half; width 240 gives 0.75, so the paddings drop to 5 and 3 and the text
	 * shrinks to three quarters. Screen.cRatio keeps the ratio for later pixel math such as popup
	 * margins and the title bar height.
	 */
	private void scaleStyleByScreenWidth(int width) 
	{
		double ratio = width/320.0;
		Screen.cPaddingTop = ratio < 1 ? 5 : 15;
		Screen.cPaddingBottom = ratio < 1 ? 5 : 15;
		Screen.cPaddingLeft = ratio < 1 ? 5 : 15;
		Screen.cPaddingRight = ratio < 1 ? 5 : 15;

		UIButtonElement.sPadding = ratio < 1 ? 3 : 7;
		UISubmitInputElement.sPadding = ratio < 1 ? 3 : 7;
		UITableElement.sTitlePadding = ratio < 1 ? 3 : 7;

		UI.TextSizeBig *= ratio;
		UI.TextSizeNormal *= ratio;
		UI.TextSizeSmall *= ratio;

		Screen.cRatio = ratio;
	}

	/**
	 * Decodes a bitmap from resources only when the constructor got none. CENTER shows the image
	 * unscaled, and a UI.SplashScreenBgColor of 0 leaves the background untouched.
	 */
	private ImageView createSplashImageView(Activity act, int width, int height)
	{
		ImageView imgView = new ImageView(act);
		
		if (mSplashImage == null)
			mSplashImage = createSplashImage(act, width, height);
		
		imgView.setScaleType(ImageView.ScaleType.CENTER);
		imgView.setImageBitmap(mSplashImage);
		
		if (UI.SplashScreenBgColor != 0)
			imgView.setBackgroundColor(UI.SplashScreenBgColor);
		
		return imgView;
	}

	/**
	 * Listens for call state changes; a SecurityException is printed and startup carries on, and
	 * onDestroy unregisters only when both fields are set.
	 */
	private void initializePhoneStateListener(Activity act)
	{
		try
		{
			mTelephonyManager = (TelephonyManager)act.getSystemService(Context.TELEPHONY_SERVICE);
			mPhoneStateListener = new MyPhoneStateListener(this);
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The Rect only carries numbers: left and top hold the target size, right and bottom the image
	 * size, and after Utils.resizeAspectRatio right and bottom are read back as the scaled width
	 * and height.
	 */
	private Bitmap createSplashImage(Context context, int width, int height)
	{
		Bitmap splashImage = BitmapFactory.decodeResource(context.getResources(), UI.SplashScreenResId);
		
		Rect r = new Rect();

		r.left = width;
		r.top = height;
		
		r.right = splashImage.getWidth();
		r.bottom = splashImage.getHeight();
		
		Utils.resizeAspectRatio(r, mLargeScreen);

		return Bitmap.createScaledBitmap(splashImage, r.right, r.bottom, true);
	}

	/**
	 * Tears down in this order: navigation state and pending messages, telephony, stored HTTP auth
	 * and session cookies, caches and database helpers, script timers, navigation threads and
	 * audio, and finally the static hooks, each released only if it still refers to this
	 * controller.
	 */
	public void onDestroy()
	{
		navigationReset();
		// Drops every pending message and callback so no queued UI work runs against the views
		// being torn down.
		mHandler.removeCallbacksAndMessages(null);

		if (mPhoneStateListener != null && mTelephonyManager != null)
		{
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mPhoneStateListener.dispose();
			mPhoneStateListener = null;
			mTelephonyManager = null;
		}
		
		// Clears saved HTTP auth credentials and session cookies, then syncs so the cookie store
		// reflects the removal.
		WebViewDatabase database = WebViewDatabase.getInstance(mActivity);
		database.clearHttpAuthUsernamePassword();
		CookieManager.getInstance().removeExpiredCookie();
		CookieManager.getInstance().removeSessionCookie();
		CookieSyncManager.getInstance().sync();
		ImageMemoryCacheManager.clear();
		CacheProvider.releaseDBHelper(mActivity.getApplicationContext());
		FetchCacheProvider.releaseDBHelper();
		WfTimerManager.disposeAll();
		stopAllNavigations();
		DBProvider.releaseDBHelper(mActivity);
		BackgroundAudio.getInstance(this).dispose();
		
		if (Variable.cLocationManListener != null && Variable.cLocationManListener.equals(this))
			Variable.cLocationManListener = null;
		
		if (Variable.cToaster != null && Variable.cToaster.equals(this))
			Variable.release();
		
		PermanentCacheManager.clear();
		
		if (Screen.cController != null && Screen.cController.equals(this))
			Screen.cController = null;
		
		RosettaScreenManager.release();
		
		// Removes message codes 0 to 49 once more, a range that covers every code defined above.
		for (int i = 0; i < 50; i++)
			mHandler.removeMessages(i);
		
		WfScript.sController = null;
		// A page whose screen message was dropped above never restarts the requests it stopped.
		RequestManager.start();
	}
    
    /**
     * Clearing mShake stops blinking while paused; only audio that plays in-app is stopped.
     */
    public void onPause()
    {
    	mShake = null;
    	
    	// Pause background audio
    	stopInAppBackgroundMusic();
    }
    
    public void onResume()
    {
    	CookieSyncManager.getInstance().startSync();
    	
    	// -1 means no blink animation resource, and blinkView then does nothing.
    	if (UI.BlinkResId != -1)
    		mShake = AnimationUtils.loadAnimation(mActivity.getApplicationContext(), UI.BlinkResId);

    	// Resume background audio
    	BackgroundAudio.getInstance(this).start();
    	WfTimerManager.start();
	}
    
    /**
     * Android calls onStart before onResume, so cookie syncing is stopped here and started again
     * once onResume runs.
     */
    public void onStart()
    {
    	CookieSyncManager.getInstance().stopSync();
    }
    
    public void onStop()
    {
    	if (mEvaluationTimer != null)
    		mEvaluationTimer.cancel();
    }
    
	/**
	 * Starts the HTTP request for a NavigateThread; a cancelled thread is dropped silently. For
	 * foreground loads the check and the set of mIsLoading happen in one locked block, so only one
	 * foreground request passes at a time and a second returns without fetching. Background and
	 * data-update loads skip the flag but still replace mLoadingThread.
	 */
	public synchronized void requestUrl(NavigateThread nt, String method, Uri uri, HttpEntity postdata, NavigateObject navObj)
	{
		// If NavigateThread was stopped
		if (nt.mCancelled)
		{
			return;
		}
		
		synchronized (mIsLoadingLock)
		{
			int navType = navObj.mNavType;
			// Types at or above UPDATE_SCREEN carry the update-screen flag added to the base type;
			// subtracting gives the base, e.g. UPDATE_SCREEN + DATA_UPDATE becomes DATA_UPDATE.
			navType = navType >= UPDATE_SCREEN ? navType-UPDATE_SCREEN : navType;
			// If already loading a page
			if (navType != NAVIGATION_BACKGROUND
					&& navType != DATA_UPDATE)
			{
				if (mIsLoading)
					return;
		
				mIsLoading = true;
			}
			
			// The result comes back through onRequestSuccess or onRequestFailed with navObj as the
			// user object; mLoadingThread is kept so unlockLoadingAndRefresh can trash the
			// request.
			mLoadingThread = RequestManager.getPage(
					uri, 
					postdata, 
					navObj.mDocId,
					navObj.mCacheType,
					navObj,
					this);
		}
	}
	
	/**
	 * The response is expected to be a Reader and the user object the NavigateObject given in
	 * requestUrl; any other types throw ClassCastException.
	 */
	@Override
	public void onRequestSuccess(
			Uri uri,
			Object obj,
			Object userObj) 
	{
		requestUrlComplete(
				uri,
				(Reader)obj, 
				(NavigateObject)userObj);
	}
	
	@Override
	public void onRequestFailed(
			Uri uri,
			String reason,
			Object userObj) 
	{
		// A foreground failure shows the connection error, which also clears the loading flag, and
		// closes the activity when no tab exists yet, as when the first page fails. Background
		// failures stay silent. In both cases the current screen's periodic refresh is scheduled
		// again.
		NavigateObject navObj = (NavigateObject)userObj;
		
		int navType = navObj.mNavType;
		navType = navType >= UPDATE_SCREEN ? navType-UPDATE_SCREEN : navType;
		if (navType != NAVIGATION_BACKGROUND)
		{
			Localization localization = Localization.getInstance();
			showError(uri, localization.get(Localization.CONNECTION_FAIL));
			finishIfNoTab(uri);
		}

		refreshScreen();
	}
	
	/**
	 * Schedules the next automatic refresh only for a screen with a positive refresh period.
	 */
	private void refreshScreen()
	{
		Screen s = getCurrentScreen();
		if (s != null && s.mRefreshPeriod > 0)
		{
			delayRefresh(s.mRefreshPeriod, s.mRefreshWfStyle);
		}
	}
	
	/**
	 * finish sits in finally so the activity still closes if the 200 ms sleep is interrupted; the
	 * sleep blocks whichever thread called this.
	 */
	private void finishIfNoTab(Uri uri)
	{
		if (mTabPages.size() == 0)
		{
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}finally {
				mActivity.finish();
			}
		}
	}
	
	/**
	 * Hides the progress UI, shows the reason as a long toast through SHOW_ALERT and releases the
	 * loading flag so new navigations are accepted; uri is not read. _tmpReason is one slot, so
	 * two errors posted before the handler runs both show the second reason.
	 */
	public void showError(Uri uri, String reason)
	{
		mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);

		_tmpReason = reason;
		mHandler.sendEmptyMessage(SHOW_ALERT);
		unlockLoadingThread();
	}
	
	public void unlockLoadingThread()
	{
		synchronized (mIsLoadingLock)
		{
			mIsLoading = false;
			mLoadingThread = null;
		}
	}
	
	/**
	 * Can be called from any thread because the toast is shown by the TOAST message; it shares the
	 * _tmpMsg and _tmpDuration slots with onToast.
	 */
	public void showAlert(String message) 
	{
		_tmpMsg = message;
		_tmpDuration = Toast.LENGTH_LONG;
		mHandler.sendEmptyMessage(TOAST);
	}
	
	public void blinkElement(Uri uri)
	{
		String wfId = uri.getQueryParameter("wf_id");
		
		if (wfId != null)
		{
			Message msg = new Message();
			Bundle bundle = new Bundle();
			
			bundle.putString("wf_id", wfId);
			msg.what = BLINK_ELEMENT;
			msg.setData(bundle);
			
			Logging.d("Blink", wfId);
			
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Looks the id up both in the current screen and in the tab widget, so a matching view in
	 * either place blinks.
	 */
	public void blinkElement(String wfId)
	{
		Screen screen = getCurrentScreen();
		if (screen != null)
			blinkElement(screen, wfId);

		if (mTabWidget != null)
			blinkElement(mTabWidget.mIDTextViews, mTabWidget.mIDUIElements, wfId);
	}
	
	/**
	 * Either map may be null; a match as a text view and a match as a UI element both blink.
	 */
	private void blinkElement(
			Hashtable<String, TextViewTextColor> idTextViews,
			Hashtable<String, UIElement> idUIElements,
			String wfId)
	{
		TextViewTextColor v = idTextViews == null ? null : idTextViews.get(wfId);
		UIElement uiEl = idUIElements == null ? null : idUIElements.get(wfId);
		if (v != null)
		{
			blinkView(v.mTextView);
		}

		if (uiEl != null)
		{
			blinkView(uiEl.getView());
		}
	}
	
	/**
	 * mShake is null before onResume, after onPause, or when no blink resource is set, and then
	 * nothing animates.
	 */
	private void blinkView(View v)
	{
		if (v != null && mShake != null)
			v.startAnimation(mShake);
	}
	
	public void blinkElement(Screen screen, String wfId)
	{
		Hashtable<String, TextViewTextColor> idTextViews = screen.mIDTextViews;
		Hashtable<String, UIElement> idUIElements = screen.mIDUIElements;
		
		blinkElement(idTextViews, idUIElements, wfId);
	}
	
	/**
	 * Sends a parsed document to one of these outcomes: background preload, refusal of a tab page,
	 * a new tab set, dropping a result whose screen has lost its document, a newly built screen,
	 * or a data update on an existing screen. A new Screen is built on the calling thread and
	 * handed over through _tmpScreen and CONSTRUCT_SCREEN; a data update goes through
	 * _tmpUpdateDataDoc and UPDATE_DATA.
	 */
	public void displayDocument(
			Document doc,
			NavigateObject navObj) 
	{
		int navType = navObj.mNavType;
		final int cacheType = navObj.mCacheType;
		Bundle b = navObj.mBundle;
		Screen s = navObj.mScreen;
		
		Logging.d("TIME", "Rosetta.displayDocument->Start"
				+ Long.toString(System.currentTimeMillis() % 100000));
		
		// Fetched copies are marked CACHE_FETCH whether the request used fetch or force fetch.
		if (cacheType == CACHE_FETCH || cacheType == CACHE_FORCE_FETCH)
			doc.mCacheType = CACHE_FETCH;
		
		Logging.d("TIME", "end parse html "
				+ Long.toString(System.currentTimeMillis() % 100000));
		
		doc.mIsUpdateScreen = false;
		// Moves the update-screen flag into doc.mIsUpdateScreen; onLoaded later calls updateScreen
		// for such documents.
		if (navType >= UPDATE_SCREEN)
		{
			doc.mIsUpdateScreen = true;
			navType -= UPDATE_SCREEN;
		}
		
		// Background loads only request the page's images and run its onload handling; no screen
		// is built.
		if (navType == NAVIGATION_BACKGROUND)
		{
			doc.mIsBackground = true;
			handleNavigationBackground(doc);
			onLoaded(doc);
			RequestManager.start();
		}
		else if (navType != NAVIGATION_RESET && doc.mTabElement != null && mTabSelectedIndex >= 0)
		{
			showAlert(UI.Message.TabFail);
			mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
			unlockLoadingThread();
			RequestManager.start();
		}
		else
		{
			// If tab exists
			if (doc.mTabElement != null)
			{
				mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
				unlockLoadingThread();
				RequestManager.start();
				sendBuildTabMessage(navType, doc, null, null, null, -1);
			}
			else
			{
				// The target screen still exists but has no document, so the result is dropped
				// after releasing the loading flag.
				if (s != null && s.mDoc == null)
				{
					unlockLoadingThread();
					RequestManager.start();
				}
				else
				{
					// If data update and has same template
					if (s == null
							|| navType != DATA_UPDATE
							|| (s.mDoc.mTemplate != null && doc.mTemplate != null && !s.mDoc.mTemplate.equals(doc.mTemplate)))
					{
						DisplayMetrics dm = Utils.getDisplayMetrics(mActivity);
	
						int width = dm.widthPixels;
						int height = dm.heightPixels;
						
						boolean async = UI.AsyncRender;
							
						
						if (navType == POPUP_CENTER ||
							navType == POPUP_BOTTOM ||
							navType == POPUP_PUSHED_CENTER ||
							navType == POPUP_PUSHED_BOTTOM)
						{
							// Popups lose a 20-unit margin scaled by Screen.cRatio. Example: a 480
							// by 800 display with cRatio 1.5 and a PopupRatio of 0.8 gives 450 by
							// 610. Popups always render synchronously.
							width = (int) (width - Screen.cRatio*20);
							height = (int) (height*UI.PopupRatio - 20*Screen.cRatio);
							async = false;
						}
						else
						{
							if (mIsPopup)
							{
								width = (int) (width-Screen.cRatio*20);
							}
						}
						
						// Clear toolbar buttons
						doc.mToolbarButtons.clear();

						// The orientation flag follows the size actually given to the screen, so a
						// popup's reduced height can change it.
						if (width > height)
							Screen.cOrientationLandscape = true;
						else
							Screen.cOrientationLandscape = false;
						
						Screen screen = new Screen(
								doc,
								width,
								height);
			
						if (navType == DATA_UPDATE)
						{
							// Set navigate type to new fresh load, 
							// if it's updating a new screen
							if (navObj.mScreen != null)
								navType = 0;
							
							screen.mIsDataUpdate = true;
						}
						
						
						
						saveMapState();
						Logging.d("TIME", "start construct screen "
								+ Long.toString(System.currentTimeMillis() % 100000));
						// constructUI runs on whichever thread called displayDocument; async
						// follows UI.AsyncRender except for popups.
						screen.constructUI(mActivity, this, this, this, b, async);
						Logging.d("TIME", "end construct screen "
								+ Long.toString(System.currentTimeMillis() % 100000));
						// One pending slot: another displayDocument before CONSTRUCT_SCREEN is
						// handled replaces the screen, and sendBuildTabMessage also writes
						// _tmpNavType.
						_tmpScreen = screen;
						_tmpNavType = navType;
						Logging.d("TIME", "Rosetta.displayDocument->End"
								+ Long.toString(System.currentTimeMillis() % 100000));
						
						mHandler.sendEmptyMessage(CONSTRUCT_SCREEN);
					}
					else
					{
						// Same template, so s is reused and only its data is refilled on the UI
						// thread.
						_tmpUpdateDataDoc = doc;
						doc.mScreen = s;
						
						_tmpUpdateDataScreen = s;
						Logging.d("TIME", "start update data "
								+ Long.toString(System.currentTimeMillis() % 100000));
						mHandler.sendEmptyMessage(UPDATE_DATA);
					}
				}
			}
		}
	}
	
	/**
	 * Parses the response, expands wf source nodes, finds special nodes, parses scripts, applies
	 * the popup height meta, optionally appends an ad, adds or removes the title bar, and passes
	 * the document to displayDocument. Any exception along the way is logged, the request manager
	 * is restarted, a format error is shown and null is returned.
	 */
	public Document requestUrlComplete(
			Uri uri,
			Reader html,
			NavigateObject navObj)
	{
		Document document;
		try {
			// Stop request timeout
			RequestManager.stop();
			
			document = Parser.parse(html, uri);
			if (document.mHasWFSource)
				DBUILayout.expandSourceNode(document);
			
			Document newDoc = document;
			Parser.searchSpecialNodes(newDoc);
			newDoc.parseScript();
			
			newDoc.setPopupHeightByMeta();
			
			if (mNeedSmartAd)
				SmartAdManager.getInstance(null).appendAd(newDoc);

			// Popup navigations get no title bar
			boolean navPopup = 
					Utils.hasNavigationType(navObj.mNavType, POPUP_BOTTOM)
					|| Utils.hasNavigationType(navObj.mNavType, POPUP_CENTER)
					|| Utils.hasNavigationType(navObj.mNavType, POPUP_PUSHED_BOTTOM)
					|| Utils.hasNavigationType(navObj.mNavType, POPUP_PUSHED_CENTER);
			
			// There is no title bar when the app has none, for popups, for BROWSER navigations and
			// for the in-app browser link.
			if (!UI.HasTitleBar ||
					navPopup ||
					Utils.hasNavigationType(navObj.mNavType, BROWSER) ||
					uri.equals(NavigateThread.sWfBrowserLink))
			{
				newDoc.removeTitleBar();
			}
			else
			{
				Logging.d("WebView", "" + navObj.mNavType);
				newDoc.addTitleBar();
			}
				

			displayDocument(newDoc, navObj);
		} catch (Exception e)
		{
			String url = "Unknown URL";
			if (uri != null)
				url = uri.toString();
			Logging.d("exception", "Exception caused by " + url + " " + navObj.mNavType + " " + navObj.mCacheType);
			e.printStackTrace();
			RequestManager.start();
			Localization localization = Localization.getInstance();
			showError(uri, localization.get(Localization.CONTENT_FORMAT_FAIL));
			document = null;
		}
		return document;
	}
	
	/**
	 * Wraps each img node, including nested ones as the true argument requests, in a detached
	 * UIImageElement and calls getImage on it; no screen or view parent is involved.
	 */
	public void handleNavigationBackground(Document doc)
	{
		ArrayList<Node> imgNodes = doc.getElementsByTagName("img", true);
		
		int size = imgNodes.size();
		for(int i=0; i < size; i++)
		{
			UIImageElement imgEl = new UIImageElement(
					(Element)imgNodes.get(i),
					null,
					null,
					this);
			imgEl.getImage();
		}
	}
	
	public void saveMapState()
	{
		
	}
	
	@Override
	public View createTabContent(String tag)
	{
		return mTab.createTabContent(tag);
	}
	
	@Override
	public void onTabChanged(String tabId)
	{
		mTab.onTabChanged(tabId);
	}
	
	/**
	 * Clears the start URL and its load guard, disposes every tab and resets screen progress;
	 * closeApp, onDestroy and BUILD_TAB for a reset use it.
	 */
	public void navigationReset()
	{
		resetStartUrl();
		resetTabs();
		Screen.clearProgress();
	}
	
	private void resetStartUrl()
	{
		mStartUrl = "";
		mLoadStartUrl = false;
	}
	
	/**
	 * The current screen is removed while tabs still exist, then every tab is disposed. If a tab
	 * host was shown, a fresh main view replaces the content, so later screens attach to the new
	 * mMainView.
	 */
	private void resetTabs()
	{
		if (mTabPages.size() > 0)
		{
			removeCurrentScreen();
		}
		
		int length = mTabPages.size();
		for (int i = 0; i < length; i++)
		{
			TabPage tab = mTabPages.get(i);
			tab.dispose();
		}
		mTabPages.clear();
		mTabSelectedIndex = -1;
		mTabWidget = null;
		if (mTabHost != null)
		{
			mMainView.removeView(mTabHost);
			mTabHost = null;
			LinearLayout mainView = createMainView(mActivity);
			mActivity.setContentView(mainView);
			mMainView = mainView;
		}
	}
	
	public void navigationCurrentStackReset()
    {
    	mScreenManager.popCurrentTabAllScreen();
    }
	
	private Screen _tmpScreen;
	private int _tmpNavType;
	/**
	 * Runs on mHandler's thread once per posted code; cases that need data read the _tmp field or
	 * queue entry stored just before the post.
	 */
	public void handleControllerMessages(Message msg)
	{
		Localization localization = Localization.getInstance();
		switch (msg.what)
		{
			case CLOSE_SPLASH_SCREEN:
				mSplashImage = null;
				onPreLaunch();
				break;
			case UPDATE_UI:
				// The list lock is held only while removing one listener, so listeners can queue
				// more updates while running, and those are handled in the same loop.
				while (!_tmpUIListeners.isEmpty())
				{
					OnUpdateUIListener l;
					synchronized(_tmpUIListeners)
					{
						l = _tmpUIListeners.remove(0);
					}
					l.onUpdateUI();
				}
				break;
			case CONSTRUCT_SCREEN:
			{
				Screen s = _tmpScreen;
				if (s != null)
				{
					displayScreen(s, _tmpNavType, false);
				}
				
				_tmpScreen = null;
				break;
			}
			case BUILD_TAB:
				// sendBuildTabMessage always stores NAVIGATION_RESET, so building tabs always
				// resets the existing navigation first.
				if (_tmpNavType == NAVIGATION_RESET)
					navigationReset();
				
				mTab.buildTab(_tmpDoc, _tmpTabUrls, _tmpTabCacheTypes, _tmpTabBundles, _tmpSelectedIndex);
				onLoaded(_tmpDoc);
				_tmpDoc = null;
				_tmpTabUrls = null;
				_tmpTabBundles = null;
				break;
			case DISABLE_PROGRESS_BAR:
				// Also re-enables the tab host that ENABLE_PROGRESS_BAR disabled.
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mActivity.dismissDialog(DIALOG_PROGRESS);
				
				if (mTabHost != null)
					mTabHost.setEnabledAndFocusable(true);
				
				Screen.setProgressVisibility(View.INVISIBLE);
				break;
			case ENABLE_PROGRESS_BAR:
				// The big dialog appears only when loading dialogs are enabled and _tmpShowBig is
				// set; the tab lock and the small progress indicator apply in either case.
				if (UI.HasLoading && _tmpShowBig)
					showProgressDialogRetry();
				
				if (mTabHost != null)
					mTabHost.setEnabledAndFocusable(false);
				
				Screen.setProgressVisibility(View.VISIBLE);
				break;
			case SHOW_ALERT:
				showAlert(_tmpReason);
				break;
			case START_LOCATION_MANAGER:
				Variable.startLocationDetection();
				break;
			case STOP_LOCATION_MANAGER:
				Variable.stopLocationDetection();
				break;
			case TOAST:
				// A failing toast is printed and ignored.
				try
				{
					Toast.makeText(mActivity.getApplicationContext(), _tmpMsg, _tmpDuration).show();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case PRE_LAUNCH:
				onPreLaunch();
				break;
			case LOAD_STARTURL:
				{
					Uri uri = Uri.parse(mStartUrl);
					Logging.d("LOAD_STARTURL", mStartUrl);
					Logging.d("TIME", "LOAD_STARTURL " + Long.toString(System.currentTimeMillis() % 100000));
					
					// The first LOAD_STARTURL navigates as a pushed, non-clicked GET; later ones
					// are ignored until resetStartUrl.
					if (!mLoadStartUrl)
					{
						mLoadStartUrl = true;
						mStartUrlStartLoaded = true;
						onNavigate("get", uri, null, NAVIGATION_PUSHED, 0, null, false);
					}
				}
				break;
			case CLOSE_ACTIVITY:
				mActivity.finish();
				break;
			case REFRESH_PAGE:
				{
					// Reloads the current screen with the nav and cache types last stored by
					// delayRefresh, refreshPage or unlockLoadingAndRefresh, keeping its state
					// bundle. An explicit refresh URL wins over the base URI, and the in-app
					// browser page is rebuilt locally. With no current screen but a selected tab,
					// the tab is activated again.
					Screen s = getCurrentScreen();
					if (s != null)
					{
						if (s.mRefreshUrl == null)
						{
							if (s.mDoc.mBaseUri.equals(NavigateThread.sWfBrowserLink))
								refreshWebView(s);
							else
								onNavigate("get", s.mDoc.mBaseUri, null, _tmpRefreshNavType, _tmpRefreshCacheType, s.getStateBundle(), false);
						}
						else
							onNavigate("get", Uri.parse(s.mRefreshUrl), null, _tmpRefreshNavType, _tmpRefreshCacheType, s.getStateBundle(), false);
					}
					else if (mTabSelectedIndex >= 0)
						mTab.activateTab(mTabSelectedIndex);
				}
				break;
			case UPDATE_DATA:
			{
				Document localDoc = _tmpUpdateDataDoc;
				Screen localScreen = _tmpUpdateDataScreen;
				updateData(localDoc, localScreen);
				// Each slot is cleared only if unchanged, so a newer document or screen stored
				// while updateData ran stays pending.
				if (localDoc == _tmpUpdateDataDoc)
					_tmpUpdateDataDoc = null;
				
				if (localScreen == _tmpUpdateDataScreen)
					_tmpUpdateDataScreen = null;
				break;
			}
			case SCROLL_TO_BOTTOM:
				// _tmpBodyView has to be set before SCROLL_TO_BOTTOM is posted.
				_tmpBodyView.fullScroll(ScrollView.FOCUS_DOWN);
				_tmpBodyView = null;
				break;
			case RELOAD_NAVIGATE_THREAD:
				if (_tmpReloadNavigateThread != null)
				{
					// Runs a copy of the stored navigation again, this time skipping the roaming
					// check, and registers it for cancellation.
					NavigateThread nt = new NavigateThread(_tmpReloadNavigateThread);
					nt.mIgnoreRoaming = true;
					nt.start();
					
					synchronized (mNavigatingThreads)
					{
						mNavigatingThreads.add(nt);
					}
				}
				break;
			case SHOW_ROAMING_ALERT:
				showNetworkRoamingAlert(_tmpMessagePos,
						_tmpMessageNeg,
						localization.get(Localization.ASK_ALLOW_USE_DATA_ROAMING_TITLE),
						localization.get(Localization.ASK_ALLOW_USE_DATA_ROAMING_MESSAGE),
						localization.get(Localization.ASK_ALLOW_USE_DATA_ROAMING_YES),
						localization.get(Localization.ASK_ALLOW_USE_DATA_ROAMING_NO));
				break;
			case SHOW_DATA_USAGE_ALERT:
				showDataUsageAlert();
				break;
			case REDIRECT:
			{
				Screen curScreen = getCurrentScreen();
				// The synthetic link's document is based at the current screen's URI, or at the
				// start URL when no screen is shown.
				Uri u = null;
				if (curScreen == null)
					u = Uri.parse(mStartUrl);
				else
					u = curScreen.mDoc.mBaseUri;
								
				Document doc = new Document(u);
				Element el = new Element(doc, "a");
				el.setAttribute("href", _tmpRedirectUrl);
				el.setAttribute("wf_style", _tmpRedirectWfStyle);
				UILinkElement uiEl = new UILinkElement(el, null, this, this);
				uiEl.navigate(false);
				break;
			}
			case BLINK_ELEMENT:
				String wfId = msg.getData().getString("wf_id");
				this.blinkElement(wfId);
				break;
			case SHOW_ELEMENT:
				// Each show, hide, command, node-update and invisible message takes at most one
				// queued entry, matching the single message posted per entry.
				if (!_tmpShowElementIds.isEmpty()) {
					_tmpShowElementIds.remove().show();
				}
				break;
			case HIDE_ELEMENT:
				if (!_tmpHideElementIds.isEmpty()) {
					_tmpHideElementIds.remove().hide();
				}	
				break;
			case WF_COMMAND:
				if (!_tmpWfCommandUris.isEmpty()) {
					Uri u = _tmpWfCommandUris.remove();
					doWFCommand(u);
				}	
				break;
			case CLOSE_APP:
				// A popup activity only finishes itself; otherwise closeApp may start the close
				// intent instead of finishing.
				if (mIsPopup)
					mActivity.finish();
				else
					closeApp();
				break;
			case UPDATE_DATA_WITH_NODE:
				if (!_tmpDataUpdateNodes.isEmpty())
				{
					Node n = _tmpDataUpdateNodes.remove();
					updateDataWithNode(n);
					// The node is released once its data has been applied.
					n.release();	
				}	
				break;
			case ELEMENT_INVISIBLE:
				if (!_tmpInvisibleUIElements.isEmpty())
				{
					_tmpInvisibleUIElements.remove().hide();
				}
				break;
			case SHOW_PROGRESS_BAR:
				// Pending DISABLE and HIDE messages are dropped so an older hide cannot close the
				// dialog just shown; HIDE_PROGRESS_BAR below does the reverse with pending show
				// messages.
				mHandler.removeMessages(DISABLE_PROGRESS_BAR);
				mHandler.removeMessages(HIDE_PROGRESS_BAR);
				showProgressDialogRetry();
				break;
			case HIDE_PROGRESS_BAR:
				mHandler.removeMessages(ENABLE_PROGRESS_BAR);
				mHandler.removeMessages(SHOW_PROGRESS_BAR);
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				break;
			case SHOW_MULTI_ALERT:
				if (!_tmpMultiAlertBundles.isEmpty())
				{
					if (_tmpAlertDialog != null && _tmpAlertDialog.mDialog.isShowing())
					{
						// Retry multialert after 1 second.
						sendEmptyMessageDelayed(SHOW_MULTI_ALERT, 1000);
					}
					else
					{
						AppStatement.AlertBundle alertBundle = _tmpMultiAlertBundles.remove();
						// Alerts are shown one at a time through one reused dialog whose text and
						// close script are replaced for each queued bundle.
						if (_tmpAlertDialog == null)
						{
							_tmpAlertDialog = new UISimpleTextDialog("",
									alertBundle.getMessage(),
									mActivity, alertBundle.getScript());
						}
						
						_tmpAlertDialog.popup(0);
						_tmpAlertDialog.setText(alertBundle.getMessage());
						_tmpAlertDialog.setOnCloseScript(alertBundle.getScript());
					}
				}
				// Falls through to run a pending script

			case EXECUTE_WF_SCRIPT:
				if (!_tmpWfScripts.isEmpty())
				{
					// Runs one queued script with the event stored alongside it.
					WfScript script = _tmpWfScripts.remove();
					int event = _tmpWfScriptsEvent.remove().intValue();
					script.execute(event);
				}
				break;
		}
	}

	/**
	 * Takes the URI of the first web view element on the screen, regenerates the in-app browser
	 * page for it and passes it straight to requestUrlComplete with nav and cache type 0, without
	 * a network request. With no web view element nothing happens.
	 */
	private void refreshWebView(Screen s) 
	{
		Uri u = null;
		if (s.mDisposeElements != null)
		{
			for(int i=0; i<s.mDisposeElements.size(); i++)
			{
				UIElement uiEl = s.mDisposeElements.get(i);
				if (uiEl instanceof UIWebViewElement)
				{
					u = ((UIWebViewElement)uiEl).mUri;
					break;
				}
			}
		}
		
		if (u != null)
		{
			String html = NavigateThread.getInAppBrowserHtmlString(s.mDoc, u);
			requestUrlComplete(
					NavigateThread.sWfBrowserLink, 
					new StringReader(html), 
					new NavigateObject(
							0, 
							0, 
							s.mDoc.mUUID, 
							s.getStateBundle(),
							s));
		}
	}
	
	/**
	 * The loop body runs four times (failRetry values 3, 2, 1 and 0 pass the test, -1 ends it),
	 * refreshing the message and calling showDialog each time; exceptions are printed and do not
	 * end the loop.
	 */
	protected void showProgressDialogRetry()
	{
		int failRetry = 3;
		while (failRetry-- >= 0)
		{
			try {
				updateDialogContent();
				mActivity.showDialog(DIALOG_PROGRESS);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isNetworkRoaming()
	{
		return mRoaming.isNetworkRoaming();
	}

	public void showNetworkRoamingAlert(
			int messagePos,
			int messageNeg,
			String title,
			String message,
			String yes,
			String no)
	{
		mRoaming.showNetworkRoamingAlert(
				messagePos,
				messageNeg,
				title,
				message,
				yes,
				no);
	}
	
	// Set true to bypass DataUsageAlert.
	public void setDataUsageDontPrompt(boolean dontPrompt)
	{
		mDataUsage.setDataUsageDontPrompt(dontPrompt);
	}
	
	// User selection of bypassing DataUsageAlert.
	public boolean getDataUsageDontPrompt()
	{
		return mDataUsage.getDataUsageDontPrompt();
	}
	
	public void showDataUsageAlert()
	{
		mDataUsage.showDataUsageAlert(-1, -1);		
	}
	
	public void showDataUsageAlert(int messagePos, int messageNeg)
	{
		mDataUsage.showDataUsageAlert(messagePos, messageNeg);
	}
	
	/**
	 * Posts LOAD_STARTURL, which navigates to the start URL once.
	 */
	public void onPreLaunch() 
	{
		mHandler.sendEmptyMessage(LOAD_STARTURL);
	}
	
	private String _tmpMsg;
	private int _tmpDuration;
	/**
	 * Shares _tmpMsg and _tmpDuration with showAlert; a later call before TOAST is handled
	 * replaces the text for both posted messages.
	 */
	@Override
	public void onToast(String msg, int duration)
	{
		_tmpMsg = msg;
		_tmpDuration = duration;
		mHandler.sendEmptyMessage(TOAST);
	}
	
	// Queue the listener; the UI thread runs all queued listeners
	// when it handles the update message.
	public void updateUI(OnUpdateUIListener obj)
	{
		synchronized (_tmpUIListeners)
		{
			_tmpUIListeners.add(obj);
		}
		mHandler.sendEmptyMessage(UPDATE_UI);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dismissals of the progress dialog, and any dismissal while no tab is selected, leave the
		// popup list unchanged.
		if (mTabSelectedIndex != -1 && mProgressDialog != dialog)
		{
			final TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
	
			int index = curTabPage.mPopupWindows.indexOf(dialog);
			
			// Only the last popup is removed.
			if (index != -1 && index == curTabPage.mPopupWindows.size()-1)
				curTabPage.mPopupWindows.remove(index);
		}
	}
	
    /**
     * Instance-state keys. Per-tab keys append the tab index, e.g. "tab0", "tabCacheTypes0" and
     * "tab0StartUrl", and "tab0UIState2" holds the third saved screen state of tab 0.
     */
    private static final String TAB_URLS = "tab";
    private static final String TAB_UI_STATE = "UIState";
    private static final String TAB_CACHE_TYPE = "tabCacheType";
    private static final String TAB_CACHE_TYPES = "tabCacheTypes";
    private static final String START_URL = "startUrl";
    private static final String TAB_SELECTED_INDEX = "tabSelectedIndex";

	/**
	 * Pending data for BUILD_TAB, filled by sendBuildTabMessage.
	 */
	private ArrayList<ArrayList<String>> _tmpTabUrls;
	private ArrayList<ArrayList<Integer>> _tmpTabCacheTypes;
	private ArrayList<ArrayList<Bundle>> _tmpTabBundles;
	private Document _tmpDoc;
	private Document _tmpUpdateDataDoc;
	private Screen _tmpUpdateDataScreen;
	private int _tmpSelectedIndex;

	public void displayScreen(Screen screen, int navType, boolean isOldScreen)
	{
		mScreenManager.displayScreen(screen, navType, isOldScreen);
    }
    
	public void onScreenDispose(Screen s)
    {
    	mScreenManager.onScreenDispose(s);
    }

	public void popScreen()
	{
		mScreenManager.popScreen();
	}
	
	public Screen getCurrentScreen()
	{
		return mScreenManager.getCurrentScreen();
	}
	
	public void removeCurrentScreen()
	{
		mScreenManager.removeCurrentScreen();
	}
	
	/**
	 * Synchronized on the controller, like onNavigate, so update-screen requests and navigations
	 * do not interleave.
	 */
	public synchronized void updateScreen(String url)
	{
		mScreenManager.updateScreen(url);
	}
	
	public void displayCurrentScreen(Screen screen)
	{
		mScreenManager.displayCurrentScreen(screen);
	}
	
	public void restoreMapState(Screen screen)
	{

	}
	
	public int _tmpRefreshNavType;
	public int _tmpRefreshCacheType;
	private void doAction(String cmd)
	{
		if (cmd.equalsIgnoreCase("refresh_parent") || cmd.equalsIgnoreCase("refresh_parent_db"))
		{
			refreshParent();
		}
		else if (cmd.equalsIgnoreCase("refresh_all"))
		{
			refreshAll(true);
		}
		else if (cmd.indexOf("wf://") == 0)
		{
			Uri uri = Uri.parse(Variable.replace(cmd, getCurrentUri()).replace("+", "%20"));
			doWFCommand(uri);
		}
	}
	
	/**
	 * Needs a selected tab whose current screen is set; with mTabSelectedIndex at -1 the list
	 * lookup throws.
	 */
	public Uri getCurrentUri() 
	{
		TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
		return curTabPage.mCurrentScreen.mDoc.mBaseUri;
	}
	
	/**
	 * Stores the nav and cache types for the next REFRESH_PAGE and posts it after delayTime
	 * milliseconds. Example: style "data_update+fetch" becomes "data_update fetch", giving
	 * DATA_UPDATE and CACHE_FETCH; fetch takes precedence over force_fetch, and a null style gives
	 * 0 and 0.
	 */
	public void delayRefresh(long delayTime, String wfStyle)
	{
		_tmpRefreshNavType = 0;
		_tmpRefreshCacheType = 0;
		if (wfStyle != null)
		{
			Logging.d("WF_STYLE", wfStyle);
			
			Hashtable<String, String> wfStyleMap = UIElement.parseStyle(wfStyle.replace('+', ' '));
			if (wfStyleMap.containsKey("data_update"))
			{
				_tmpRefreshNavType = DATA_UPDATE;
			}

			if (wfStyleMap.containsKey("fetch"))
				_tmpRefreshCacheType = CACHE_FETCH;
			else if (wfStyleMap.containsKey("force_fetch"))
				_tmpRefreshCacheType = CACHE_FORCE_FETCH;
		}
		
		Logging.d("REFRESH_DELAY", Long.toString(delayTime));
		mHandler.sendEmptyMessageDelayed(REFRESH_PAGE, delayTime);
	}
	
	/**
	 * Uses INTENT_NOTEPAD, so onIntent starts the notepad for a result.
	 */
	public void openNotePad(){
		Intent i = new Intent(mActivity.getApplicationContext(), NotePadActivity.class);
		try{
			onIntent(i, INTENT_NOTEPAD );
		}
		catch(ActivityNotFoundException e)
		{
		     e.printStackTrace();
		}
	}
	
	/**
	 * Queues the element for SHOW_ELEMENT or HIDE_ELEMENT only if it exists on this screen and its
	 * element matches every attribute in attrs; the view change itself happens on the UI thread.
	 */
	public void setElementsVisibility(String wfId, Screen screen, Hashtable<String, String> attrs, boolean visible)
	{		
		Hashtable<String, UIElement> idUIElements = screen.mIDUIElements;
	
		if (idUIElements == null) return;
		
		UIElement uiEl = idUIElements.get(wfId);
		
		if (uiEl == null) return;
		
		boolean isMatch = uiEl.mElement.matchAttributes(attrs); 
	
		if (isMatch)
		{
			if(visible)
			{
				_tmpShowElementIds.add(uiEl);
				mHandler.sendEmptyMessage(SHOW_ELEMENT);
			}
			else
			{
				_tmpHideElementIds.add(uiEl);
				mHandler.sendEmptyMessage(HIDE_ELEMENT);
			}
		}
	}
	
	/**
	 * Example: "wf_id=box&state=on" looks for the element with id box whose attributes include
	 * state=on, in each tab's current screen and back stack and then in the cached screens. A
	 * query without wf_id does nothing.
	 */
	public void setElementsVisibility(String queryString, boolean visible)
	{
		Hashtable<String, String> attrs = Utility.parseQueryString(queryString); 
		
		if (!attrs.containsKey("wf_id")) return;
		
		String wfId = attrs.get("wf_id");
		ArrayList<TabPage> tabPages = mTabPages;
		for (int j = tabPages.size()-1; j >= 0; j -- )
		{
			TabPage tabPage = tabPages.get(j);
			
			if (tabPage.mCurrentScreen != null)
			{
				setElementsVisibility(wfId, tabPage.mCurrentScreen, attrs, visible);
			}
			
			setElementsVisibility(tabPage.mScreenStack, wfId, attrs, visible);
		}
		
		// Also search the background screens.
		setElementsVisibility(RosettaScreenManager.cScreens, wfId, attrs, visible);
	}
	
	/**
	 * Null entries, which refreshAll leaves in stacks, are skipped.
	 */
	private void setElementsVisibility(List<Screen> screens, String wfId, Hashtable<String, String> attrs, boolean visibility)
	{
		int len = screens.size();
		for (int i = 0; i < len; i++)
		{
			Screen s = screens.get(i);
			
			if (s == null) continue;
			
			setElementsVisibility(wfId, s, attrs, visibility);
		}
	}
	
	public boolean doWFCommand(Uri uri)
	{
		return mWfCommand.doWFCommand(uri);
	}
	
	public void vibrate() 
	{
		Utils.vibrate(mActivity, 1000);
	}

	/**
	 * Marks every screen below the current one in the selected tab as outdated without disposing
	 * it; the current screen is not touched. Needs a selected tab.
	 */
	private void refreshParent()
	{
		TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
		
		Stack<Screen> screens = curTabPage.mScreenStack;
		int len = screens.size();
		for (int i = 0; i < len; i++)
		{
			Screen s = screens.get(i);
			
			if (s == null) continue;
			
			s.mIsOutdated = true;
		}
	}

	/**
	 * Marks every stacked screen in every tab, and every other tab's current screen, as outdated.
	 * With needScreenNull those screens are also disposed and their stack slots set to null,
	 * keeping stack sizes unchanged; only the selected tab's current screen survives. Without a
	 * selected tab nothing happens.
	 */
	private synchronized void refreshAll(boolean needScreenNull)
	{
		if (mTabSelectedIndex >= 0 && mTabPages.size() != 0)
		{
			TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
			
			ArrayList<TabPage> tabPages = mTabPages;
			for (int j = tabPages.size()-1; j >= 0; j -- )
			{
				TabPage tabPage = tabPages.get(j);
				Stack<Screen> screens = tabPage.mScreenStack;
				int len = screens.size();
				for (int i = 0; i < len; i++)
				{
					Screen s = screens.get(i);
					if (s != null)
						s.mIsOutdated = true;
					
					if (needScreenNull)
					{
						screens.set(i, null);
						if (s != null)
							s.dispose();
					}
				}
				
				if (!tabPage.equals(curTabPage))
				{
					Screen s = tabPage.mCurrentScreen;
					if (s != null)
					{
						s.mIsOutdated = true;
						
						if (needScreenNull)
						{
							tabPage.mCurrentScreen = null;
							s.dispose();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds the menu only when the cached state differs from the present one, then records the
	 * new state in the mMenu fields.
	 */
	public synchronized void onPrepareOptionsMenu(Menu menu)
	{
		Localization localization = Localization.getInstance();
		Screen curScreen = null;
		
		boolean isLoading = mIsLoading;
		int tabSelectedIndex = mTabSelectedIndex;
		if (tabSelectedIndex >= 0)
		{
			TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
			curScreen = curTabPage.mCurrentScreen;
		}

		// The last clause is true when the remembered screen is non-null and differs from the
		// current one, or when both are null; going from no remembered screen to a current screen
		// does not trigger it by itself.
		if (mMenu == null ||
				mMenuIsLoading != isLoading ||
				mMenuTabSelectedIndex != mTabSelectedIndex ||
				((mMenuScreen == null || !mMenuScreen.equals(curScreen)) && (mMenuScreen != null || curScreen == null)))
		{
			menu.clear();
			mMenu = menu;
			mMenuIsLoading = isLoading;
			mMenuTabSelectedIndex = tabSelectedIndex;
			mMenuScreen = curScreen;

			// With no tab only the close item is shown; otherwise the screen's toolbar items come
			// first and the close item is ordered after them.
			if (tabSelectedIndex < 0)
			{
	        	(menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, localization.get(Localization.MENU_CLOSE))).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			}
			else
			{
				if (curScreen != null)
					curScreen.buildToolbar(menu, isLoading);
				int index = 1;
				menu.add(Menu.NONE, MENU_EXIT, menu.size()+index++, localization.get(Localization.MENU_CLOSE)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			}
		}
	}
	
	public void onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		
		// Ids at or above Screen.BASE_MENU_ID belong to the current screen's toolbar and need a
		// selected tab.
		if (itemId == MENU_EXIT)
		{
			closeApp();
		} 
		else if (itemId >= Screen.BASE_MENU_ID)
		{
			final TabPage curTabPage = mTabPages.get(mTabSelectedIndex); 
			
			if (curTabPage.mCurrentScreen != null)
			{
				curTabPage.mCurrentScreen.onClickToolbar(itemId);
			}
		}
	}
	
	public int getMaxHeight()
	{
		return getMaxHeight(false);
	}
	
	/**
	 * Subtracts the status bar, title bar, tab widget and one extra pixel from the display height.
	 * Example: 800 pixels, a 25-pixel status bar, a title bar of 48 * 1.5 = 72 and a 60-pixel tab
	 * widget give 800 - 72 - 25 - 60 - 1 = 642. When UI.HasTitleBar is set, the measured title
	 * height is replaced by 48 * Screen.cRatio, and ignoreTitleBar sets it to zero.
	 */
	public int getMaxHeight(boolean ignoreTitleBar)
	{
		Rect r = new Rect();
		Window w = mActivity.getWindow();
		w.getDecorView().getWindowVisibleDisplayFrame(r);
		int statusBarHeight = r.top;
	
		View titleView = w.findViewById(android.R.id.title);
	
		int titleViewHeight = 0;
		if (titleView != null)
		{
			if (titleView != null)
			{
				titleViewHeight = ((View)titleView.getParent()).getMeasuredHeight();
			}
		}
		
		if (UI.HasTitleBar)
			titleViewHeight = (int)(48*Screen.cRatio);
		
		if (ignoreTitleBar)
			titleViewHeight = 0;
		
		int tabWidgetHeight = 0;
		
		if (mTabWidget != null)
		{
			tabWidgetHeight = mTabHeight;
		}
		
		DisplayMetrics dm = Utils.getDisplayMetrics(mActivity);
		int maxHeight = dm.heightPixels - titleViewHeight - statusBarHeight - tabWidgetHeight - 1;
		Logging.d("MaxHeight", Integer.toString(maxHeight));
		return maxHeight;
	}
	
	/**
	 * Wraps the raw element in a UIElement whose parent UIElement holds the same element, and
	 * counts the navigation as clicked.
	 */
	@Override
	public synchronized boolean onNavigate(String method, Uri uri, Element el, int navType, int cacheType)
	{
		return onNavigate(method, uri, new UIElement(el, new UIElement(el, null)), navType, cacheType, null, true, false);
	}

	@Override
	public synchronized boolean onNavigate(
			String method,
			Uri uri, 
			UIElement el, 
			int navType,
			int cacheType,
			Bundle b,
			boolean clicked)
	{
		return onNavigate(method, uri, el, navType, cacheType, b, clicked, false);
	}
	
	/**
	 * Returns false only when mIsLoading is found set at one of its two checks; every other path
	 * returns true, including paths that go back, update a screen, show a fragment or reuse a
	 * cached screen.
	 */
	public synchronized boolean onNavigate(
			String method,
			Uri uri, 
			UIElement el, 
			int navType,
			int cacheType,
			Bundle b,
			boolean clicked,
			boolean skipLocalization)
	{
        Logging.d("test", "g");
		Logging.d("onNavigate", uri.toString());
		
		Logging.d("TIME", "Rosetta.OnNavigate->Start"
				+ Long.toString(System.currentTimeMillis() % 100000));

		Logging.i(RosettaController.TAG, "Navigation URL: " + uri.toString());
		
		// This check only reads the flag; requestUrl sets it later, so two navigations can both
		// pass here and the second is then dropped in requestUrl.
		if (navType != NAVIGATION_BACKGROUND
				&& navType != DATA_UPDATE)
		{
			Logging.d("onNavigate", "Check Lock: " + uri.toString());
			
			synchronized (mIsLoadingLock)
			{
				// If already loading a page
				if (mIsLoading)
					return false;
			}
		}

		// Custom actions run first and can end the navigation by returning ABORT_NAVIGATION.
		if ("custom_action".equals(uri.getHost()) && mActivity != null) {
			int customActionResult = CustomViewFactory.getInstance().performAction(uri, el.mElement, mActivity, this);
			if (customActionResult == CustomViewFactory.ABORT_NAVIGATION) {
				return true;
			}
		}
		
		// Every element except a form element is replaced by a new UIElement built on the result
		// of Node.cloneNode, so later steps and the NavigateThread hold that result instead of the
		// screen's element.
		if (el != null && !(el instanceof UIFormElement))
		{
			Element clonedEl = (Element)(Node.cloneNode(el.mElement.mDocument, el.mElement));
			el = new UIElement(clonedEl, null);
		}
		
		Logging.d("onNavigate", "onNavigate: " + uri.toString());
		
		if (el != null && el.mElement != null && el.mElement.mDocument != null && el.mElement.mDocument.mBaseUri != null)
		{
			Logging.d("RequestURL", "from: " + el.mElement.mDocument.mBaseUri.toString());
		}
		Logging.d("onNavigate", "onNavigate Start "
				+ Long.toString(System.currentTimeMillis() % 100000));
		
		// Remove automatic refresh before navigation
		mHandler.removeMessages(REFRESH_PAGE);

		if (navType == NAVIGATION_BACK)
		{
			String scriptLink = null;
			if (el != null)
			{
				// A back link with the load_script style passes its own URI as a script to run on
				// the screen that goBack reveals.
				if (el.hasStyle("load_script"))
				{
					scriptLink = uri.toString();
				}
			}

			Logging.d("WfScript", "script link = " + scriptLink);

			goBack(scriptLink);
			return true;
		}

		Document doc = null;
		if (el != null)
			doc = el.mElement.mDocument;
		
		// Update-screen navigation
		if (doc != null 
			&& !doc.mIsBackground
			&& !el.hasStyle("navigation_background")
			&& navType >= UPDATE_SCREEN)
		{
			updateScreen(Variable.replace(uri.toString(), uri));
			Logging.d("RequestURL", "Update Screen " + uri.toString());
			return true;
		}
		
		// Close the popup before continuing the navigation.
		if (el != null && el.hasStyle("close_popup"))
			popPopup();

		// Get hash
		String hash = null;
		try {
			hash = uri.getFragment();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// Check DIV display
		if (doc != null
				&& hash != null
				&& uri.getScheme().indexOf("http") >= 0) {
			Uri baseUri = doc.mBaseUri;
			String baseUriStr = baseUri.toString();
			String uriStr = uri.toString();

			String fragment = baseUri.getFragment();
			if (fragment == null)
				fragment = "";

			// Replace fragment with link's fragment
			if (!fragment.equals(""))
				baseUriStr = baseUriStr.replace(fragment, "");
			else
				baseUriStr = baseUriStr + "#";

			baseUriStr = baseUriStr + hash;
			// If the same page
			if (baseUriStr.equals(uriStr)) {
				Node popupDiv = Utility.findElementByTagAndAttribute(doc,
						"div", "name", hash);
				if (popupDiv != null) {
					int docId = 0;
					if (el != null)
						docId = el.getDocId();
					displayFragment(uri, popupDiv, docId, navType, cacheType, b);
					return true;
				}
			}
		}

		Logging.d("onNavigate", "NavType 1: " + Integer.toString(navType) + " " + uri.toString());
		
		ArrayList<UIElement> elements;
		int len;
		Screen curScreen = getCurrentScreen();
		if (curScreen !=  null)
		{
			elements = curScreen.mDisposeElements;
			len = elements.size();
			for (int i = 0; i < len; i++)
			{
				UIElement uiEl = elements.get(i);
				if (uiEl instanceof UITextInputElement)
				{
					((UITextInputElement) uiEl).clearFocus();
				}
			}
		}
		
		// With template effects on, a fetch navigation to a different path first looks for a
		// cached screen for that path and, if one exists, shows it at once as an old screen.
		if (mTemplateEffect
				&& navType != NAVIGATION_BACKGROUND
				&& cacheType == CACHE_FETCH 
				&& (curScreen == null || !curScreen.mDoc.mBaseUri.getPath().equals(uri.getPath())))
		{
			synchronized (mIsLoadingLock)
			{
				// If already loading a page
				if (mIsLoading)
					return false;
			}

			Screen screen = RosettaScreenManager.getScreen(uri.getPath());
			
			if (screen != null)
			{
				Logging.d("onNavigate", "Show Old Screen");
				
				// Because of analytics, need track click on old page
				AnalyticHook.track(uri.toString().trim());
				
				displayScreen(screen, navType, true);
				Logging.d("track", "RequestThread: analytic track "
						+ Long.toString(System.currentTimeMillis() % 100000)
						+ " " + uri.toString());
				
				if (screen != null)
				{
					Logging.d("onNavigate", "Old Screen uri " + screen.mDoc.mBaseUri.toString());
					Logging.d("onNavigate", "uri " + Variable.replace(uri.toString(), uri));
					
					// Same full URL and not outdated: the cached screen is already current, so
					// only the onload handling runs and no request is made.
					if (screen.mDoc.mBaseUri.toString().equals(
							Variable.replace(uri.toString(), uri))
							&& !screen.mIsOutdated)
					{
						Logging.d("onNavigate", "no need");
						onLoaded(screen.mDoc);
						return true;
					}
				}
				
				// Otherwise the request still goes out, as a data update onto the shown screen
				// when it has a template, or as a plain load of type 0 when it has none.
				if (screen.mDoc.mTemplate == null)
					navType = 0;
				else
					navType = DATA_UPDATE;
			}
		}
		
		createAndStartNavigateThread(
				method,
				doc,
				uri,
				el,
				navType,
				cacheType,
				b,
				clicked);
		return true;
	}

	/**
	 * The screen given to the thread is the source document's screen, or the current screen when
	 * there is none. The thread is registered before it starts so a cancellation cannot miss it.
	 */
	private void createAndStartNavigateThread(
			String method,
			Document doc,
			Uri uri, 
			UIElement el,
			int navType,
			int cacheType,
			Bundle b,
			boolean clicked)
	{
		Screen s = null;
		if (doc != null)
			s = doc.mScreen;
		
		if (s == null)
			s = getCurrentScreen();
		
		NavigateThread nt = new NavigateThread(
				method, 
				uri, 
				el, 
				navType, 
				cacheType,
				this, 
				b, 
				s, 
				clicked);
		
		nt.mIgnoreDataUsageAlert = getDataUsageDontPrompt();
		
		synchronized (mNavigatingThreads)
		{
			mNavigatingThreads.add(nt);
		}
		nt.start();
	}
	
	/**
	 * Builds a document whose body is the result of cloning the div, finds its header and footer,
	 * and displays it directly on the calling thread without a network request.
	 */
	private void displayFragment(Uri uri, Node popupDiv, int docId, int navType, int cacheType, Bundle b)
	{
		// Parse as document
		Document newDoc = new Document(uri);
		Node node = Node.cloneNode(newDoc, popupDiv);
		node.mName = "body";
		Logging.d("Tree", "After");
		
		newDoc.appendChild(node);
		newDoc.searchHeaderFooter();

		NavigateObject navObj = new NavigateObject(
				navType,
				cacheType,
				docId,
				b,
				getCurrentScreen());
		
		// Set document
		displayDocument(newDoc, navObj);
	}
	
	/**
	 * Request code -1 or INTENT_MEDIA_PLAYER starts the activity without a result; any other code,
	 * including the 0 used by closeApp, waits for a result. The media player first pauses
	 * background audio.
	 */
	@Override
	public void onIntent(Intent intent, int requestCode)
	{
		Logging.d("onIntent", "Code: " + Integer.toString(requestCode));
		
		if (intent == null)
		{
			Logging.d("TIME", "Intent is null");
		}
		else
		{
			if (requestCode == INTENT_MEDIA_PLAYER)
			{
				BackgroundAudio.getInstance(this).pause();
			}
			
			if (requestCode == -1 || requestCode == INTENT_MEDIA_PLAYER)
			{
				mActivity.startActivity(intent);
			}
			else
			{
				// Starts activity and wait for the result.
				mActivity.startActivityForResult(intent, requestCode);
			}
		}
	}
	
	@Override
	public void onStartLocationManager()
	{
		mHandler.sendEmptyMessage(START_LOCATION_MANAGER);
	}
	
	@Override
	public void onStopLocationManager()
	{
		mHandler.sendEmptyMessage(STOP_LOCATION_MANAGER);
	}

	/**
	 * Cancelled results are ignored; others are handled on a separate RosettaActivityResultThread.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode != Activity.RESULT_CANCELED)
		{
			RosettaActivityResultThread ar = new RosettaActivityResultThread(requestCode, resultCode, data, this);
			ar.start();
		}
	}
	
	/**
	 * Reads the keys written by saveInstanceStateToBundle. With no tabs the start URL loads again;
	 * with one tab the first tab is recreated from its saved stack; with several, the start URL is
	 * fetched again to rebuild all tabs.
	 */
	public void restoreState(Bundle state)
	{
		mStartUrlStartLoaded = state.getBoolean("startUrlStartedLoaded");
		if (mStartUrlStartLoaded)
		{
			String startUrl = state.getString(START_URL);
			int numTabs = state.getInt("numTabs");
			int tabSelectedIndex = state.getInt(TAB_SELECTED_INDEX);
			mTabPages = new ArrayList<TabPage>(numTabs);
			ArrayList<ArrayList<String>> urls = new ArrayList<ArrayList<String>>(numTabs);
			ArrayList<String> tabStartUrls = new ArrayList<String>(numTabs);
			ArrayList<ArrayList<Bundle>> bundles = new ArrayList<ArrayList<Bundle>>(numTabs);
			ArrayList<ArrayList<Integer>> tabCacheTypes = new ArrayList<ArrayList<Integer>>(numTabs);
			int tabCacheType[] = state.getIntArray(TAB_CACHE_TYPE);
			
			for (int i = 0; i < numTabs; i ++)
			{
				ArrayList<String> us = state.getStringArrayList(TAB_URLS+Integer.toString(i));
				
				Logging.d("State", "tab " + Integer.toString(i));
				
				// This loop only logs each saved URL, last first.
				for (int j = us.size()-1; j >= 0;j --)
				{
					String s = us.get(j);
					if (s == null)
					{
                        Logging.d("State", "NULL");
					}
					else
					{
						Logging.d("State", s);
					}
				}
				urls.add(us);
				
				tabStartUrls.add(state.getString(TAB_URLS+Integer.toString(i)+"StartUrl"));
				
				ArrayList<Integer> ts = state.getIntegerArrayList(TAB_CACHE_TYPES+Integer.toString(i));
				tabCacheTypes.add(ts);

				int sLen = us.size();
				ArrayList<Bundle> bs = new ArrayList<Bundle>(sLen);
				for (int j = 0; j < sLen; j ++)
				{
					Bundle b = state.getBundle(TAB_URLS+Integer.toString(i)+TAB_UI_STATE+Integer.toString(j));
					bs.add(b);
				}
				bundles.add(bs);
			}
			
			mStartUrl = startUrl;
			
			Logging.d("State", "tab selected index " + Integer.toString(tabSelectedIndex));
			
			if (numTabs == 0)
			{
				mHandler.sendEmptyMessage(LOAD_STARTURL);
			}
			else if (numTabs == 1)
			{

				Logging.d("State", "only 1 tab");
                Logging.d("State", "start url " + startUrl);
				
				// The saved URLs are pushed in order, or the tab's start URL when the stack was
				// empty, and goBack then takes its popScreen path to show the top entry.
				TabPage newTab = createFirstTab(
						tabStartUrls.get(0),
						tabCacheType[0]);
				ArrayList<String> urlStacks = urls.get(0);
				ArrayList<Bundle> bundleStacks = bundles.get(0);
				ArrayList<Integer> cacheTypeStacks = tabCacheTypes.get(0);
				
				Logging.d("State", "url stack: " + Integer.toString(urlStacks.size()));
				
				for (int i = 0; i < urlStacks.size(); i ++)
				{
					newTab.push(urlStacks.get(i), null, cacheTypeStacks.get(i), bundleStacks.get(i));
				}
				
				if (urlStacks.size() == 0)
				{
					newTab.push(newTab.mStartUrl, null, newTab.mCacheType, null);
				}
				
				goBack();
			}
			else
			{
				Uri uri = Uri.parse(startUrl);
                Logging.d("State", startUrl);
				try
				{
					// The start page is fetched synchronously on the calling thread and parsed
					// here, then BUILD_TAB rebuilds the tabs with the saved stacks and selection.
					Reader html = RequestManager.getSyncPage(uri, null, "utf8");
					Document doc = Parser.parse(html, uri);
					Parser.searchSpecialNodes(doc);
					sendBuildTabMessage(NAVIGATION_RESET, doc, urls, tabCacheTypes, bundles, tabSelectedIndex);
				}
				catch (Exception e)
				{
					Localization localization = Localization.getInstance();
					showError(uri, localization.get(Localization.CONTENT_FORMAT_FAIL));
					Logging.d("showError", uri.toString() + " c");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The navType argument is not stored; _tmpNavType is always NAVIGATION_RESET, so BUILD_TAB
	 * resets navigation before building.
	 */
	private void sendBuildTabMessage(
			int navType,
			Document doc,
			ArrayList<ArrayList<String>> urls,
			ArrayList<ArrayList<Integer>> tabCacheTypes,
			ArrayList<ArrayList<Bundle>> bundles,
			int tabSelectedIndex) 
	{
		_tmpNavType = NAVIGATION_RESET;
		_tmpDoc = doc;
		_tmpTabUrls = urls;
		_tmpTabCacheTypes = tabCacheTypes;
		_tmpTabBundles = bundles;
		_tmpSelectedIndex = tabSelectedIndex;
		mHandler.sendEmptyMessage(BUILD_TAB);
	}
	
	/**
	 * Example: tab 0 with two stacked URLs and a current screen stores "tab0" as three URLs,
	 * "tabCacheTypes0" as three cache types, bundles "tab0UIState0" to "tab0UIState2", and
	 * "tab0StartUrl". Assumes mScreenStack has an entry, possibly null, for each URL in mUrls; a
	 * null screen saves an empty bundle.
	 */
	public void saveInstanceStateToBundle(Bundle outState)
	{
		outState.putBoolean("startUrlStartedLoaded", mStartUrlStartLoaded);
		outState.putString(START_URL, mStartUrl);
		outState.putInt("numTabs", mTabPages.size());
		
		int cacheType[] = new int[mTabPages.size()];
		for (int i = 0; i < mTabPages.size(); i ++)
		{
			TabPage tab = mTabPages.get(i);
			int urlSize = tab.mUrls.size();

			ArrayList<String> urls = new ArrayList<String>(urlSize == 0 ? 1 : urlSize+1);
			ArrayList<Integer> cacheTypes = new ArrayList<Integer>(urlSize == 0 ? 1 : urlSize+1);
			cacheType[i] = tab.mCacheType;
			int count = 0;

			for (int j = 0; j < urlSize; j ++)
			{
				urls.add(tab.mUrls.get(j));
				cacheTypes.add(tab.mCacheTypes.get(j));
				Screen screen = tab.mScreenStack.get(j); 
				if (screen != null)
					outState.putBundle(TAB_URLS+Integer.toString(i)+TAB_UI_STATE+Integer.toString(count), screen.getStateBundle());
				else
					outState.putBundle(TAB_URLS+Integer.toString(i)+TAB_UI_STATE+Integer.toString(count), new Bundle());
				count ++;
			}
			
			// The current screen is appended as the last entry so restoring rebuilds it on top;
			// when the URL list is empty it is saved under the tab's start URL and cache type.
			if (tab.mCurrentScreen != null)
			{
				if (urlSize == 0)
				{
					urls.add(tab.mStartUrl);
					cacheTypes.add(new Integer(tab.mCacheType));
				}
				else
				{
					urls.add(tab.mCurrentScreen.mDoc.mBaseUri.toString());
					cacheTypes.add(new Integer(tab.mCurrentScreen.mCacheType));
				}
				outState.putBundle(TAB_URLS+Integer.toString(i)+TAB_UI_STATE+Integer.toString(count), tab.mCurrentScreen.getStateBundle());
				count ++;
			}
			 
			outState.putIntegerArrayList(TAB_CACHE_TYPES+Integer.toString(i), cacheTypes);
			outState.putStringArrayList(TAB_URLS+Integer.toString(i), urls);
			outState.putString(TAB_URLS+Integer.toString(i)+"StartUrl", tab.mStartUrl);
		}
		outState.putIntArray(TAB_CACHE_TYPE, cacheType);
		outState.putInt(TAB_SELECTED_INDEX, mTabSelectedIndex);
	}
	
	/**
	 * With close-by-intent set and an intent present, starts that intent with request code 0, and
	 * so for a result, and leaves the activity open; otherwise resets navigation and finishes.
	 */
	public void closeApp()
	{
		if (mCloseByGoingToIntent && mCloseIntent != null)
		{
			onIntent(mCloseIntent, 0);
		}
		else
		{
			navigationReset();
			mActivity.finish();
		}
	}

	/**
	 * Yes closes the app; No posts _tmpMessageNeg when one is set, then dismisses the dialog.
	 */
	public void showExitPrompt()
	{
		Localization localization = Localization.getInstance();
		final String EXIT_TITLE = localization.get(Localization.EXIT_TITLE);
		final String EXIT_MESSAGE = localization.get(Localization.EXIT_MESSAGE);
		final String EXIT_YES = localization.get(Localization.EXIT);
		final String EXIT_NO = localization.get(Localization.DONT_EXIT);
		
		Dialog exitDialog = new AlertDialog.Builder(mActivity).setTitle(EXIT_TITLE)
		.setMessage(EXIT_MESSAGE)
		.setPositiveButton(EXIT_YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
				closeApp();
			}
		}).setNegativeButton(EXIT_NO, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if (_tmpMessageNeg != -1)
					mHandler.sendEmptyMessage(_tmpMessageNeg);
				dialog.dismiss();
			}
		}).create();
		exitDialog.show();
	}

	/**
	 * Dismisses the top popup of the selected tab, removes it and its screen from the two parallel
	 * lists and disposes the screen. When the last popup closes, the underlying screen's periodic
	 * refresh is scheduled again.
	 */
	public boolean popPopup()
	{
		boolean isPopped = false;

		if (mTabSelectedIndex >= 0 && mTabPages.size() != 0)
		{
			final TabPage curTabPage  = mTabPages.get(mTabSelectedIndex);
			ArrayList<Dialog> popupWindows = curTabPage.mPopupWindows;
			ArrayList<Screen> popupWindowScreens = curTabPage.mPopupWindowScreens;
			if (popupWindows.size() > 0)
			{
				Dialog popupWindow = popupWindows.get(popupWindows.size()-1);
				Screen popupWindowScreen = popupWindowScreens.get(popupWindows.size()-1);
				
				popupWindow.dismiss();
				popupWindows.remove(popupWindow);
				popupWindowScreens.remove(popupWindowScreen);
				
				popupWindowScreen.dispose();
				isPopped = true;

				if (popupWindows.size() == 0)
				{
					Screen s = getCurrentScreen();
					if (s != null && s.mRefreshPeriod > 0)
					{
						delayRefresh(s.mRefreshPeriod, s.mRefreshWfStyle);
					}
				}
			}
		}
		return isPopped;
	}

	public boolean goBack()
	{
		return goBack(false, null);
	}
	
	public boolean goBack(String scriptLink)
	{
		return goBack(false, scriptLink);
	}
	
	public boolean goBack(boolean isHardwareBack)
	{
		return goBack(isHardwareBack, null);
	}

	/**
	 * Tries, in order: closing the top popup, following the current screen's hardware back link
	 * when isHardwareBack is set, exiting when the stack is empty, or popping a screen. Returns
	 * false only when no tab is selected or none exist, which lets dispatchKeyEvent leave the back
	 * key to the system.
	 */
	public boolean goBack(boolean isHardwareBack, String scriptLink)
	{
		boolean goBack = false;
		
		if (mTabSelectedIndex >= 0 && mTabPages.size() != 0)
		{
			TabPage curTabPage = null;
			// Close the top popup first, if any
			if (popPopup())
			{
				goBack = true;
			}
			else
			{
				curTabPage = mTabPages.get(mTabSelectedIndex);

				// Hardware back follows the screen's own back link, if it has one
				if (curTabPage.mCurrentScreen != null && isHardwareBack && curTabPage.mCurrentScreen.mHardwareBackLinkUIElement != null)
				{
					((UILinkElement)curTabPage.mCurrentScreen.mHardwareBackLinkUIElement).navigate(true);
					goBack = true;
				}
				// Nothing left on the stack: exit
				else if (curTabPage.mScreenStack.size() == 0)
				{
					if (mNeedPromptExit)
					{
						showExitPrompt();
						goBack = true;
					}
					else if (mIsPopup)
					{
						closeApp();
						goBack = true;
					}
					else
					{
						closeApp();
						goBack = true;
					}

				}else
				{
					// Pop the current screen
					popScreen();
					Screen s = getCurrentScreen();
					if (s != null)
					{
						// The revealed screen's script timers are registered again with the global
						// timer manager.
						WfTimerManager.addManager(s.getDocument().getWfTimerManager());
						
						if (scriptLink != null)
						{
							WfScript script = getScript(s, scriptLink);
							script.executeInUiThread(WfScript.EVENT_DEFAULT);
						}
						
						if (s.mRefreshPeriod > 0)
						{
							delayRefresh(s.mRefreshPeriod, s.mRefreshWfStyle);
						}
					}
						
					goBack = true;
				}
			}
		}
		
		return goBack;
	}
	
	/**
	 * Builds a script with a single remote "load" statement of type script for the link, with
	 * cache and nav type 0.
	 */
	private WfScript getScript(Screen s, String link)
	{
		WfScript script = new WfScript(s.getDocument());
		RemoteStatement statement = new RemoteStatement(script);
		statement.setFunction("load");
		statement.setType("script");
		statement.setCacheType(0);
		statement.setNavType(0);
		statement.setUrl(link);
		statement.setParsed();
		script.setStatement(statement);
		return script;
	}

	public synchronized void onConfigurationChanged(Configuration newConfig)
	{
		onConfigurationChanged(newConfig, 0, 0);
	}
	
	/**
	 * Acts only when the orientation really flips against Screen.cOrientationLandscape; other
	 * orientation values change nothing. It hides progress, cancels the pending refresh and all
	 * navigation threads, rebuilds the tab widget at the new width, disposes the stored screens
	 * and queues a refresh with the given nav and cache types.
	 */
	public synchronized void onConfigurationChanged(Configuration newConfig, int navType, int cacheType)
	{
		Logging.d("Orientation", Integer.toString(mTabPages.size()));
		boolean toLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& !Screen.cOrientationLandscape;
		boolean toPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
				&& Screen.cOrientationLandscape;

		if (toLandscape || toPortrait)
		{
			mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
			mHandler.removeMessages(REFRESH_PAGE);

			cancelAndClearNavigationThreads();

			// Orientation
			Screen.cOrientationLandscape = toLandscape;
			
			Logging.d("Orientation", "Before refreshAll " + Integer.toString(mTabPages.size()));
			
			DisplayMetrics dm = Utils.getDisplayMetrics(mActivity);
			int width = dm.widthPixels;
			
			if (mTabWidget != null)
				mTabWidget.reconstructTab(width);

			Screen.cOrientationLandscape = toLandscape;

			Logging.d("Orientation", "Before refreshAll " + Integer.toString(mTabPages.size()));
			refreshAll(true);
			
			Logging.d("Orientation", "After refreshAll " + Integer.toString(mTabPages.size()));

			unlockLoadingAndRefresh(navType, cacheType);
		}
	}
	
	/**
	 * Threads are only flagged, not stopped; requestUrl drops a request whose thread is flagged.
	 */
	private void cancelAndClearNavigationThreads()
	{
		synchronized (mNavigatingThreads)
		{
			// Reset(cancel) all NavigationThreads
			for (int i = mNavigatingThreads.size()-1; i >= 0; i --)
			{
				mNavigatingThreads.get(i).mCancelled = true;
			}
			mNavigatingThreads.clear();
		}
	}
	
	/**
	 * Trashes the in-flight request and clears the loading flag so the refresh is not refused,
	 * then posts REFRESH_PAGE.
	 */
	private void unlockLoadingAndRefresh(int navType, int cacheType)
	{
		synchronized (mIsLoadingLock)
		{
			if (mIsLoading)
			{
				if (mLoadingThread != null)
				{
					mLoadingThread.trashRequest();
					mLoadingThread = null;
				}
				mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
				mIsLoading = false;
			}
		}
		_tmpRefreshNavType = navType;
		_tmpRefreshCacheType = cacheType;
		mHandler.sendEmptyMessage(REFRESH_PAGE);
	}
	
	/**
	 * For a loaded document: runs its actions from last to first, follows onload links and forms
	 * in order, updates the screen when the update-screen flag is set, and runs the page script on
	 * the UI thread. A null document does nothing.
	 */
	public void onLoaded(Document doc)
	{
		if (doc != null)
		{
			ArrayList<String> actions = doc.mActions;
			
			for (int i = actions.size()-1; i >= 0; i -- )
			{
				String act = actions.get(i);
				doAction(act);
			}
		
			ArrayList<Element> onloads = doc.mOnLoadElements;
			final int size = onloads.size();
			final boolean isBackground = doc.mIsBackground;
			for (int i = 0; i < size; i ++)
			{
				Element el = onloads.get(i);
				String tagName = el.mName;
				if (tagName.equalsIgnoreCase("a"))
				{
					navigateOnLoadElement(el, isBackground);
				}
				else if (tagName.equalsIgnoreCase("form"))
				{
					navigateOnLoadForm(el, isBackground);
				}
			}
			
			if (doc.mIsUpdateScreen)
			{
				updateScreen(doc.mBaseUri.toString());
			}

			if (doc.getScript() != null)
			{
				doc.getScript().executeInUiThread(WfScript.EVENT_DEFAULT);
			}	
		}
	}
	
	/**
	 * Only forms styled onload, or onload_background or onload_foreground matching the document's
	 * background flag, are submitted. The temporary UIFormElement is disposed either way, and the
	 * form's earlier mUIForm is put back.
	 */
	private void navigateOnLoadForm(Element el, boolean isBackground)
	{
		// A shown form keeps its own UIFormElement, which its submit buttons go through.
		final UIFormElement screenForm = ((FormElement) el).mUIForm;
		final UIFormElement uiElement = new UIFormElement(el, null, this);
		if (uiElement.hasStyle("onload")
				|| (isBackground
						&& uiElement.hasStyle("onload_background"))
				|| (!isBackground
						&& uiElement.hasStyle("onload_foreground")))
		{
			// Replace all inputs in the form with hidden type
			final ArrayList<Node> inputs = el.getElementsByTagName("input");
			final ArrayList<UIHiddenInputElement> hiddenInputs = new ArrayList<UIHiddenInputElement>(inputs.size());
			// Each input is replaced by a hidden wrapper so the form submits its values without
			// visible fields, unless a shown screen already gave the form its inputs. The wrappers
			// are disposed after submitting.
			if (((FormElement) el).mElements.isEmpty())
			for (int j = inputs.size()-1; j >= 0; j --)
			{
				hiddenInputs.add(new UIHiddenInputElement((Element)inputs.get(j), uiElement, "hidden", 0));
			}
			
			uiElement.submit();
			
			// Dispose the temporary hidden inputs
			for (int j = hiddenInputs.size()-1; j >= 0; j --)
			{
				hiddenInputs.get(j).dispose();
			}
		}
		
		uiElement.dispose();
		((FormElement) el).mUIForm = screenForm;
	}
	
	/**
	 * Uses the same onload style rule as forms; the temporary link is disposed whether or not it
	 * navigated.
	 */
	private void navigateOnLoadElement(Element el, boolean isBackground)
	{
		final UILinkElement uiElement = new UILinkElement(el, null, this, this);
		Logging.d("RequestURL", "Onloaded Link: " + el.getAttribute("href"));
		if (uiElement.hasStyle("onload")
				|| (isBackground
						&& uiElement.hasStyle("onload_background"))
				|| (!isBackground
						&& uiElement.hasStyle("onload_foreground")))
		{
			uiElement.navigate(false);
		}
		
		uiElement.dispose();
	}

	/**
	 * Back goes through goBack(true). Up on the directional pad moves focus to the tab widget when
	 * nothing has focus or when the next view upward is part of it. Returning false leaves the key
	 * to the caller.
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        
        // If back key was pressed
        if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (goBack(true))
            {
            	return true;
            }
        }
        else if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP)
        {
        	if (mTabWidget != null )
        	{
        		Logging.d("Focus", "ACTION_DOWN");
        		
            	View v = mActivity.getCurrentFocus();
        		
        		if (v == null) 
        		{
        			Logging.d("Focus", "NULL");
        			mTabWidget.focus();
        			return true;
        		}
        		else
        		{
        			if (changeFocus(v))
        			{
        				return true;
        			}
        		}
        	}
        }

		return false;
	}
	
	/**
	 * Redirects focus to the tab widget only when the next focusable view upward is a LinearLayout
	 * whose parent is the UITabWidget.
	 */
	private boolean changeFocus(View v)
	{
		View nextFocus = v.focusSearch(View.FOCUS_UP);

		if (nextFocus != null)
		{
			if (nextFocus.isFocusable())
			{
				Logging.d("Focus", nextFocus.getClass().toString());
				if (nextFocus instanceof LinearLayout)
				{
					if ((nextFocus.getParent() instanceof UITabWidget))
					{
						mTabWidget.focus();
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * The URL and wf_style are turned into a synthetic link on the UI thread by the REDIRECT case;
	 * both slots hold one pending redirect.
	 */
	public void redirect(String url, String style)
	{
		_tmpRedirectUrl = url;
		_tmpRedirectWfStyle = style;
		mHandler.sendEmptyMessage(REDIRECT);
	}
	
	@Override
	public void sendEmptyMessage(int message)
	{
		mHandler.sendEmptyMessage(message);
	}

	public void sendEmptyMessageDelayed(int message, int msec) 
	{
		mHandler.sendEmptyMessageDelayed(message, msec);		
	}
	
	/**
	 * Created by the no-argument Handler constructor during field initialization, so it binds to
	 * the Looper of the thread that constructs the controller; that thread needs a Looper, and all
	 * handleControllerMessages work runs on it.
	 */
	public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
                handleControllerMessages(msg);
        }
	};
	
	/**
	 * Stops background audio only when it plays in-app; other background audio keeps playing.
	 */
	public void stopInAppBackgroundMusic()
	{
		BackgroundAudio ba = BackgroundAudio.getInstance(this);

		if(ba.isInApp())
		{
			ba.stop();
		}
	}
	
	/**
	 * In-app audio elements always follow flag; the background player, and mNeedPause and mPaused,
	 * change only when it does not play in-app.
	 */
	public void toggleBackgroundMusic(boolean flag) 
	{
		// Music in current app foreground
		UIAudioElement.toggleAllAudio(flag);
		
		// Toggle background audio
		BackgroundAudio ba = BackgroundAudio.getInstance(this);
		
		if(!ba.isInApp()){
		
			if (flag) ba.start();
			else ba.pause();
			
			mNeedPause = flag;
			mPaused = !mNeedPause;
		}
	}
	
	public boolean isNeedPause() {
		return mNeedPause;
	}
	
	public boolean isPaused() {
		return mPaused;
	}
	
	public Animation getShake()
	{
		return mShake;
	}
	
	public Object getLoadingLock()
	{
		return mIsLoadingLock;
	}
	
	public boolean isLoading()
	{
		return mIsLoading;
	}

	/**
	 * Removes the splash view and drops both references; safe to call again once they are null.
	 */
	public void removeSplashScreen()
	{
		if (mSplashImageView != null)
		{
			mMainView.removeView(mSplashImageView);
			mSplashImage = null;
			mSplashImageView = null;
		}
	}

	/**
	 * Stores the nav and cache types for REFRESH_PAGE and posts it at once.
	 */
	public void refreshPage(int navType, int cacheType)
	{
		_tmpRefreshNavType = navType;
		_tmpRefreshCacheType = cacheType;
		mHandler.sendEmptyMessage(REFRESH_PAGE);
	}

	/**
	 * Appends a tab bound to mMainView and selects index 0, which is this tab only when the list
	 * was empty, as it is in restoreState.
	 */
	public TabPage createFirstTab(String url, int cacheType)
	{
		TabPage newTab = new TabPage(mMainView);
		newTab.mStartUrl = url;
		newTab.mCacheType = cacheType;
		mTabPages.add(newTab);
		mTabSelectedIndex = 0;
		return newTab;
	}

	public ArrayList<TabPage> getTabPages()
	{
		return mTabPages;
	}

	/**
	 * Flags every registered thread as cancelled and empties the list; unlike
	 * cancelAndClearNavigationThreads it does not lock the list.
	 */
	public void stopAllNavigations()
	{
		final int l = mNavigatingThreads.size();
		for (int i = 0; i < l; i ++)
		{
			NavigateThread nt = mNavigatingThreads.get(i);
			// Thread.stop() throws on Android; a stopped thread could also leave requests stopped
			nt.mCancelled = true;
		}
		mNavigatingThreads.clear();
	}
}
