/*
 * Collects stateless helpers used across the UI and HTTP layers. They cover number and color
 * parsing with fallbacks, rectangle parsing and aspect-ratio sizing, and URL path alias building.
 * They also turn wf_style tables into navigation and cache type codes and load photos from the
 * media root. The rest are small Android chores such as hiding the keyboard and vibrating.
 * getNavigationType and hasNavigationType agree on adding and removing the UPDATE_SCREEN offset.
 */
package wf.rosetta_nomap.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.ui.UICameraInputElement;

public class Utils {
    private static final String PERIOD = ".";

    public static void resizeAspectRatio(Rect r) {
        resizeAspectRatio(r, true);
    }

    /**
     * Treats left and top as the target width and height and right and bottom as the source size,
     * and writes the result into right and bottom. It computes both the fit-to-height width and
     * the fit-to-width height, then picks by comparing newH with expH against useWidth. For target
     * 100x100 and source 200x50, newW is 400 and newH 25; useWidth true keeps 400x100, false keeps
     * 100x25.
     */
    public static void resizeAspectRatio(Rect r, boolean useWidth) {
        int expW = r.left;
        int expH = r.top;

        int w = r.right;
        int h = r.bottom;

        int newW = (int) (expH * 1.0f / h * w);
        int newH = (int) (expW * 1.0f / w * h);

        r.bottom = newH;
        r.right = expW;

        if (newH < expH == useWidth) {
            r.right = newW;
            r.bottom = expH;
        }

        Logging.d("bm", r.right + " " + r.bottom);
    }

    // C# Like
    public static Float tryParseFloat(String str, Float defaultFloat) {
        // Returns defaultFloat, which may itself be null, when str is null or not a number.
        Float retValue = defaultFloat;

        if (null != str) {

            try {

                retValue = Float.parseFloat(str);

            } catch (NumberFormatException ex) {

                Log.i("Number", "Conversion Exception");
            }
        }

        return retValue;
    }

    /**
     * C# Like
     */
    public static Integer tryParse(String str) {
        // Null signals a null or non-numeric string; callers such as Stroke rely on that to apply
        // their own default.
        Integer retValue = null;

        if (null != str) {

            try {

                retValue = Integer.parseInt(str);

            } catch (NumberFormatException ex) {

                Log.d("Number", "Conversion Exception");
            }

        }

        return retValue;
    }

    public static Integer tryParse(String str, int defaultInteger) {
        // Values outside the int range also throw NumberFormatException and fall back to the
        // default.
        Integer retValue = defaultInteger;

        if (null != str) {

            try {

                retValue = Integer.parseInt(str);

            } catch (NumberFormatException ex) {

                Log.d("Number", "Conversion Exception");
            }

        }

        return retValue;
    }

    public static Integer tryParseColor(String str) {
        // Any exception from Color.parseColor, such as an unknown color name, yields null.
        Integer retValue = null;
        try {
            if (null != str) {
                retValue = Color.parseColor(str);
            }
        } catch (Exception e) {
        }

        return retValue;
    }

    /** C# Like */
    public static int tryParseColor(String str, int defaultColor) {
        // Same catch-all as above, but returns defaultColor instead of null.
        int retValue = defaultColor;
        try {
            if (null != str) {
                retValue = Color.parseColor(str);
            }
        } catch (Exception e) {
        }

        return retValue;
    }

