/*
 * Global, mutable look-and-feel settings read by the engine: resource ids, colours, text sizes,
 * flags, screen ratios, cache limits, keys and the texts shown to the user. Every field is public
 * static and non-final so an app can overwrite it. Any value the app leaves alone keeps the
 * default given here.
 */
package wf.rosetta_nomap.constants;

import android.graphics.Color;
import android.view.Gravity;

/**
 * Look and feel of the engine. An app assigns its own resource ids, colours and flags from
 * assignResourceIdToLibrary(), before the activity is created; the defaults below work until then.
 */
public class UI {
	// Resource ids of the app (0 = none assigned yet; -1 = none, where the code tests for -1)
	public static int AlertDialogResId;
	public static int AlertDialogTitleId;
	public static int AlertDialogCloseIconId;
	public static int AlertDialogMessageId;
	/**
	 * Defaults to the platform's generic app icon, so it points at a real resource even before the
	 * app assigns its own.
	 */
	public static int AppIcon = android.R.drawable.sym_def_app_icon;
	public static int BlinkResId = -1;
	public static int BrokenImageResId;
	public static int ButtonNormalResId;
	public static int ButtonHighlightResId;
	public static int ButtonDisabledResId;
	public static int HighlightResId;
	public static int GoUpResId;
	public static int GoDownResId;
	public static int GoLeftResId;
	public static int GoRightResId;
	public static int TriangleArrowLeftResId;
	public static int TriangleArrowRightResId;
	public static int TitleBarId;
	public static int SplashScreenResId;
	public static int PinResId;
	public static int TransparentResId;
	public static int ShutterResId;
	public static int SlideIn = -1;
	public static int SlideOut = -1;
	public static int Theme = -1;
	public static int DialogTheme = -1;

	// Colours
	public static int TextColor = Color.BLACK;
	public static int BackgroundColor = Color.WHITE;
	public static int ButtonDefaultTextColor = Color.WHITE;
	public static int HighlightTextColor = Color.WHITE;
	/**
	 * Highlight colour with red 255, green 165 and blue 0.
	 */
	public static int HighlightBackgroundColor = Color.rgb(255, 165, 0);
	public static int TableTitleTextColor = Color.BLACK;
	/** 0 = no background behind the splash image */
	public static int SplashScreenBgColor = 0;

	// Text sizes, scaled once by the screen width over 320
	public static float TextSizeNormal = 16f;
	public static float TextSizeSmall = 13f;
	public static float TextSizeBig = 20f;
	/**
	 * Set once the sizes have been scaled, so they aren't scaled twice; on a 480-pixel-wide
	 * screen, 16 becomes 24.
	 */
	public static boolean TextResized = false;

	// Flags
	/** Off: screens are built with the input they saved, so form values survive a recreation. */
	public static boolean AsyncRender = false;
	/**
	 * Each flag defaults as shown until the app changes it.
	 */
	public static boolean CanVibrate = true;
	public static boolean HasTitleBar = true;
	public static boolean HasLoading = true;
	public static boolean HasInitialLoading = true;
	public static boolean PopupFixedHeight = false;
	public static boolean isImageButtonResizeTd = false;

	// Ratios of the screen height
	public static double HeaderRatio = 0.25;
	public static double FooterRatio = 0.25;
	public static double PopupRatio = 0.75;
	/**
	 * 0 sets no minimum popup height.
	 */
	public static double PopupMinHeightRatio = 0;

	public static int CacheNoFilesLimit = 50;
	public static int FetchCacheNoFilesLimit = 50;
	/**
	 * A Gravity constant; the default centres the cells' contents vertically.
	 */
	public static int TableCellVerticalAlign = Gravity.CENTER_VERTICAL;

	/**
	 * Both empty until the app assigns them.
	 */
	public static String APP_ID = "";
	public static String GMapApiKey = "";

	/** Texts shown to the user. */
	public static class Message {
		/**
		 * English defaults; an app can replace any of them with its own text.
		 */
		public static String AccelerometerError = "The accelerometer is not available.";
		public static String CacheError = "This page is not available offline.";
		public static String CalendarTitleError = "The event has no title.";
		public static String DownloadPhotoCompleted = "The photo was saved.";
		public static String DownloadPhotoError = "The photo could not be saved.";
		public static String Downloading = "Downloading...";
		public static String EvaluationCopy = "This is an evaluation copy.";
		public static String GPSError = "The location is not available.";
		public static String TabFail = "The page could not be loaded.";
		public static String UnknownResourceError = "The page could not be loaded.";
	}
}
