package pt.ss.android.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import pt.ss.android.logger.Logger;
import pt.ss.android.views.Toast;

/**
 * Helpers to query the state of the network connections.
 */
public class ConnectionUtils {

	/**
	 * Method to get the status of the network connections: Mobile and Wi-Fi.
	 * 
	 * @param ctx
	 *            context of the application.
	 * @return connected true if there is connection false otherwise.
	 */
	public static boolean isOnline(final Context ctx) {
		// False means no active network, no ConnectivityManager, or the active network neither
		// connected nor connecting.
		boolean connected = false;

		final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		// If getSystemService returns null, the method reports offline instead of throwing.
		if (cm != null) {
			final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// A network that is still connecting counts as online, so true can come before traffic
			// flows.
			connected = activeNetwork != null && (activeNetwork.isConnectedOrConnecting());
		}

		return connected;
	}

	/**
	 * Shows a message (Toast) if there is no connection.
	 * 
	 * @param context
	 * @param errorMessage
	 * @return true if connected, false otherwise.
	 */
	public static boolean verifyConnectionAndWarn(final Context context, final String errorMessage) {
		boolean connected = ConnectionUtils.isOnline(context);

		if (connected == false) {
			Toast.showText(context, errorMessage, Toast.LENGTH_LONG);
		}

		return connected;
	}

	/**
	 * Method to identify if the current connection is through Wi-Fi .
	 * 
	 * @return true if it is connected with wifi and false otherwise.
	 */
	public static boolean isCurrentConnectionWifi(final Context applicationContext) {
		boolean wifiConnected = false;

		final ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			final NetworkInfo ni = cm.getActiveNetworkInfo();
			// Only the type of the active network is checked; its connected state is not.
			wifiConnected = ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
		}

		return wifiConnected;
	}

	/**
	 * Method to identify if the current connection is 3G .
	 * 
	 * @return true if it is connected with 3g and false otherwise.
	 */
	public static boolean isCurrentConnectionMobile(final Context applicationContext) {
		boolean is3g = false;

		final ConnectivityManager manager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		final NetworkInfo mobileNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		final NetworkInfo wifiNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// getNetworkInfo returns null for a type the device does not support, so a device without
		// a mobile radio always gets false.
		if (mobileNetInfo != null && wifiNetInfo != null) {
			final boolean connected3g = mobileNetInfo.isConnectedOrConnecting();
			final boolean connectedWifi = wifiNetInfo.isConnectedOrConnecting();

			Logger.printMessage(Logger.INFO, "DeviceUtils", "Connected with 3g=" + connected3g + ". Connected with wifi=" + connectedWifi);

			// Mobile counts only while Wi-Fi is neither connected nor connecting; both up gives
			// false.
			is3g = connected3g && connectedWifi == false;
		}

		return is3g;
	}

}
