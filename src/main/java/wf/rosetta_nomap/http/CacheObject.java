/*
 * Holds metadata for one cached HTTP response and maps it to ContentValues keyed by column name,
 * for storing as a database row.
 */
package wf.rosetta_nomap.http;

import android.content.ContentValues;

public class CacheObject {
    /**
     * toContentValues does not write this field.
     */
    public long Id = -1;
    public String Url;
    public String ETag;
    public String LastModified;
    /**
     * Defaults to the moment the object is created, in milliseconds.
     */
    public Long ExpiryDate = System.currentTimeMillis();
    public String FilePath;			// File path on the file system

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if (Url != null) {
            // Lowercases the field itself, path and query included, so the object keeps the change
            // after this call.
            Url = Url.toLowerCase();
        }
        values.put("URI", Url);
        values.put("LastModified", LastModified);
        values.put("ETag", ETag);
        values.put("ExpiryDate", ExpiryDate);
        values.put("FilePath", FilePath);
        return values;
    }

}
