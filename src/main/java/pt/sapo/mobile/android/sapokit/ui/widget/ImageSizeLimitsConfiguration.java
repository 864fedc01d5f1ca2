/*
 * Caches the screen's pixel sides, read from the first Context passed to getInstance; later calls
 * return that same object and ignore their context. Taking max and min makes the values the same
 * in either orientation: 1080×1920 and 1920×1080 both give larger 1920 and smaller 1080.
 */
package pt.sapo.mobile.android.sapokit.ui.widget;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's sides in pixels, read once: the larger and the smaller one.
 */
public class ImageSizeLimitsConfiguration {

    private static ImageSizeLimitsConfiguration mInstance;

    private final int mLargerSize;
    private final int mSmallerSize;

    private ImageSizeLimitsConfiguration(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mLargerSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        mSmallerSize = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Synchronized so that two first calls on different threads cannot build two instances.
     */
    public static synchronized ImageSizeLimitsConfiguration getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ImageSizeLimitsConfiguration(context);
        }
        return mInstance;
    }

    public int getLargerSize() {
        return mLargerSize;
    }

    public int getSmallerSize() {
        return mSmallerSize;
    }
}
