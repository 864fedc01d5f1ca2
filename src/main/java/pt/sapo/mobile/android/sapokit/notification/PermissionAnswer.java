package pt.sapo.mobile.android.sapokit.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * This receiver class receives all the Intent messages from the SAPO Kit broadcasts.
 * Its purpose is to determine if the notification ID was already shown and, if so, 
 * we must deny its display or, if not, we store it.
 * 
 * The denial method implies adding the ID to the denial Intent to be sent later.
 * The accepted method implies storing the ID to a RMS file to later detect
 * if the ID was already shown.
 * 
 * As an extra, the RMS file will also store a timestamp (in milliseconds) with
 * the date and time the ID was asked. When the difference between the current
 * date and time and the stored one exceeds the TTL, the ID record will be 
 * expired and thus deleted from the RMS file.
 */
public class PermissionAnswer extends BroadcastReceiver
{
	private static final String TAG = "PermissionAnswer1";
	private static final Long TTL = 604800000L;
	private static long now;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(TAG, "Permission Answer has received an Intent");
		Bundle extras = intent.getExtras();
		ArrayList<Integer> receivedNotificationIds = null;
		
		if(extras != null)
		{
			// Get the total number of IDs present in the Intent object
			Integer totalIds = extras.getInt("TotalIds", 0);

			// Remove the extra
			intent.removeExtra("TotalIds");
			Log.d(TAG, "Total number of Notification Ids: " + totalIds);
			
			if(totalIds != null && totalIds > 0)
			{
				// Initialize the array where we'll put all those IDs
				receivedNotificationIds = new ArrayList<Integer>();
				
				// Fill that list with the Notification ID values from the Intent
				int idCount = Math.min(totalIds, extras.size());
				for(int i = 0; i < idCount; i++)
				{
					receivedNotificationIds.add(extras.getInt(String.valueOf(i)));
					Log.d(TAG, "Notification Id retireved from intent: " + String.valueOf(receivedNotificationIds.get(i)));
				}
			}
						
			// Find out if the request is from another application or ourselves
			String askingApplication = extras.getString("ApplicationCode");
			String broadcastCode = context.getApplicationContext().getPackageName() + ".BROADCAST";
			
			// Only requests from other applications are checked against
			// the stored notification list
			if(askingApplication.equals(broadcastCode))
			{
				Log.d(TAG, "Asking application is myself. Ignoring it. AskingApplication=" + askingApplication);
			}
			else
			{
				checkNotifications(
						context, 
						receivedNotificationIds, 
						askingApplication);
			}
		}
		else
		{
			Log.e(TAG, "No Notification IDs found in the Intent");
		}
	}
	
	private void checkNotifications(
			Context context, 
			ArrayList<Integer> receivedIdList, 
			String askingApplication)
	{
		ArrayList<Integer> denialList = new ArrayList<Integer>();
		now = Long.valueOf(System.currentTimeMillis());
		
		// Get the notification ID list from RMS
		// If this exists, then we've received a notification already
		// before and we can find out if it was already presented to
		// the user and skip it, if it was already presented.
		String notificationListStringJSON;
		notificationListStringJSON = Utils.retrieveNotificationList(context);		
				
		if(notificationListStringJSON == null || notificationListStringJSON.equals(""))
		{
			// This is the first of the kind, store it in RMS
			JSONArray jsonArray = new JSONArray();
			
			for(Integer receivedId : receivedIdList)
			{
				JSONObject jsonObject = Utils.getJsonObjectFromValue(
						receivedId, 
						now);
						
				if(jsonObject != null)
				{
					jsonArray.put(jsonObject);
				}
			}
			
			Utils.storeNotificationList(context, Utils.convertJSON2String(jsonArray));
		}
		else
		{	
			JSONArray storedJsonArray = Utils.convertString2JSON(notificationListStringJSON);
			
			for(Integer receivedId : receivedIdList)
			{
				boolean found = false;
				
				// Find out if the notification ID presented is already stored in the RMS
				for(int i = 0; i < storedJsonArray.length(); i++)
				{
					try
					{
						JSONObject jsonObject = (JSONObject)storedJsonArray.get(i);
				        Long date = (Long)jsonObject.opt(String.valueOf(receivedId));
				        
				        if(date != null)
				        {
				        	found = true;
				        	break;
				        }
					}
					catch(JSONException e)
					{
						Log.e(TAG, "Unable to get JSON object");
					}
				}

				// Deny the notification		        
		        if(found == true)
		        {
		        	denialList.add(receivedId);
		        }
		        else
		        {
		        	JSONObject jsonObject = Utils.getJsonObjectFromValue(receivedId, now);
		        	storedJsonArray.put(jsonObject);
		        }
			}
			
			// Only add the notification ID to the list that hasn't expired
			JSONArray newStoredJsonArray = new JSONArray();
			JSONObject jsonObject;
			
			for(int i = 0; i < storedJsonArray.length(); i++)
			{
				try
				{
					jsonObject = (JSONObject)storedJsonArray.get(i);
					Iterator<String> keysIterator = jsonObject.keys();
					
					while(keysIterator.hasNext())
					{
						String key = String.valueOf(keysIterator.next());
						Long dateToCompare = (Long)jsonObject.get(key);
						
						// Only add the record if it hasn't expired
				        if(now - dateToCompare < TTL)
				        {
				        	Log.d(TAG, "Notification record is withing it's TTL. Keeping in list. Id=" + key);
				        	newStoredJsonArray.put(jsonObject);
				        }
				        else
				        {
				        	Log.d(TAG, "Notification record has passed it's TTL. Removing from list. Id=" + key);
				        }
					}
				}
				catch(JSONException e)
				{
					Log.e(TAG, "Unable to get JSON object");
				}
			}
			
			// Independent of the result of our operations, store the list again
			Utils.storeNotificationList(context, Utils.convertJSON2String(newStoredJsonArray));			
						
			// If a denial list was created, send the message
			if(denialList.isEmpty() == false)
			{
				sendDenial(context, denialList, askingApplication);
			}
		}	
	}
	
	private void sendDenial(
		Context context, 
		ArrayList<Integer> denialList, 
		String askingApplication)
	{	
		// Set the number of Notification IDs to send
		int numberOfDenials = denialList.size();
		
		// Create an intent with the response
		Intent denialIntent;
		
		if(askingApplication == null || askingApplication.equals(""))
		{
			denialIntent = new Intent("pt.sapo.mobile.android.intent.action.DENIAL");
		}
		else
		{
			denialIntent = new Intent(askingApplication);
		}
		
		denialIntent.putExtra("TotalIds", numberOfDenials);
		
		// Send an Intent with every ID that we didn't like
		for(int i = 0; i < numberOfDenials; i++)
		{
			denialIntent.putExtra(String.valueOf(i), denialList.get(i));
		}
		
		// Send the denial broadcast
		context.sendBroadcast(denialIntent);
	}
}
