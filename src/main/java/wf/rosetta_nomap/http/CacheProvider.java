/*
 * Keeps an HTTP response cache in which each entry is one row of a SQLite table (URL,
 * Last-Modified, ETag, expiry, file name) plus a private app file holding the body.
 * saveStreamToCache looks up the lowercased URL with searchCache. It then either writes a new file
 * and inserts a row, or overwrites the existing file and updates the row's validators. getStream
 * and getObjectFromCache read a body back. A Context must be pushed with assignContext before any
 * call, because the shared helper and all file operations use the top of the context stack;
 * releaseDBHelper removes that context and closes the helper.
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
import java.util.Stack;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.utils.Logging;

public class CacheProvider {
    public static final String AUTHORITY = "wf.rosetta.MACache";
    private static final String TABLE_NAME = "macache";
    public static final String TAG = "CacheProvider";
    public static final String ID = "ID";
    public static final String URI = "URI";
    public static final String LAST_MODIFIED = "LastModified";
    public static final String ETAG = "ETag";
    public static final String EXPIRY_DATE = "ExpiryDate";
    public static final String FILE_PATH = "FilePath";


    protected static String DATABASE_NAME = "http_cache.db";
    /**
     * Raising this makes onUpgrade run on the next open, which drops every cached row.
     */
    protected static int DATABASE_VERSION = 3;

    /**
     * Created lazily from the top context by getDBHelper and set back to null by releaseDBHelper,
     * so one helper is shared by all static methods.
     */
    private static DatabaseHelper sOpenHelper;
    private static Object sHelperLock = new Object();

    /**
     * Contexts pushed by assignContext; only the top one is used for the helper and for opening,
     * finding and deleting cache files.
     */
    private static Stack<Context> sContextStack = new Stack<Context>();

    /**
     * When false, insertCache and updateCache skip the database write, but saveStreamToCache still
     * writes the body file.
     */
    public static boolean sEnabled = true;

    /**
     * Indexed by a 4-bit value in getHexString to pick a lowercase hex digit.
     */
    static final byte[] HEX_CHAR_TABLE = {
            (byte) '0', (byte) '1', (byte) '2', (byte) '3',
            (byte) '4', (byte) '5', (byte) '6', (byte) '7',
            (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
            (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'
    };

    private static HashMap<String, String> sCacheProjectionMap;

    static {
        sCacheProjectionMap = new HashMap<String, String>();
        sCacheProjectionMap.put(CacheProvider.ID, CacheProvider.ID);
        sCacheProjectionMap.put(CacheProvider.URI, CacheProvider.URI);
        sCacheProjectionMap.put(CacheProvider.LAST_MODIFIED, CacheProvider.LAST_MODIFIED);
        sCacheProjectionMap.put(CacheProvider.ETAG, CacheProvider.ETAG);
        sCacheProjectionMap.put(CacheProvider.EXPIRY_DATE, CacheProvider.EXPIRY_DATE);
        sCacheProjectionMap.put(CacheProvider.FILE_PATH, CacheProvider.FILE_PATH);
    }

    /**
     * Stack.peek throws EmptyStackException when no context has been assigned.
     */
    public synchronized static Context getPeekContext() {
        return sContextStack.peek();
    }

    /**
     * Gets a helper to the database to get writable database instance
     *
     * @return {@link DatabaseHelper} instance to the database helper
     */
    public static synchronized DatabaseHelper getDBHelper() {
        // The existing helper is reused even if the stack top has changed since it was built.
        if (sOpenHelper != null) {
            return sOpenHelper;
        } else {
            // With no assigned context this returns null, which callers then dereference.
            if (!sContextStack.empty()) {
                sOpenHelper = new DatabaseHelper(sContextStack.peek());
                return sOpenHelper;
            } else {
                Logging.e(TAG, "releaseDBHelper: Stack Already Empty");
                return null;
            }
        }
    }

    public synchronized static void assignContext(Context context) {
        sContextStack.push(context);
    }

    /**
     * Release the db helper if it is already in use
     */
    public synchronized static void releaseDBHelper(Context context) {

        // Removes the given context wherever it sits in the stack and closes the helper even if
        // other contexts remain; the next getDBHelper call builds a fresh helper from the new top.
        if (!sContextStack.empty()) {
            sContextStack.remove(context);
            if (sOpenHelper != null) {
                sOpenHelper.close();
            }
            sOpenHelper = null;
        } else {
            Logging.e(TAG, "releaseDBHelper: Stack Already Empty");
        }
    }

    /**
     * Reads every row into an array and closes the cursor before opening the writable database,
     * then deletes each row by ID together with its body file.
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

        CacheObject[] objs = new CacheObject[c.getCount()];

        int length = c.getCount();

        // The array is filled from its end, so deletions run in reverse cursor order.
        for (int i = length - 1; i >= 0; i--) {
            CacheObject cObj = new CacheObject();
            cObj.Id = c.getInt(c.getColumnIndex(CacheProvider.ID));
            cObj.Url = c.getString(c.getColumnIndex(CacheProvider.URI));
            if (cObj.Url != null)
                cObj.Url = cObj.Url.toLowerCase();
            cObj.LastModified = c.getString(c.getColumnIndex(CacheProvider.LAST_MODIFIED));
            cObj.ETag = c.getString(c.getColumnIndex(CacheProvider.ETAG));
            cObj.ExpiryDate = c.getLong(c.getColumnIndex(CacheProvider.EXPIRY_DATE));
            cObj.FilePath = c.getString(c.getColumnIndex(CacheProvider.FILE_PATH));
            objs[i] = cObj;
            c.moveToNext();
        }
        c.close();
        db = getDBHelper().getWritableDatabase();
        for (int i = 0; i < length; i++) {
            int recordAffects = db.delete(TABLE_NAME, ID + "=" + Long.toString(objs[i].Id), null);
            Logging.d("DB", Integer.toString(recordAffects) + " Deleted for id: " + Long.toString(objs[i].Id));
            // FilePath is a bare name inside the app's private files directory, as written by
            // openFileOutput.
            getPeekContext().deleteFile(objs[i].FilePath);
        }
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Constructor for Database Helper
         *
         * @param context The parent application context
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // ID is declared INTEGER PRIMARY KEY, so it aliases SQLite's rowid and the value
            // returned by insert is the new ID.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                    CacheProvider.ID + " INTEGER PRIMARY KEY," +
                    CacheProvider.URI + " TEXT not null," +
                    CacheProvider.LAST_MODIFIED + " TEXT null," +
                    CacheProvider.ETAG + " TEXT null," +
                    CacheProvider.EXPIRY_DATE + " INTEGER null," +
                    CacheProvider.FILE_PATH + " TEXT not null)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("MACACHE", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Upgrading discards all rows instead of migrating them.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    public static CacheObject searchCache(String uri) {
        CacheObject cObj = null;
        SQLiteDatabase db = getDBHelper().getReadableDatabase();

        // The URI is lowercased to match the stored form, and single quotes are doubled so the
        // value stays inside the SQL string literal; a null uri throws here.
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + URI + "=\'" + uri.toLowerCase().replace("\\", "\\\\").replace("'", "''") + "\'";

        Cursor c = db.rawQuery(sql, null);

        // No matching row gives null, which saveStreamToCache treats as a new entry.
        if (c.getCount() == 0) {
            c.close();
            return cObj;
        }

        // Only the first matching row is read.
        c.moveToFirst();

        cObj = new CacheObject();
        cObj.Id = c.getInt(c.getColumnIndex(CacheProvider.ID));
        cObj.Url = c.getString(c.getColumnIndex(CacheProvider.URI));
        if (cObj.Url != null)
            cObj.Url = cObj.Url.toLowerCase();
        cObj.LastModified = c.getString(c.getColumnIndex(CacheProvider.LAST_MODIFIED));
        cObj.ETag = c.getString(c.getColumnIndex(CacheProvider.ETAG));
        cObj.ExpiryDate = c.getLong(c.getColumnIndex(CacheProvider.EXPIRY_DATE));
        cObj.FilePath = c.getString(c.getColumnIndex(CacheProvider.FILE_PATH));

        c.close();

        return cObj;
    }

    public static void insertCache(CacheObject cObj) {
        // Trimming happens before the insert so the new row does not push the table past
        // UI.CacheNoFilesLimit.
        removeCacheFileIfOverLimit();

        ContentValues values = cObj.toContentValues();

        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        long rowId = 0;
        if(sEnabled)
            rowId = db.insert(TABLE_NAME, CacheProvider.URI, values);
        // insert returns -1 on failure and rowId stays 0 when disabled; either way cObj.Id keeps
        // its old value.
        if (rowId > 0) {
            cObj.Id = rowId;
        } else {
            Logging.d("CACHE", "Cannot insert");
        }
    }

    public static void removeCacheFileIfOverLimit() {
        SQLiteDatabase db = getDBHelper().getReadableDatabase();

        String sql = "SELECT * FROM " + TABLE_NAME;

        Cursor c = db.rawQuery(sql, null);
        int noRecords = c.getCount();

        // Below the limit there is room for one more row, so nothing is removed.
        if (noRecords < UI.CacheNoFilesLimit) {
            c.close();
            return;
        }

        // number of oldest records to drop so one more entry fits
        int count = noRecords - UI.CacheNoFilesLimit + 1;
        // Worked example: with a limit of 50 and 52 rows, count is 52 - 50 + 1 = 3, leaving 49
        // rows so the following insert reaches 50. Rows are taken in the order the unordered
        // SELECT returns them.
        CacheObject[] cachesToDelete = new CacheObject[count];

        c.moveToFirst();

        for (int i = 0; i < count; i++) {

            CacheObject cObj = new CacheObject();
            cObj.Id = c.getInt(c.getColumnIndex(CacheProvider.ID));
            cObj.Url = c.getString(c.getColumnIndex(CacheProvider.URI));
            if (cObj.Url != null)
                cObj.Url = cObj.Url.toLowerCase();
            cObj.LastModified = c.getString(c.getColumnIndex(CacheProvider.LAST_MODIFIED));
            cObj.ETag = c.getString(c.getColumnIndex(CacheProvider.ETAG));
            cObj.ExpiryDate = c.getLong(c.getColumnIndex(CacheProvider.EXPIRY_DATE));
            cObj.FilePath = c.getString(c.getColumnIndex(CacheProvider.FILE_PATH));

            cachesToDelete[i] = cObj;
            c.moveToNext();
        }
        c.close();
        db = getDBHelper().getWritableDatabase();
        for (int i = 0; i < count; i++) {
            int recordAffects = db.delete(TABLE_NAME, ID + "=" + Long.toString(cachesToDelete[i].Id), null);
            Logging.d("DB", Integer.toString(recordAffects) + " Deleted for id: " + Long.toString(cachesToDelete[i].Id));
            getPeekContext().deleteFile(cachesToDelete[i].FilePath);
        }
    }

    /**
     * Matches on cObj.Id, so an object whose Id was never set by insertCache updates no row.
     */
    public static void updateCache(CacheObject cObj) {

        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        ContentValues values = cObj.toContentValues();

        int count = 0;
        if(sEnabled)
            count = db.update(TABLE_NAME, values, ID + "=" + Long.toString(cObj.Id), null);

        if (count == 0) {
            Logging.d("CACHE", "Cannot update");
        }

    }

    /**
     * Returns null for a null object, a missing file or a failed open; a non-null stream belongs
     * to the caller to close.
     */
    public static synchronized FileInputStream getStream(CacheObject cObj) {
        FileInputStream stream;
        stream = null;
        if (cObj != null) {
            String filePath = cObj.FilePath;

            File f = getPeekContext().getFileStreamPath(filePath);

            if (!f.exists()) {
                Logging.d("Cache", "File not found");
            } else {
                try {
                    stream = getPeekContext().openFileInput(filePath);
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }
            }

        }
        return stream;
    }

    /**
     * Yields null without calling RequestThread when the body file cannot be opened.
     */
    public synchronized static Object getObjectFromCache(int resourceType, Uri uri, CacheObject cObj, String encoding) {
        FileInputStream fp = getStream(cObj);
        if (fp == null)
            return null;
        return RequestThread.getObject(resourceType, uri, fp, encoding);
    }

    public static CacheObject getCacheObject(String url) {
        return searchCache(url);
    }

    /**
     * Worked example: byte 0xA3 gives v = 163, 163 >>> 4 = 10 picks 'a', 163 & 0xF = 3 picks '3',
     * so "a3"; the output is always twice the input length.
     */
    public static String getHexString(byte[] raw) throws UnsupportedEncodingException {
        byte[] hex = new byte[2 * raw.length];
        int index = 0;

        for (byte b : raw) {
            // Masking stops sign extension, so a byte of -1 becomes 255 and maps to "ff" instead
            // of a negative index.
            int v = b & 0xFF;
            hex[index++] = HEX_CHAR_TABLE[v >>> 4];
            hex[index++] = HEX_CHAR_TABLE[v & 0xF];
        }

        return new String(hex, "ASCII");
    }

    /**
     * The 16-byte MD5 digest becomes a 32-character lowercase hex string; getBytes uses the
     * platform default charset.
     */
    public static String md5String(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md5 = null;
        md5 = MessageDigest.getInstance("MD5");

        md5.update(str.getBytes());

        byte[] hash = md5.digest();

        return getHexString(hash);
    }

    public static void copyStream(InputStream src, OutputStream dest) throws IOException {
        // The loop stops when read returns 0 or -1; neither stream is flushed or closed here.
        byte[] bytes = new byte[4095];
        int numBytes;
        while ((numBytes = src.read(bytes, 0, bytes.length)) > 0)
            dest.write(bytes, 0, numBytes);
    }

    /**
     * The URL is lowercased before lookup because stored URLs are compared in that form. This
     * returns null when writing the file fails, and a cached URL then loses its row and file.
     */
    public synchronized static CacheObject saveStreamToCache(String url, String lastModified, String eTag, InputStream iStream) {

        if (url != null)
            url = url.toLowerCase();

        FileOutputStream fp = null;
        Context peekContext = CacheProvider.getPeekContext();

        // An existing row decides between overwriting its file and creating a new entry.
        CacheObject cObj = getCacheObject(url);

        if (cObj == null) {

            try {

                // The body file is named by the MD5 of the lowercased URL, so one URL always
                // yields the same name.
                String filePath = CacheProvider.md5String(url);

                String fullFilePath = filePath;

                File f = getPeekContext().getFileStreamPath(fullFilePath);
                int i = 0;
                Logging.d("TIME", "CacheProvider: finding non existing file start " + Long.toString(System.currentTimeMillis() % 100000));
                while (f.exists()) {
                    f = peekContext.getFileStreamPath(filePath + Integer.toString(i));
                    i++;
                }
                Logging.d("TIME", "CacheProvider: finding non existing file end " + Long.toString(System.currentTimeMillis() % 100000));
                try {
                    fp = peekContext.openFileOutput(fullFilePath, Context.MODE_PRIVATE);
                    try {
                        CacheProvider.copyStream(iStream, fp);
                    } finally {
                        // Closing in finally releases the file even if copying throws partway.
                        fp.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // Returning here leaves no row for this URL, so a later call treats it as new
                    // again.
                    return null;
                }

                cObj = new CacheObject();

                cObj.Url = url;
                cObj.LastModified = lastModified;
                cObj.ETag = eTag;
                // An expiry of 0 is stored for every new entry.
                cObj.ExpiryDate = 0L;
                cObj.FilePath = filePath;

                // Id is filled in only if the insert succeeds.
                CacheProvider.insertCache(cObj);

            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
                cObj = null;
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                cObj = null;
            }
        } else {
            Logging.d("TIME", "CacheProvider: file written start" + Long.toString(System.currentTimeMillis() % 100000));
            // The stored file name is reused, so the new body replaces the old file in place.
            String fullFilePath = cObj.FilePath;
            try {
                // MODE_PRIVATE truncates the existing file so the new body
                // replaces the old one.
                fp = peekContext.openFileOutput(fullFilePath, Context.MODE_PRIVATE);
                try {
                    CacheProvider.copyStream(iStream, fp);
                } finally {
                    fp.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                // The old body is gone and the new one is cut short: the row and its file go, so
                // no later hit serves them or revalidates them with the old validators.
                getDBHelper().getWritableDatabase().delete(TABLE_NAME, ID + "=?", new String[] { Long.toString(cObj.Id) });
                peekContext.deleteFile(fullFilePath);
                return null;
            }
            Logging.d("TIME", "CacheProvider: update written start" + Long.toString(System.currentTimeMillis() % 100000));
            // Only the validators change; Url, ExpiryDate and FilePath keep their stored values.
            cObj.LastModified = lastModified;
            cObj.ETag = eTag;

            CacheProvider.updateCache(cObj);
            Logging.d("TIME", "CacheProvider: file written end" + Long.toString(System.currentTimeMillis() % 100000));
        }
        return cObj;
    }
}
