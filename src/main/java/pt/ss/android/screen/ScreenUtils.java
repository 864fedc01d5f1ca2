package pt.ss.android.screen;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen helpers.
 * 
 */
public class ScreenUtils {

	/**
	 * Gets the metrics of the activity's display.
	 * 
	 * @param activity
	 *            The activity
	 * @return the display metrics, sizes in pixels
	 */
	public static DisplayMetrics getDeviceDimensions(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
}