    /**
     * Fills in the metrics of the activity's default display.
     */
    public static DisplayMetrics getDisplayMetrics(Activity act) {
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    public static Uri aliasIndex(Uri uri) {
        Uri retUri;
        int segSize = uri.getPathSegments().size();
        retUri = Uri.parse(uri.toString());
        if (segSize > 0) {
            if (!uri.getPathSegments().get(segSize - 1).equals("index.html")) {
                retUri = Uri.withAppendedPath(uri, "index.html");
            }
        }
        Logging.d("Utils", retUri.toString());
        return retUri;
    }

    private static String getPathFromQueryString(String path, String queryString) {
        if (queryString != null) {
            return path + "?" + queryString;
        } else {
            return path;
        }
    }

    /**
     * Returns the path as given first, then two equivalent spellings, each with the original query
     * put back after the first '?'. The 10 and 11 trimmed below are the lengths of "index.html"
     * and "/index.html". So "a/index.html?x=1" yields "a/index.html?x=1", "a/?x=1" and "a?x=1".
     */
    public static ArrayList<String> getPathAlias(String oriPath) {
        ArrayList<String> retList = new ArrayList<String>();

        String queryString = null;
        String path = oriPath;

        int indexOfQuestionMark = path.indexOf('?');

        if (indexOfQuestionMark >= 0) {
            queryString = path.substring(indexOfQuestionMark + 1);
            path = path.substring(0, indexOfQuestionMark);
        }

        int pathLen = path.length();
        // original path
        retList.add(getPathFromQueryString(path, queryString));

        if (path.endsWith("/index.html")) {
            // liooqs/index.html -> liooqs/
            retList
                    .add(getPathFromQueryString(path
                            .substring(0, pathLen - 10), queryString));
            // liooqs/index.html -> liooqs
            retList
                    .add(getPathFromQueryString(path
                            .substring(0, pathLen - 11), queryString));
        } else if (path.endsWith("/")) {
            // liooqs/ -> liooqs
            retList.add(getPathFromQueryString(path
                    .substring(0, pathLen - 1), queryString));
            // liooqs/ -> liooqs/index.html
            retList.add(getPathFromQueryString(path
                    + "index.html", queryString));
        } else {
            // liooqs -> liooqs/
            retList.add(getPathFromQueryString(path + "/", queryString));
            // liooqs -> liooqs/index.html
            retList.add(getPathFromQueryString(path
                    + "/index.html", queryString));
        }

        return retList;
    }

    public static void setTextSize(TextView tv, float fontSize) {
        // A screen width of exactly 320 uses setTextSize's default scaled unit; every other width
        // treats fontSize as raw pixels.
        if (Screen.cWidth != 320) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        } else {
            tv.setTextSize(fontSize);
        }
    }

    /**
     * Null and already-recycled bitmaps are ignored, so repeated calls on the same bitmap are
     * harmless.
     */
    public static void recycleBitmap(Bitmap bmap) {
        if (bmap != null && !bmap.isRecycled()) {
            bmap.recycle();
        }
    }

    /**
     * Splits on commas and turns each cell into an int, with 0 for blanks or non-numbers: "1,x,3"
     * gives [1, 0, 3]. String.split drops trailing empty cells, so "1,2," gives [1, 2]; "" gives
     * [0] and null an empty array.
     */
    public static int[] parseCsvRow(String csvRow) {
        int[] ret;

        if (csvRow == null) {
            ret = new int[0];

            return ret;
        }

        String[] eles = csvRow.split(",");

        ret = new int[eles.length];

        for (int i = 0, s = ret.length; i < s; i++) {
            ret[i] = tryParse(eles[i], 0);
        }

        return ret;
    }

    /**
     * Returns the last two labels of the host, e.g. [www.shop.example] -> [shop.example]
     */
    public static String getBaseDomain(String host) {
        String retStr = host;
        int prevPeriodIndex = 0;
        int periodIndex = host.indexOf(PERIOD);
        int lastPeriodIndex = host.lastIndexOf(PERIOD);

        // Walks forward through the periods until periodIndex reaches the last one, leaving
        // prevPeriodIndex just after the second-to-last: "a.b.c" gives "b.c". With one period or
        // none the loop never runs and the whole host is returned.
        while (periodIndex < lastPeriodIndex) {
            prevPeriodIndex = periodIndex + 1;
            periodIndex = host.indexOf(PERIOD, prevPeriodIndex);
        }

        if (prevPeriodIndex > 0) {
            retStr = host.substring(prevPeriodIndex);
        }
        return retStr;
    }

