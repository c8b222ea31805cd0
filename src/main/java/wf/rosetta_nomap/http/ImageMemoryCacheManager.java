/*
 * Holds up to 32 small decoded bitmaps in memory keyed by URL, shared by all callers through
 * synchronized static methods.
 */
package wf.rosetta_nomap.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImageMemoryCacheManager {
    public static final int MAX_CACHED_IMAGES = 32;

    // Only images up to this many pixels are kept in memory
    private static final int MAX_CACHED_IMAGE_AREA = 16384;

    /**
     * Insertion-ordered, so once a 33rd entry is added the one put earliest is evicted, whether or
     * not it was read recently.
     */
    private static LinkedHashMap<String, RequestThread.BitmapResource> sImageCache =
            new LinkedHashMap<String, RequestThread.BitmapResource>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, RequestThread.BitmapResource> eldest) {
                    return size() > MAX_CACHED_IMAGES;
                }
            };

    public static synchronized RequestThread.BitmapResource get(String url) {
        RequestThread.BitmapResource bmRes = sImageCache.get(url);
        // Recycled bitmaps stay stored but are reported as misses.
        if (bmRes != null && bmRes.mBitmap.isRecycled())
            bmRes = null;

        return bmRes;
    }

    public static synchronized void put(String url, RequestThread.BitmapResource bmRes) {
        if (bmRes == null || bmRes.mBitmap == null)
            return;

        // A 128x128 image (16384 pixels) is kept; a 129x128 one is not.
        if (bmRes.mBitmap.getWidth() * bmRes.mBitmap.getHeight() > MAX_CACHED_IMAGE_AREA)
            return;

        sImageCache.put(url, bmRes);
    }

    public static synchronized void clear() {
        sImageCache.clear();
    }
}
