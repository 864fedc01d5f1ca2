package pt.tmn.android.mprosurf.utils.objects;

import pt.tmn.android.mprosurf.config.constants.JsonConstants;

/**
 * A device registered for push notifications, as sent to the back office.
 */
public class GCMDevice {

	public String deviceId;

	public GCMDevice(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * The back office replies with a JSON string: "SUCCESS" when it stored the device.
	 *
	 * @param response
	 *            the raw reply of the back office, null when the request failed.
	 * @return true when the reply reports success.
	 */
	public boolean checkResponse(String response) {
		return response != null && JsonConstants.SUCCESS.equals(response.trim().replace("\"", ""));
	}
}
