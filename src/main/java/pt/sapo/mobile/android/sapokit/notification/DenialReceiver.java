package pt.sapo.mobile.android.sapokit.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * The purpose of this Receiver class is to add the notification ID
 * to the notification ID list that will be sent to the BackOffice.
 */
public class DenialReceiver extends BroadcastReceiver
{
	private static final String TAG = "DenialReceiver1";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(TAG, "Denial Receiver has received an Intent");
		Bundle extras = intent.getExtras();
		ArrayList<Integer> receivedDenialNotificationIds;
		
		if(extras != null)
		{
			// Get the total number of IDs present in the Intent object
			Integer totalIds = extras.getInt("TotalIds", 0);
			
			// Remove the extra, since we don't need it and could mess the list later
			intent.removeExtra("TotalIds");
			Log.d(TAG, "Total number of Notification Ids: " + totalIds);
			
			if(totalIds != null && totalIds > 0)
			{
				// Initialize the array where we'll put all those IDs
				receivedDenialNotificationIds = new ArrayList<Integer>();
				
				// Fill that list with the Notification ID values from the Intent
				int idCount = Math.min(totalIds, extras.size());
				for(int i = 0; i < idCount; i++)
				{
					receivedDenialNotificationIds.add(extras.getInt(String.valueOf(i)));
					Log.d(TAG, "Notification Id retireved from intent: " + String.valueOf(receivedDenialNotificationIds.get(i)));
				}

				storeResults(context, receivedDenialNotificationIds);
			}
		}
		else
		{
			Log.e(TAG, "No Notification IDs found in the Intent");
		}
	}

	private static synchronized void storeResults(Context context, ArrayList<Integer> receivedDenialNotificationIds)
	{
		String storedAnswerString = Utils.retrieveAnswerList(context);
		String receivedIdString = convertArrayToString(receivedDenialNotificationIds);
		
		if(storedAnswerString != null && !storedAnswerString.equals(""))
		{
			storedAnswerString = storedAnswerString + "," + receivedIdString;
			
			Utils.storeAnswerList(context, storedAnswerString);
		}
		else
		{
			Utils.storeAnswerList(context, receivedIdString);
		}		
	}
	
	private static String convertArrayToString(ArrayList<Integer> arrayIds)
	{	   
	    // Build the string with the ids
	    StringBuilder sb = new StringBuilder("");
	    
	    for(Integer id : arrayIds)
	    {
	    	sb.append(id + ",");
	    }
	    
	    // Remove the last comma character
	    sb.deleteCharAt(sb.length() - 1);
	    return sb.toString();
	}
}
