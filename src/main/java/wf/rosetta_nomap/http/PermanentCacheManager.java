/*
 * Serves responses bundled in the app's assets. On first use it reads the asset "cache.table",
 * whose lines pair a URL, optionally prefixed by a screen size, with an asset file name, into
 * tables keyed by screen width. getCache tries each alias from Utils.getPathAlias against the
 * table for Screen.cWidth, falls back to width 0, and opens the matching asset. sContext must be
 * set before getCache, and clear drops the tables and context so the next call reloads.
 */
package wf.rosetta_nomap.http;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class PermanentCacheManager {
    private static boolean sInitialized = false;
    public static Context sContext = null;
    private static final String CACHE_TABLE_PATH = "cache.table";
    private static final String TAG = "PermanentCacheManager";

    /**
     * Screen width to (lowercased URL to asset name); width 0 holds entries with no size prefix.
     */
    private static Hashtable<Integer, Hashtable<String, String>> sCacheTable = new Hashtable<Integer, Hashtable<String, String>>();

    /**
     * Returns null when no entry matches or the asset cannot be opened; the caller owns and closes
     * the stream.
     */
    public static synchronized InputStream getCache(Uri uri) {
        getCacheTable();

        String url = uri.toString();
        ArrayList<String> alias = Utils.getPathAlias(url);
        InputStream stream = null;

        String fileName = getFileName(Screen.cWidth, alias);

        if (fileName.equals(""))
            fileName = getFileName(0, alias);

        if (!fileName.equals("")) {
            try {
                stream = sContext.getAssets().open(fileName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return stream;
    }

    /**
     * Aliases are tried in list order and the first hit wins; "" means there is no table for this
     * width or no alias matched.
     */
    private static String getFileName(int screenWidth, ArrayList<String> alias) {
        String s;
        Hashtable<String, String> table = sCacheTable.get(screenWidth);

        if (table != null) {
            int numAlias = alias.size();

            for (int i = 0; i < numAlias; i++) {
                String aliasUrl = alias.get(i);

                s = table.get(aliasUrl.toLowerCase());
                Logging.w(TAG, s + " " + aliasUrl);
                if (s != null)
                    return s;
            }
        }

        return "";
    }

    private static void getCacheTable() {
        if (!sInitialized) {
            // Set before loading, so a missing or unreadable table is not retried until clear.
            sInitialized = true;
            resetHashtable();

            InputStream fstream;

            try {
                fstream = sContext.getAssets().open(CACHE_TABLE_PATH);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            try {
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String strLine;

                while ((strLine = br.readLine()) != null) {
                    // Lines must be exactly "key value" with one space; any other number of parts
                    // is logged and skipped.
                    String[] pair = strLine.split(" ");

                    if (pair.length == 2)
                        insertKey(pair);
                    else
                        Logging.w(TAG, "Wrong Number of Space Characters");
                }

                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void insertKey(String[] pair) {
        int p = pair[0].indexOf("-");
        int illegalPosition = pair[0].indexOf("://");
        String key = pair[0];
        int screenWidth = 0;

        if (p != -1 && p < illegalPosition) {
            key = pair[0].substring(p + 1);
            String screenDim = pair[0].substring(0, p);
            // The width is the text before "x", with 0 passed to tryParse as the fallback.
            screenWidth = Utils.tryParse(screenDim.substring(0, screenDim.indexOf("x")), screenWidth);
        }

        if (sCacheTable.get(screenWidth) == null) {
            sCacheTable.put(screenWidth, new Hashtable<String, String>());
        }

        Logging.w(TAG, key + " " + pair[1]);
        // A later line with the same width and key replaces the earlier one.
        sCacheTable.get(screenWidth).put(key.toLowerCase(), pair[1]);
    }

    /**
     * Clearing sContext means it must be assigned again before the next getCache.
     */
    private synchronized static void release() {
        resetHashtable();
        sInitialized = false;
        sContext = null;
    }

    private static void resetHashtable() {
        Enumeration<Integer> enumeration = sCacheTable.keys();
        while (enumeration.hasMoreElements()) {
            sCacheTable.get(enumeration.nextElement()).clear();
        }
        sCacheTable.clear();
    }

    public static void clear() {
        release();
    }
}
