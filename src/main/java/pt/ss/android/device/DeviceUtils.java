package pt.ss.android.device;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Device helpers.
 * 
 */
public class DeviceUtils {

	/**
	 * Gives the screen orientation back to the device.
	 * 
	 * @param activity
	 *            The activity
	 */
	public static void unLockScreenRotation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
