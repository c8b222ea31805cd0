/*
 * Stores string key/value rows in one SQLite table and answers the db commands. A stack of Android
 * contexts supplies the single shared SQLiteOpenHelper, which is built lazily from the top context
 * and closed whenever a context is released, so assignContext must run before any access. Writes
 * go through an upsert keyed on Key, and each insert, update or delete bumps a counter kept in
 * SharedPreferences that queries can return as db_version. query builds a where clause from
 * CaseStatement clauses and then shapes the rows using the result_filter, empty_value, value and
 * distance parameters.
 */
package wf.rosetta_nomap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;

import wf.rosetta.script.CaseStatement;
import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class DBProvider {
    private static final String TAG = "DBProvider";
    protected static String DATABASE_NAME = "db.db";
    /**
     * Raising this makes onUpgrade drop and recreate the table, losing all rows.
     */
    protected static int DATABASE_VERSION = 3;
    /**
     * Guards the read-then-write in insert and the two deletes; clearDB and query run without it.
     */
    public static Object sDBLock = new Object();
    /**
     * Holds the contexts pushed by assignContext. The top one builds the helper and owns the
     * preferences that hold the change counter.
     */
    private static Stack<Context> sContextStack = new Stack<Context>();
    public static final String AUTHORITY = "wf.rosetta.MAdb";
    private static final String TABLE_NAME = "madb";
    public static final int SUBKEY_LENGTH = "subkey".length();
    public static final int VALUE_LENGTH = "value".length();
    private static HashMap<String, String> sDBProjectionMap;
    public static final String ID = "ID";
    public static final String KEY = "Key";
    public static final String VALUE = "Value";
    public static final String LAST_UPDATE = "LastUpdate";

    static {
        sDBProjectionMap = new HashMap<String, String>();
        sDBProjectionMap.put(ID, ID);
        sDBProjectionMap.put(KEY, KEY);
        sDBProjectionMap.put(VALUE, VALUE);
        sDBProjectionMap.put(LAST_UPDATE, LAST_UPDATE);
    }

    /**
     * Stays null until the first getDBHelper call, and becomes null again after each
     * releaseDBHelper.
     */
    private static DatabaseHelper  sOpenHelper;

    /**
     * Returns the cached helper or builds one from the top context, and returns null when no
     * context has been assigned.
     */
    protected synchronized static DatabaseHelper getDBHelper() {
        Logging.d(TAG, "getDBHelper");

        if (sOpenHelper != null) {
            return sOpenHelper;
        }
        else {
            if (!sContextStack.empty()) {
                sOpenHelper = new DatabaseHelper(sContextStack.peek());
            }
            else {
                Logging.e(TAG, "releaseDBHelper: Stack Already Empty");
                return null;
            }
            return sOpenHelper;
        }
    }

    public synchronized  static void assignContext(Context context) {
        sContextStack.push(context);
        Logging.d(TAG, "pushed");
    }
    /**
     * Removes the given context wherever it sits in the stack and closes the helper whenever the
     * stack is non-empty. The next access then reopens the helper from whichever context is now on
     * top.
     */
    public synchronized  static void releaseDBHelper(Context context) {
        if (!sContextStack.empty()) {
            sContextStack.remove(context);
            if(sOpenHelper!=null)
                sOpenHelper.close();
            sOpenHelper = null;
            Logging.d(TAG, "releaseDBHelper");
            return;
        }
        Logging.e(TAG, "releaseDBHelper: Stack Already Empty");
    }

    public static String getDBVersion() {
        // Reads the change counter from the top context's preferences, giving 0 if it was never
        // written. An empty stack makes peek throw EmptyStackException.
        return Long.toString(sContextStack.peek().getSharedPreferences(AUTHORITY, 0).getLong("DBVersion",0));
    }

    /**
     * Reading and writing the counter are separate steps, and synchronized keeps two bumps in this
     * process from reading the same value. apply updates the in-memory preferences at once, so the
     * next read sees the new number.
     */
    public synchronized static void incrementDBVersion() {
        long version = sContextStack.peek().getSharedPreferences(AUTHORITY, 0).getLong("DBVersion", 0) + 1;
        sContextStack.peek().getSharedPreferences(AUTHORITY,0).edit().putLong("DBVersion", version).apply();
    }

    public static void clearDB() {
        // Counts rows first and deletes only when the table is non-empty; this method does not
        // bump the counter.
        SQLiteDatabase db = getDBHelper().getReadableDatabase();
        String sql = "SELECT * FROM "+ TABLE_NAME;
        Cursor c = db.rawQuery(sql, null);

        if (c.getCount() == 0) {
            //cursor is empty
            c.close();
        }
        else {
            c.close();
            int recordAffects = getDBHelper().getWritableDatabase().delete(TABLE_NAME, null, null);
            Logging.d("DB", "clearDB: " + Integer.toString(recordAffects));
        }

    }
    /**
     * Returns the first row the cursor yields whose Key equals key, or null if there is none. The
     * key is passed as a bound argument rather than built into the SQL.
     */
    private static DBObject _get(String key) {
        DBObject dObj  = null;
        SQLiteDatabase db = getDBHelper().getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, new String[]{ID, KEY, VALUE, LAST_UPDATE }, KEY + "=?", new String[]{key}, null, null, null) ;
        if (c.getCount() == 0) {
            //cursor is empty
            c.close();
            return null;
        }
        else {
            c.moveToFirst();
            dObj = new DBObject();
            dObj.Id = c.getInt(c.getColumnIndex(ID));
            dObj.Key = c.getString(c.getColumnIndex(KEY));
            dObj.Value = c.getString(c.getColumnIndex(VALUE));
            dObj.LastUpdate = c.getLong(c.getColumnIndex(LAST_UPDATE));
        }
        c.close();
        return dObj;
    }
    /**
     * A missing key reads as an empty string, so callers cannot tell an absent key from a stored
     * empty value.
     */
    public static String getValue(String key) {
        DBObject dObj = _get(key);
        if (dObj == null)
            return "";
        return dObj.Value;
    }

    private static void _insert(DBObject dObj) {
        ContentValues values = dObj.toContentValues();
        // On success the new rowid is written back into dObj.Id; a failed insert returns -1 and is
        // only logged.
        long rowId = getDBHelper().getWritableDatabase().insert(
                TABLE_NAME,VALUE,values);
        if (rowId > 0)
            dObj.Id = rowId;
        else
            Logging.d("DB", "Cannot insert");
        incrementDBVersion();

    }
    /**
     * Upserts under sDBLock. An existing row with the same key keeps its ID and gets the new value
     * and a fresh LastUpdate; otherwise a new row is inserted. Holding the lock stops two inserts
     * of one key from both finding it absent.
     */
    private static void insert(DBObject dObj) {
        synchronized (sDBLock) {
            DBObject obj = _get(dObj.Key);
            if (obj == null) {
                _insert(dObj);
            }
            else {
                dObj.Id = obj.Id;
                dObj.LastUpdate = System.currentTimeMillis();
                _update(dObj);
            }

        }

    }
    /**
     * LastUpdate comes from the DBObject default, which is the time the object was created.
     */
    public static void insert(String key, String value) {
        DBObject dObj = new DBObject();
        dObj.Key = key;
        dObj.Value = value;
        insert(dObj);
    }

    private static void _update(DBObject dObj) {
        SQLiteDatabase db =  getDBHelper().getWritableDatabase();
        ContentValues values = dObj.toContentValues();
        // Matches on the ID copied from the existing row; if nothing changes, count is 0 and this
        // is only logged.
        int count = db.update(TABLE_NAME, values, ID + "=" + Long.toString(dObj.Id), null );
        if (count == 0)
            Logging.d("CACHE", "Cannot update");
        incrementDBVersion();

    }

    /**
     * Removes the row with this ID and bumps the counter whether or not a row was deleted.
     */
    public static void delete(long id) {
        synchronized (sDBLock) {
            SQLiteDatabase db = getDBHelper().getWritableDatabase();
            int recordAffects = db.delete(TABLE_NAME,ID + "=?",
                    new String[]{Long.toString(id)});
            Logging.d("DB", "delete: " + Integer.toString(recordAffects));
            incrementDBVersion();
        }
    }

    /**
     * Removes every row with this key, whether zero or more, and bumps the counter even when
     * nothing was deleted.
     */
    public static void delete(String key) {
        synchronized (sDBLock) {
            SQLiteDatabase db = getDBHelper().getWritableDatabase();
            int recordAffects = db.delete(TABLE_NAME, KEY + "=?",
                    new String[]{key});
            Logging.d("DB", "delete: " + Integer.toString(recordAffects));
            incrementDBVersion();
        }
    }

    /**
     * Splits the still-encoded query on & and = and decodes each side afterwards, so encoded
     * separators inside names or values survive. A pair without = maps to "", a repeated name
     * keeps its last value, and anything after a second raw = is dropped, so a=b=c gives a -> b.
     */
    public static Hashtable<String, String> getQueryKey(Uri uri) {
        String q = uri.getEncodedQuery();
        String[] parameters;
        Hashtable<String, String> queryList = new Hashtable<String, String>();
        if(q == null) {
            return queryList;
        }

        parameters = q.split("&");
        for(String p : parameters) {
            String[] nv = p.split("=");
            String lhs = "";
            String rhs = "";
            if (nv.length > 0)
                lhs = nv[0];
            if (nv.length > 1)
                rhs = nv[1];
            queryList.put(Uri.decode(lhs),Uri.decode(rhs));
        }
        return queryList;
    }

    public static ArrayList<DBObject> query(Uri uri) {
        Hashtable<String, String> keyDict = getQueryKey(uri);
        // The parsed parameters are used here only to size the argument list.
        ArrayList<String> arguments = new ArrayList<String>(keyDict.size());
        // This always-true seed lets every clause's condition be appended with and.
        String whereClause = "(1=1)";
        Cursor resultList = null;
        String condition = null;

        // Each clause without a db version adds its SQL condition and receives arguments to hold
        // its bind values. The first clause with a db version ends the query at once with a single
        // db_version row holding the change counter.
        ArrayList<CaseStatement.Clause> clauses = CaseStatement.parse(uri, null);
        for(CaseStatement.Clause clause : clauses) {
            if(clause.hasDbVersion() == false) {
                condition = clause.toLocalDbWhereClause(arguments);
                if(condition.equals("") == false) {
                    whereClause += " and ";
                    whereClause += condition;
                }
            } else {
                //db version
                DBObject dObj = new DBObject();
                dObj.Key = "db_version";
                dObj.Value = getDBVersion();
                ArrayList<DBObject> dbResults = new ArrayList<DBObject>();
                dbResults.add(dObj);
                return dbResults;
            }
        }

        ArrayList<DBObject> dbResults;
        SQLiteDatabase db = getDBHelper().getReadableDatabase();

        // The where clause is applied only when at least one bind argument was collected;
        // otherwise every row is read.
        if(arguments.size() > 0) {
            String[] argumentArrays = new String[arguments.size()];
            arguments.toArray(argumentArrays);
            resultList = db.query(TABLE_NAME, new String[]{ID, KEY, VALUE, LAST_UPDATE}, whereClause, argumentArrays, null, null, null);
        } else {
            resultList = db.query(TABLE_NAME, new String[]{ID, KEY, VALUE, LAST_UPDATE}, null, null, null, null, null);
        }
        String resultFilter = uri.getQueryParameter("result_filter");
        String emptyValue = uri.getQueryParameter("empty_value");
        String explictValue = uri.getQueryParameter("value");
        // With no matching rows, result_filter=is_empty or any empty_value parameter yields one
        // placeholder row with Id -1. Its Value is empty_value, or a fixed dummy string when that
        // is absent; otherwise the list is empty.
        if (resultList.getCount() == 0) {
            dbResults = new ArrayList<DBObject>(1);
            if ((resultFilter != null && resultFilter.equals("is_empty")) || emptyValue != null) {
                if (emptyValue == null)
                    emptyValue = "__dummy_value__";
                DBObject dObj = new DBObject();
                dObj.Id = -1;
                dObj.Key = "__dummy_key";
                dObj.Value = emptyValue;
                dbResults.add(dObj);
            }
        } else if (resultFilter != null && resultFilter.equals("is_empty")) {
            dbResults = new ArrayList<DBObject>(1);
        }  else if ("near".equals(resultFilter)) {
            Float distance = Utils.tryParseFloat( uri.getQueryParameter("distance"), null);
            if (distance == null) {
                dbResults = new ArrayList<DBObject>(1);
            } else {
                dbResults = new ArrayList<DBObject>(resultList.getCount());
                resultList.moveToFirst();
                int length = resultList.getCount();
                // The GPS value is read as "lat,lng"; unless it holds exactly two parsable numbers
                // the origin stays at 0,0.
                String s[] =  Variable.getGpsValue().split(",");
                Location currentLocation = new Location("0.0,0.0");
                currentLocation.setLatitude(0.0);
                currentLocation.setLongitude(0.0);
                Float tmpLong;
                Float tmpLat;
                if (s.length == 2 && (tmpLong = Utils.tryParseFloat(s[1], null)) != null && (tmpLat = Utils.tryParseFloat(s[0], null)) != null) {
                    currentLocation.setLongitude(tmpLong.floatValue());
                    currentLocation.setLatitude(tmpLat.floatValue());
                }
                // The counter only limits the number of passes; the cursor still moves forward, so
                // results keep cursor order.
                for (int i = length - 1; i >= 0; i--) {
                    DBObject dObj = new DBObject();
                    dObj.Id = resultList.getInt(resultList.getColumnIndex(ID));
                    dObj.Key = resultList.getString(resultList.getColumnIndex(KEY));
                    if(explictValue != null)
                        dObj.Value = explictValue;
                    else
                        dObj.Value = resultList.getString(resultList.getColumnIndex(VALUE));
                    Logging.d("near", dObj.Value);
                    // Values without exactly one comma, or with a part that does not parse as a
                    // number, are left out without notice.
                    String points[] = dObj.Value.split(",");
                    if (points.length == 2) {
                        Float longitude = Utils.tryParseFloat(points[1], null);
                        Float latitude = Utils.tryParseFloat(points[0], null);
                        if (latitude != null && longitude != null) {
                            Location tmpLocation = new Location("");
                            tmpLocation.setLatitude(latitude);
                            tmpLocation.setLongitude(longitude);
                            if (currentLocation.distanceTo(tmpLocation) <= distance)
                                dbResults.add(dObj);
                        }

                    }
                    resultList.moveToNext();
                }
            }
        }  else {
            // The default path copies every row. A value parameter replaces each row's Value in
            // the result only, not in the table.
            dbResults = new ArrayList<DBObject>(resultList.getCount());
            resultList.moveToFirst();
            for (int i = resultList.getCount() - 1; i >= 0; i--) {
                DBObject dObj = new DBObject();
                dObj.Id = resultList.getInt(resultList.getColumnIndex(ID));
                dObj.Key = resultList.getString(resultList.getColumnIndex(KEY));
                if(explictValue != null)
                    dObj.Value = explictValue;
                else
                    dObj.Value = resultList.getString(resultList.getColumnIndex(VALUE));
                dObj.LastUpdate = resultList.getLong(resultList.getColumnIndex(LAST_UPDATE));
                dbResults.add(dObj);
                resultList.moveToNext();
            }
        }

        resultList.close();
        return dbResults;

    }

    /**
     * Maps the codes gt, lt, eq, le, ge and li to >, <, =, <=, >= and like. Matching is
     * case-sensitive, and any other code gives an empty string.
     */
    public static String toSqlLiteOperator(String cond) {
        if (cond.equals("gt")) {
            return ">";
        }
        else if (cond.equals("lt")) {
            return "<";
        }else if (cond.equals("eq")) {
            return "=";
        }
        else if (cond.equals("le")) {
            return "<=";
        }
        else if (cond.equals("ge")) {
            return ">=";
        }
        else if (cond.equals("li")) {
            return "like";
        }
        return "";
    }
    public static class DBObject {
        /**
         * Id stays -1 until the row is inserted or matched. LastUpdate defaults to the object's
         * creation time in milliseconds.
         */
        public long Id = -1;
        public String Key;
        public String Value;
        public Long LastUpdate = System.currentTimeMillis();

        /**
         * Id is left out, so SQLite assigns it on insert through the INTEGER PRIMARY KEY column,
         * and updates select the row by ID in their where clause.
         */
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put(KEY, Key);
            values.put(VALUE, Value);
            values.put(LAST_UPDATE, LastUpdate);
            return values;
        }
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Key must be non-null, while Value and LastUpdate may be null.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY,"
                    + KEY + " TEXT not null,"
                    + VALUE + " TEXT null,"
                    + LAST_UPDATE + " INTEGER null)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("MACACHE", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS "+ TABLE_NAME);
            onCreate(db);
        }
    }
}
