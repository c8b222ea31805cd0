/*
 * Keeps a disk cache of fetched HTTP bodies. Each body is written to an app-private file, and an
 * SQLite row records its lowercased URL, Last-Modified, ETag, expiry and file name.
 * saveStreamToCache looks the URL up through searchCache, then either writes a new file and
 * inserts a row (after insertCache trims rows to UI.FetchCacheNoFilesLimit) or overwrites the
 * known file and updates its row. Readers call getCacheObject and then getStream or
 * getObjectFromCache to reopen the body. Database access goes through one shared, lazily created
 * DatabaseHelper, while file access uses sContext, which must be assigned before any file is
 * touched.
 */
package wf.rosetta_nomap.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class FetchCacheProvider {
    public static final String ID = "ID";
    public static final String URI = "URI";
    public static final String LAST_MODIFIED = "LastModified";
    public static final String ETAG = "ETag";
    public static final String EXPIRY_DATE = "ExpiryDate";
    public static final String FILE_PATH = "FilePath";
    private static final String TABLE_NAME = "macache";
    public static final String AUTHORITY = "wf.rosetta.MACache";
    /**
     * Used for every file open, lookup and delete here, but not for the database, which takes its
     * context from CacheProvider; it must be set before the first save, read or delete.
     */
    public static Context sContext;
    protected static String DATABASE_NAME = "fetch_cache.db";
    /**
     * Raising this makes DatabaseHelper.onUpgrade drop and recreate the table, so all cached rows
     * are lost when the database is next opened.
     */
    protected static int DATABASE_VERSION = 3;
    private static DatabaseHelper sOpenHelper = null;

    /**
     * Lazily creates one helper shared by all callers; synchronized so concurrent first calls
     * cannot build two. The context is used only on that first creation, and after releaseDBHelper
     * the next call builds a fresh helper.
     */
    protected static synchronized DatabaseHelper getDBHelper() {
        Context context = CacheProvider.getPeekContext();
        if (sOpenHelper == null) {
            sOpenHelper = new DatabaseHelper(context);
        }
        return sOpenHelper;
    }

    /**
     * Closes the shared helper and clears it so the next getDBHelper opens the database again.
     */
    public static synchronized void releaseDBHelper() {
        if (sOpenHelper != null) {
            sOpenHelper.close();
            sOpenHelper = null;
        }
    }

    /**
     * Reads every row first and closes the cursor, then deletes each row by ID together with its
     * private file, emptying the cache.
     */
    public static void clearDB() {
        SQLiteDatabase db = getDBHelper().getReadableDatabase();

        String sql = "SELECT * FROM " + TABLE_NAME;
        Cursor c = db.rawQuery(sql, null);

        if (c.getCount() == 0) {
            c.close();
            return;
        }

        c.moveToFirst();

        // Copy all records
        CacheObject[] objs = new CacheObject[c.getCount()];
        // The array is filled from its last slot back while the cursor moves forward; the order
        // has no effect since every row is deleted.
        for (int i = c.getCount() - 1; i >= 0; i--) {
            CacheObject cObj = new CacheObject();

            cObj.Id = c.getInt(c.getColumnIndex(ID));
            cObj.Url = c.getString(c.getColumnIndex(URI));
            cObj.LastModified = c.getString(c.getColumnIndex(LAST_MODIFIED));
            cObj.ETag = c.getString(c.getColumnIndex(ETAG));
            cObj.ExpiryDate = c.getLong(c.getColumnIndex(EXPIRY_DATE));
            cObj.FilePath = c.getString(c.getColumnIndex(FILE_PATH));

            Logging.d("DB", "Will delete for id: " + Long.toString(cObj.Id));

            objs[i] = cObj;

            c.moveToNext();
        }

        c.close();

        // Delete the records and their files
        db = getDBHelper().getWritableDatabase();

        for (int i = 0; i < objs.length; i++) {
            int recordAffects = db.delete(TABLE_NAME, ID + "=" + Long.toString(objs[i].Id), null);
            Logging.d("DB", Integer.toString(recordAffects) + " Deleted for id: " + Long.toString(objs[i].Id));

            // File names are relative to the app's private files directory, where openFileOutput
            // wrote them.
            sContext.deleteFile(objs[i].FilePath);
        }
    }

    /**
     * Returns the first row whose URI equals the lowercased URL in any of three forms, or null if
     * none matches; the returned Url is lowercased too.
     */
    public static CacheObject searchCache(Uri uri) {
        SQLiteDatabase db = getDBHelper().getReadableDatabase();

        String url = uri.toString();

        String urlEndWithIndex;
        String urlEndWithSlash;
        boolean isEndWithIndex = url.endsWith("/index.html");

        if (isEndWithIndex)
            urlEndWithIndex = url;
        else
            urlEndWithIndex = Uri.withAppendedPath(uri, "index.html").toString();

        // For ".../a/index.html", dropping the last 10 characters ("index.html") leaves ".../a/"
        // with its slash.
        if (url.endsWith("/"))
            urlEndWithSlash = url;
        else if (isEndWithIndex)
            urlEndWithSlash = url.substring(0, url.length() - 10);
        else
            urlEndWithSlash = Uri.withAppendedPath(uri, "").toString();

        Logging.d("FetchCacheProvider", url + "  " + urlEndWithIndex + " " + urlEndWithSlash);

        // Doubling backslashes and single quotes keeps each URL inside its quoted SQL literal.
        urlEndWithIndex = urlEndWithIndex.replace("\\", "\\\\").replace("'", "''");
        urlEndWithSlash = urlEndWithSlash.replace("\\", "\\\\").replace("'", "''");
        url = url.replace("\\", "\\\\").replace("'", "''");

        // Match the url itself, its "index.html" form and its trailing slash form
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + URI + "='" + url.toLowerCase() + "'";
        sql += " or " + URI + " = '" + urlEndWithIndex.toLowerCase() + "'";
        sql += " or " + URI + " = '" + urlEndWithSlash.toLowerCase() + "'";
        Cursor c = db.rawQuery(sql, null);

        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        Logging.d("FetchCacheProvider", "found");

        // Several rows can match, e.g. both the slash and index forms; only the first row the
        // cursor returns is used.
        c.moveToFirst();

        CacheObject cObj = new CacheObject();

        cObj.Id = c.getInt(c.getColumnIndex(ID));
        cObj.Url = c.getString(c.getColumnIndex(URI)).toLowerCase();
        cObj.LastModified = c.getString(c.getColumnIndex(LAST_MODIFIED));
        cObj.ETag = c.getString(c.getColumnIndex(ETAG));
        cObj.ExpiryDate = c.getLong(c.getColumnIndex(EXPIRY_DATE));
        cObj.FilePath = c.getString(c.getColumnIndex(FILE_PATH));

        c.close();

        return cObj;
    }

    /**
     * Trims the table first so the new row does not push the count past the limit. On success, the
     * new row ID is written back into cObj, which updateCache and deletes select on.
     */
    public static void insertCache(CacheObject cObj) {
        removeCacheFileIfOverLimit();

        ContentValues values = cObj.toContentValues();
        SQLiteDatabase db = getDBHelper().getWritableDatabase();

        // SQLiteDatabase.insert returns -1 on failure; URI is named as the column to fill with
        // null if values were empty.
        long rowId = db.insert(TABLE_NAME, URI, values);
        if (rowId > 0)
            cObj.Id = rowId;
        else
            Logging.d("CACHE", "Cannot insert");
    }

    /**
     * Does nothing while fewer than UI.FetchCacheNoFilesLimit rows exist; otherwise removes enough
     * rows, with their files, to leave one slot free.
     */
    public static void removeCacheFileIfOverLimit() {
        SQLiteDatabase db = getDBHelper().getReadableDatabase();

        String sql = "SELECT * FROM " + TABLE_NAME;
        Cursor c = db.rawQuery(sql, null);

        int noRecords = c.getCount();
        if (noRecords < UI.FetchCacheNoFilesLimit) {
            c.close();
            return;
        }

        // Delete from no earliest records
        int count = (noRecords - UI.FetchCacheNoFilesLimit) + 1; // +1 for inserting a file

        // Copy all records
        CacheObject[] cachesToDelete = new CacheObject[count];
        // The query has no ORDER BY, so the rows removed are the first count rows in the cursor's
        // order.
        c.moveToFirst();
        for (int i = 0; i < count; i++) {
            CacheObject cObj = new CacheObject();

            cObj.Id = c.getInt(c.getColumnIndex(ID));
            cObj.Url = c.getString(c.getColumnIndex(URI));
            cObj.LastModified = c.getString(c.getColumnIndex(LAST_MODIFIED));
            cObj.ETag = c.getString(c.getColumnIndex(ETAG));
            cObj.ExpiryDate = c.getLong(c.getColumnIndex(EXPIRY_DATE));
            cObj.FilePath = c.getString(c.getColumnIndex(FILE_PATH));

            cachesToDelete[i] = cObj;

            c.moveToNext();
        }

        c.close();

        // Delete the records and their files
        db = getDBHelper().getWritableDatabase();

        for (int i = 0; i < count; i++) {
            int recordAffects = db.delete(TABLE_NAME, ID + "=" + Long.toString(cachesToDelete[i].Id), null);
            Logging.d("DB", Integer.toString(recordAffects) + " Deleted for id: " + Long.toString(cachesToDelete[i].Id));

            sContext.deleteFile(cachesToDelete[i].FilePath);
        }
    }

    /**
     * Rewrites the row whose ID is cObj.Id with cObj.toContentValues(), so cObj must carry an ID
     * from searchCache or insertCache; zero rows affected is only logged.
     */
    public static void updateCache(CacheObject cObj) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        ContentValues values = cObj.toContentValues();
        Logging.d("FetchCacheProvider", "updaeCache " + cObj.Url);
        int count = db.update(TABLE_NAME, values, ID + "=" + Long.toString(cObj.Id), null);

        if (count == 0)
            Logging.d("CACHE", "Cannot update");
    }

    /**
     * Returns null when the cached file is gone or cannot be opened; otherwise the caller owns the
     * stream and must close it.
     */
    public static synchronized FileInputStream getStream(CacheObject cObj) {
        FileInputStream stream = null;

        // Check if FilePath is exist
        String filePath = cObj.FilePath;
        File f = sContext.getFileStreamPath(filePath);
        if (!f.exists()) {
            Logging.d("Cache", "File not found");
        } else {
            try {
                stream = sContext.openFileInput(filePath);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
        }

        return stream;
    }

    /**
     * Turns the cached body into the object for resourceType through RequestThread.getObject; null
     * means there was no readable file.
     */
    public static synchronized Object getObjectFromCache(int resourceType, Uri uri, CacheObject cObj, String encoding) {
        FileInputStream fp = getStream(cObj);

        if (fp == null)
            return null;

        return RequestThread.getObject(resourceType, uri, fp, encoding);
    }

    public static CacheObject getCacheObject(Uri uri) {
        return searchCache(uri);
    }

    final static byte[] HEX_CHAR_TABLE = {
            (byte) '0', (byte) '1', (byte) '2', (byte) '3',
            (byte) '4', (byte) '5', (byte) '6', (byte) '7',
            (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
            (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'
    };

    /**
     * Writes two lowercase hex digits per byte, high nibble first, so the output is twice the
     * input length. Masking with 0xFF keeps negative bytes in range: byte -91 becomes 165, giving
     * 'a' then '5'.
     */
    public static String getHexString(byte[] raw)
            throws UnsupportedEncodingException {
        byte[] hex = new byte[2 * raw.length];
        int index = 0;

        for (byte b : raw) {
            int v = b & 0xFF;
            hex[index++] = HEX_CHAR_TABLE[v >>> 4];
            hex[index++] = HEX_CHAR_TABLE[v & 0xF];
        }

        return new String(hex, "ASCII");
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the 32-character hex
     * digest, which saveStreamToCache uses to name cache files.
     */
    public static String md5String(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(str.getBytes());
        byte[] hash = digest.digest();
        return getHexString(hash);
    }

    /**
     * Copies until read returns 0 or -1; neither stream is closed here, so callers close them.
     */
    public static void copyStream(InputStream src, OutputStream dest)
            throws IOException {
        byte[] bytes = new byte[4095];
        int nBytes = 0;
        while ((nBytes = src.read(bytes, 0, bytes.length)) > 0) {
            dest.write(bytes, 0, nBytes);
        }
    }

    /**
     * Stores a body under the aliased URL. A new URL gets a new file and row; a known URL has its
     * file overwritten and its row updated. Returns null if writing fails, and a known URL then
     * loses its row and file.
     */
    public static synchronized CacheObject saveStreamToCache(Uri sourceUri, String lastModified, String eTag, InputStream iStream) {
        int numSegments = sourceUri.getPathSegments().size();
        Uri sUri = Uri.parse(sourceUri.toString());
        if (numSegments > 0 && !sourceUri.getPathSegments().get(numSegments - 1).equals("index.html")) {
            sUri = Uri.withAppendedPath(sourceUri, "index.html");
        }
        // This value, derived from sourceUri by Utils.aliasIndex, is the key used for the lookup,
        // the stored URL and the file name.
        sUri = Utils.aliasIndex(sourceUri);

        CacheObject cObj = getCacheObject(sUri);
        Logging.d("FetchCacheProvider", "Save " + sUri.toString() + " " + sourceUri.getLastPathSegment());

        if (cObj == null) {
            Logging.d("FetchCacheProvider", "insert");

            // Save to a file and insert to db with the file path
            // Compute new filename
            try {
                // Each key gets a repeatable name: "f_" plus the MD5 hex of the trimmed URL.
                String filePath = "f_" + md5String(sUri.toString().trim());
                String fullFilePath = filePath;
                File f = sContext.getFileStreamPath(fullFilePath);
                int i = 0;
                // On a name clash, digits are appended cumulatively: "f_x" becomes "f_x0", then
                // "f_x01", then "f_x012", until a free name is found.
                while (f.exists()) {
                    filePath = filePath + Integer.toString(i);
                    fullFilePath = filePath;
                    f = sContext.getFileStreamPath(fullFilePath);
                    i++;
                }

                FileOutputStream fp;
                try {
                    Logging.d("CACHE", fullFilePath);
                    fp = sContext.openFileOutput(fullFilePath, Context.MODE_PRIVATE);
                    try {
                        copyStream(iStream, fp);
                    } finally {
                        fp.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return null;
                }

                // The row stores the lowercased, trimmed URL that searchCache compares against;
                // ExpiryDate starts at 0.
                cObj = new CacheObject();
                cObj.Url = sUri.toString().toLowerCase().trim();
                cObj.LastModified = lastModified;
                cObj.ETag = eTag;
                cObj.ExpiryDate = 0L;
                cObj.FilePath = filePath;

                // Reached only after the body has been copied and the file closed without error.
                insertCache(cObj);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                cObj = null;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                cObj = null;
            }
        } else {
            Logging.d("FetchCacheProvider", "update");

            // Overwrite the cached file and update db
            String fullFilePath = cObj.FilePath;
            FileOutputStream fp;
            try {
                fp = sContext.openFileOutput(fullFilePath, Context.MODE_PRIVATE);
                try {
                    copyStream(iStream, fp);
                } finally {
                    fp.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                // The old contents are gone and the new ones are cut short: the row and its file
                // go, so no later hit serves them.
                getDBHelper().getWritableDatabase().delete(TABLE_NAME, ID + "=?", new String[] { Long.toString(cObj.Id) });
                sContext.deleteFile(fullFilePath);
                return null;
            }

            // The file path and URL stay as found; only the validators change before the row is
            // rewritten.
            cObj.LastModified = lastModified;
            cObj.ETag = eTag;
            updateCache(cObj);
        }

        return cObj;
    }

    /**
     * The table's columns are named by the public constants above, with ID as the integer primary
     * key that deletes and updates select on.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                              int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + ID + " INTEGER PRIMARY KEY,"
                    + URI + " TEXT not null,"
                    + LAST_MODIFIED + " TEXT null,"
                    + ETAG + " TEXT null,"
                    + EXPIRY_DATE + " INTEGER null,"
                    + FILE_PATH + " TEXT not null"
                    + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("MACACHE", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    private static HashMap<String, String> sCacheProjectionMap;

    static {
        sCacheProjectionMap = new HashMap<String, String>();
        sCacheProjectionMap.put(ID, ID);
        sCacheProjectionMap.put(URI, URI);
        sCacheProjectionMap.put(LAST_MODIFIED, LAST_MODIFIED);
        sCacheProjectionMap.put(ETAG, ETAG);
        sCacheProjectionMap.put(EXPIRY_DATE, EXPIRY_DATE);
        sCacheProjectionMap.put(FILE_PATH, FILE_PATH);
    }
}