    /**
     * Linear scan that stops at the first element whose equals matches obj.
     */
    public static boolean arrayContains(Object[] objs, Object obj) {
        boolean ret = false;
        for (int i = 0; i < objs.length; i++) {
            if (objs[i].equals(obj)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Unescapes XML entities in bodySrc before resolving it against the owning document's base
     * URI.
     */
    public static Uri getSrcUri(Element el, String bodySrc) {

        String unescapeStr = Utility.XmlRestore(bodySrc);
        return Utility.buildRelativeUrl(el.mDocument.mBaseUri, unescapeStr);
    }

    /**
     * Does nothing unless some view has focus and is attached to a window.
     */
    public static void hideKeyboard(Activity act) {
        View v = act.getCurrentFocus();
        IBinder binder = null;
        if (v != null) {
            binder = v.getWindowToken();
        }

        if (binder != null) {
            InputMethodManager mgr = (InputMethodManager) act.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    public static Bitmap getBitmapFromBitmapResource(RequestThread.BitmapResource bmRes) {
        Bitmap bmImg = null;
        if (bmRes != null) {
            bmImg = bmRes.mBitmap;
        }

        return bmImg;
    }

    /**
     * Expects at least four comma-separated integers in left, top, right, bottom order; extras are
     * ignored, and too few or a non-number zeroes the rect. coordsStr must not be null, since
     * split runs outside the try.
     */
    public static void setRectByString(Rect r, String coordsStr) {
        String []coordsArray = coordsStr.split(",");

        try {
            r.set(Integer.parseInt(coordsArray[0]),
                    Integer.parseInt(coordsArray[1]),
                    Integer.parseInt(coordsArray[2]),
                    Integer.parseInt(coordsArray[3]));
        } catch (Exception ex) {
            ex.printStackTrace();

            r.set(0, 0, 0, 0);
        }
    }

    /**
     * Handles only URIs whose path is exactly photo/<name>; any other shape, a missing file or a
     * read failure returns null.
     */
    public static RequestThread.BitmapResource getLocalImage(Uri srcUri) {
        RequestThread.BitmapResource bmResource = null;
        List<String> pathSegments = srcUri.getPathSegments();
        
        if (pathSegments.size() == 2 && pathSegments.get(0).equals("photo")) {
            try {
                String imgSrcStr = pathSegments.get(1);

                // A name without a period gets .jpg, so photo/abc loads abc.jpg.
                if (!imgSrcStr.contains(PERIOD)) {
                    // default file extension
                    imgSrcStr += ".jpg";
                }

                File baseDir = new File(UICameraInputElement.SD_CARD_MEDIA_ROOT);
                File imgFile = new File(baseDir, imgSrcStr);
                String basePath = baseDir.getCanonicalPath() + File.separator;

                // Comparing canonical paths means a name such as ../x that resolves outside the
                // media root is not loaded.
                if (imgFile.getCanonicalPath().startsWith(basePath)) {
                    bmResource = RequestManager.generateImage(
                            new FileInputStream(imgFile), srcUri);
                }
            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        
        return bmResource;
    }
    
    /**
     * The first key found, in the order below, sets the type, so a table with both browser and
     * popup yields BROWSER; with no match the default stays. update_screen is added on top of
     * whatever was chosen, the default included, and hasNavigationType strips it again.
     */
    public static int getNavigationType (Hashtable<String, String> hashtable, int defaultNavType) {
        int navType = defaultNavType;
        
        if (hashtable != null) {
            if (hashtable.containsKey("navigation_background")) {
                navType = OnNavigateListener.NAVIGATION_BACKGROUND;
            } else if (hashtable.containsKey("browser_launched")) {
                navType = OnNavigateListener.BROWSER_LAUNCHED;
            } else if (hashtable.containsKey("browser")) {
                navType = OnNavigateListener.BROWSER;
            } else if (hashtable.containsKey("data_update")) {
                navType = OnNavigateListener.DATA_UPDATE;
            } else if (hashtable.containsKey("navigation_pushed")) {
                navType = OnNavigateListener.NAVIGATION_PUSHED;
            } else if (hashtable.containsKey("navigation_unchanged")) {
                navType = OnNavigateListener.NAVIGATION_UNCHANGED;
            } else if (hashtable.containsKey("navigation_reset")) {
                navType = OnNavigateListener.NAVIGATION_RESET;
            } else if (hashtable.containsKey("navigation_current_stack_reset")) {
                navType = OnNavigateListener.NAVIGATION_CURRENT_STACK_RESET;
            } else if (hashtable.containsKey("navigation_back")) {
                navType = OnNavigateListener.NAVIGATION_BACK;
            } else if (hashtable.containsKey("popup") || hashtable.containsKey("popup_bottom")) {
                navType = OnNavigateListener.POPUP_BOTTOM;
            } else if (hashtable.containsKey("popup_center")) {
                navType = OnNavigateListener.POPUP_CENTER;
            } else if (hashtable.containsKey("popup_pushed")
                    || hashtable.containsKey("popup_pushed_bottom")) {
                navType = OnNavigateListener.POPUP_PUSHED_BOTTOM;
            } else if (hashtable.containsKey("popup_pushed_center")) {
                navType = OnNavigateListener.POPUP_PUSHED_CENTER;
            } else if (hashtable.containsKey("smartone_transcode")) {
                navType = OnNavigateListener.SMARTONE_TRANSCODE;
            }
            
            if(hashtable.containsKey("update_screen")) {
            	navType += OnNavigateListener.UPDATE_SCREEN;
            }
            
        }

        return navType;
    }
    
    /**
     * Values of 1000 and above have the update_screen offset removed before comparing.
     */
    public static boolean hasNavigationType(int navType, int compareType) {
        return ((navType >= OnNavigateListener.UPDATE_SCREEN) ? navType - OnNavigateListener.UPDATE_SCREEN : navType) == compareType;
    }
    
    /**
     * Does nothing if the system returns no vibrator; failures while vibrating are printed and
     * swallowed.
     */
    public static void vibrate(Context context, long milliseconds) {
    	Vibrator vibrator = (Vibrator) context
        .getSystemService(Context.VIBRATOR_SERVICE);

        if(vibrator != null) {
	    	try {    
	          vibrator.vibrate(milliseconds);
	          Logging.d("Vibrate", "Vibrate");
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
        }
    }

    /**
     * Splits at the first colon only: "a:b:c" gives ["a", "b:c"], and a string without a colon
     * gives [str, ""]. The array always has two entries.
     */
    public static String[] splitBySingleColon(String str) {
        String[] retStr = new String[2];
        
        int len = str.length();
        int colonIndex = str.indexOf(':');
        
        if (colonIndex >= 0 && colonIndex < len) {
            retStr[0] = str.substring(0, colonIndex);
            retStr[1] = str.substring(colonIndex + 1, len);
        } else {
            retStr[0] = str;
            retStr[1] = "";
        }
        
        return retStr;
    }
    
    /**
     * A null table, or one with neither key, yields CACHE_NORMAL.
     */
    public static int getCacheType(Hashtable<String, String> styles) {
        int returnValue = OnNavigateListener.CACHE_NORMAL;

        if (styles != null) {
            if (styles.containsKey("force_fetch")) {
                returnValue = OnNavigateListener.CACHE_FORCE_FETCH;
            }
            // "fetch" takes precedence over "force_fetch"
            if (styles.containsKey("fetch")) {
                returnValue = OnNavigateListener.CACHE_FETCH;
            }

        }

        return returnValue;
    }
}
