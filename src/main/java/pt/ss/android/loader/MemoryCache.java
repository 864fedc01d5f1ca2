/*
 * Keeps bitmaps in a map keyed by any id type, each held through a SoftReference so the garbage
 * collector may free it under memory pressure.
 */
package pt.ss.android.loader;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * This holds a cache in memory of bitmaps that have been downloaded.
 */
public class MemoryCache<T>
{

    private HashMap<T, SoftReference<Bitmap>> cache = new HashMap<T, SoftReference<Bitmap>>();

    public Bitmap get(T id)
    {
        if (!cache.containsKey(id)) {
            return null;
        }
        SoftReference<Bitmap> ref = cache.get(id);
        // Returns null when the collector has already cleared the bitmap. The stale key stays in
        // the map until put overwrites it or clear runs.
        return ref.get();
    }

    public void put(T id, Bitmap bitmap)
    {
        cache.put(id, new SoftReference<Bitmap>(bitmap));
    }

    public void clear()
    {
        cache.clear();
    }
}
