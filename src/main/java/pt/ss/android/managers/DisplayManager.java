package pt.ss.android.managers;

import android.util.DisplayMetrics;

/**
 * Singleton Class that contains display values and current display density
 * values
 * 
 */
public final class DisplayManager
{

    /**
     * Created eagerly, so getInstance never returns null. The fields stay zero until
     * updateDisplayManager is called.
     */
    private static final DisplayManager instance = new DisplayManager();

    public int                          widthPixels;
    public int                          heightPixels;
    public int                          densityDpi;

    /**
     * Gets DisplayManager instance.
     * 
     * @return The instance.
     */
    public static DisplayManager getInstance()
    {

        return instance;
    }

    /**
     * private DisplayManager constructor
     */
    private DisplayManager()
    {

    }

    /**
     * Updates instance width, height and density values.
     * 
     * @param newWidthPixels
     *            New width pixels value.
     * @param newHeightPixels
     *            New height pixels value.
     * @param newDensityDpi
     *            New density dpi value.
     */
    public void updateDisplayManager( int newWidthPixels, int newHeightPixels,
            int newDensityDpi )
    {

        widthPixels = newWidthPixels;
        heightPixels = newHeightPixels;
        densityDpi = newDensityDpi;
    }

    /**
     * Based on current dpi density value, it returns a factor multiple used to
     * apply on views dimensions in order to have similar looking between
     * devices with different densities. Those ratios are based on: MDPI = is
     * the baseline pixel density. LDPI = ¾ baseline density HDPI = 1½
     * baseline density XHDPI = 2 times baseline density XXHDPI = 3 times
     * baseline density
     * 
     * @return Multiple factor.
     */
    public double getDpiMultipleFactor()
    {
        double result = 1;
        // Only the four listed buckets change the factor. DENSITY_MEDIUM, an unset zero and any
        // other dpi (for example 400 or 560) keep the baseline 1. Example: densityDpi 320
        // (DENSITY_XHIGH) gives 2, so a 48 pixel baseline view becomes 96 pixels. The float
        // literals widen exactly to double.
        switch( densityDpi ) {
            case DisplayMetrics.DENSITY_LOW:
                result = 0.75f;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                result = 1.5f;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                result = 2f;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                result = 3f;
                break;
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "Width: " + widthPixels + "Height: " + heightPixels
                + "Dpi Density: " + densityDpi;
    };
}
