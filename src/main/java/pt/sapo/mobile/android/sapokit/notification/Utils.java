package pt.sapo.mobile.android.sapokit.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Helpers of the notification service. All its state is kept in one preferences file.
 */
public class Utils
{
	private static final String TAG = "NotificationUtils";
	
	private static final String PREFERENCES = "sapokit_notification";
	private static final String TIMESTAMP = "timestamp";
	private static final String ANSWER_LIST = "answerList";
	private static final String NOTIFICATION_LIST = "notificationList";
	
	// The query parameter that carries the ANDROID_ID to the BackOffice
	private static final String DEVICE_ID_PARAMETER = "deviceId";
	
	/**
	 * @return the device's ANDROID_ID, null when it has none.
	 */
	public static String getAndroidId(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Asks the BackOffice for this device's messages.
	 * 
	 * @param context
	 * @param url the BackOffice messaging URL
	 * @param httpClient
	 * @return the body of the BackOffice's reply
	 * @throws Exception
	 */
	public static String retrieveMessage(Context context, String url, HttpClient httpClient) throws Exception
	{
		String requestUrl = Uri.parse(url).buildUpon()
				.appendQueryParameter(DEVICE_ID_PARAMETER, getAndroidId(context))
				.build().toString();
		Log.d(TAG, "Retrieving messages from " + requestUrl);
		
		HttpResponse response = httpClient.execute(new HttpGet(requestUrl));
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
	
	/**
	 * Stores the time of the last check in the BackOffice.
	 */
	public static void storeTimestamp(Context context)
	{
		getPreferences(context).edit().putLong(TIMESTAMP, System.currentTimeMillis()).commit();
	}
	
	/**
	 * @return the comma separated ids denied by other applications, null when none was stored.
	 */
	public static String retrieveAnswerList(Context context)
	{
		return getPreferences(context).getString(ANSWER_LIST, null);
	}
	
	public static void storeAnswerList(Context context, String answerList)
	{
		getPreferences(context).edit().putString(ANSWER_LIST, answerList).commit();
	}
	
	/**
	 * Converts a comma separated list of ids into a list of Integers.
	 */
	public static ArrayList<Integer> convertStringToArray(String ids)
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		
		for(String id : ids.split(","))
		{
			list.add(Integer.valueOf(id.trim()));
		}
		return list;
	}
	
	/**
	 * @return the stored JSON array of {"id": millis} objects, null when none was stored.
	 */
	public static String retrieveNotificationList(Context context)
	{
		return getPreferences(context).getString(NOTIFICATION_LIST, null);
	}
	
	public static void storeNotificationList(Context context, String notificationList)
	{
		getPreferences(context).edit().putString(NOTIFICATION_LIST, notificationList).commit();
	}
	
	/**
	 * @return the JSON array in the text, an empty array for null, empty or bad text.
	 */
	public static JSONArray convertString2JSON(String text)
	{
		if(text == null || text.equals(""))
		{
			return new JSONArray();
		}
		
		try
		{
			return new JSONArray(text);
		}
		catch(JSONException e)
		{
			Log.e(TAG, "Unable to parse the notification list: " + text);
			return new JSONArray();
		}
	}
	
	public static String convertJSON2String(JSONArray jsonArray)
	{
		return jsonArray.toString();
	}
	
	/**
	 * @return the object {"id": millis}, null when it can't be built.
	 */
	public static JSONObject getJsonObjectFromValue(Integer id, Long millis)
	{
		try
		{
			return new JSONObject().put(String.valueOf(id), millis);
		}
		catch(JSONException e)
		{
			Log.e(TAG, "Unable to build JSON object for id " + id);
			return null;
		}
	}
	
	private static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
