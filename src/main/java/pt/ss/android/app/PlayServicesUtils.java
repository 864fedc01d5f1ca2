package pt.ss.android.app;

import android.app.Activity;
import android.content.pm.PackageManager;

import pt.ss.android.logger.Logger;

/**
 * Helpers about the Google Play services on the device.
 */
public class PlayServicesUtils {

	/**
	 * Package of the Google Play services application.
	 */
	public static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	/**
	 * Checks the device to make sure it has the Google Play services installed.
	 *
	 * @param activity
	 *            the calling activity.
	 * @return true when the Google Play services package is installed, false otherwise.
	 */
	public static boolean checkPlayServices(Activity activity) {
		try {
			activity.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.i(activity, "Google Play services (%s) are not installed on this device.", PLAY_SERVICES_PACKAGE);
			return false;
		}
	}
}
