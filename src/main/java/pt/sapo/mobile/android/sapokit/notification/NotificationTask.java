package pt.sapo.mobile.android.sapokit.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * This is the class where the notification requests are done in the backoffice.
 * After querying the backoffice, broadcast to all the applications present in 
 * the device asking permission to display them. Also contains the logic for
 * deciding if the notifications should be displayed in the Notification
 * Drawer or not.
 */
public class NotificationTask extends AsyncTask<NotificationTaskInput, String, Void> 
{	
	private static final String MOCK_RESULT = "{findMessageResponse: {findMessageResult: {messageList: [{datetime: \"2009-11-05T17:27:36.000-0000\",desc: \"Mensagem de teste inserida no backoffice.\",id: \"2\",title: \"Bem-vindo!\",type: \"1\",uri: \"http://m.portal.example\"},{datetime: \"2009-10-30T14:47:03.000-0000\",desc: \"Mensagem de teste 2\",id: \"9\",title: \"Teste 2\",type: \"1\",uri: null},{datetime: \"2009-10-30T14:47:25.000-0000\",desc: \"Mensagem de teste 3\",id: \"10\",title: \"Teste 3\",type: \"1\",uri: null}],number: \"3\"}}}";
	public static final String TAG = "NotificationTask"; 

	// Used for communication with current Context
	private static ContextWrapper activity = null;
	private static Context context = null;
	
	// Stores the list of NotificationBO objects retrived from the BackOffice
	private static ArrayList<NotificationBO> notificationList = new ArrayList<NotificationBO>();
	
	// Handler and Runnable objects used for implementing the postDelayed functionality
	private static final Handler mHandler = new Handler();
	protected static final Runnable publishResults = new Runnable()
	{
		@Override
		public void run()
		{
			publishResults(); 
		}				
	};
	
	@Override
	protected Void doInBackground(NotificationTaskInput... params)
	{	
		Log.d(TAG, "AsyncTask Started. Task is alive now.");
		
		// Parsing the TaskInput parameter object
		NotificationTaskInput inputObject = params[0];
		activity = inputObject.activity;
		context = inputObject.context;
		String url = inputObject.url;
		HttpClient httpClient = inputObject.httpClient;
		notificationList.clear();
		
		// Get the ANDROID_ID from the device
		final String androidId = Utils.getAndroidId(activity);

		if(androidId == null)
		{
			Log.e(TAG, "ANDROID_ID is NULL. WARNING: Notification Service doesn't work in the emulator");
		}
		else
		{
			Log.d(TAG, "AndroidID=" + androidId);
			String notificationMessage = null;
			
			// Retrieve the messages from the BackOffice
			try
			{
				notificationMessage = Utils.retrieveMessage(context, url, httpClient);
			}
			catch(Exception e)
			{
				Log.e(TAG, "doInBackground() - Exception.", e);
			}
			
			if(notificationMessage == null)
			{
				Log.e(TAG, "doInBackground() - Notification Message is NULL. ERROR: No message was retrieved from the BackOffice");
			}
			else
			{
				// Process the response from the retrieveMessage() method
				try 
				{
					JSONObject json = new JSONObject(notificationMessage).getJSONObject("findMessageResponse").getJSONObject("findMessageResult");
					
					// Find out how many messages were received from the back office
					// If there's no messages, don't forget to call the storeTimestamp
					// function before exiting.
					if(json.getInt("number") > 0)
					{					
						JSONArray jsonArray = null;
						
						try
						{
							jsonArray = json.getJSONArray("messageList");
						}
						catch (Exception e) 
						{
							Log.e(TAG, "doInBackground: could not get JSONArray: ", e);
						}
						
						if(jsonArray != null)
						{
							Log.d(TAG, "Found " + jsonArray.length() + " messages");
							
							for(int i = 0; i < jsonArray.length(); i ++)
							{	
								// Put each message into Java Objects
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								
								NotificationBO notification = new NotificationBO();
								notification.dateTime = jsonObject.getString("datetime");
								notification.desc = jsonObject.getString("desc");
								notification.title = jsonObject.getString("title");
								notification.type = jsonObject.getString("type");
								notification.uri = jsonObject.isNull("uri") ? null : jsonObject.getString("uri");
								try
								{
									notification.id = jsonObject.getInt("id");
								}
								catch (JSONException e) 
								{
									notification.id = jsonObject.getString("id").hashCode();
								}
								
								// Insert the notification Object into the ArrayList
								notificationList.add(notification);
							}
						}
						else
						{
							//The server only gives a JSONArray if there are more than 1
							JSONObject jsonObj = null;
							
							try
							{
								jsonObj = json.optJSONObject("messageList");
							}
							catch (Exception e) 
							{
								Log.e(TAG, "doInBackground: could not get JSONObject: ", e);
							}
							
							Log.d(TAG, "Found 1 message");
								
							NotificationBO notification = new NotificationBO();
							notification.dateTime = jsonObj.getString("datetime");
							notification.desc = jsonObj.getString("desc");
							notification.title = jsonObj.getString("title");
							notification.type = jsonObj.getString("type");
							notification.uri = jsonObj.isNull("uri") ? null : jsonObj.getString("uri");
							try
							{
								notification.id = jsonObj.getInt("id");							
							}
							catch (JSONException e) 
							{
								notification.id = jsonObj.getString("id").hashCode();
							}
							
							notificationList.add(notification);
						}
						queryApplications(notificationList, activity, context);				
					}
					else
					{
						// Messages were not received
						Log.d(TAG, "No messages at this time. Trying again in 24 hours.");
					}
				}
				catch(JSONException e)
				{
					Log.e(TAG, "Error in processing messages from BackOffice:" + e.getMessage());
				}
			} // if(notificationMessage != null)
			
			// Store the actual timestamp from the current device
			Utils.storeTimestamp(activity);
		} // If(androidId != null)
		
		Log.d(TAG, "AsyncTask Finished.");

		return null;
	}

	/**
	 * This method will be called after the delay expires. Its function
	 * is to check which notifications will be published and do so.
	 */		
	private static void publishResults() 
	{
		Log.d(TAG, "publishResults() - Start");
		
		// Fetch the answer list, if it exists
		String answerList = Utils.retrieveAnswerList(context);
		
		ArrayList<Integer> answerArrayList;
		ArrayList<Integer> avoidIds = new ArrayList<Integer>();
		
		if(answerList != null && !answerList.equals(""))
		{
			// Convert the String into an ArrayList of Integers
			answerArrayList = Utils.convertStringToArray(answerList);
			
			// Log the final answer list
			for(Integer id : answerArrayList)
			{
				Log.d(TAG, "Final DENIAL ID=" + id);
			}

			// Another application has shown these already: they are not shown here
			avoidIds.addAll(answerArrayList);

			// Delete the answerList variable
			Utils.storeAnswerList(context, "");
		}
		else
		{	
			// If there were no notification ID denials
			Log.d(TAG, "There were no answers for notification ID denials.");
		}
		
		// Whether or not denials came, the asked IDs are stored, so that a later ask from
		// another application about them is answered with a denial
		String notificationListStringJSON;
		notificationListStringJSON = Utils.retrieveNotificationList(context);
		JSONArray jsonArrayStoredIds = Utils.convertString2JSON(notificationListStringJSON); 
		JSONArray jsonArrayAskedIds = new JSONArray();
		JSONObject jsonObject = null; 
		
		Long now = System.currentTimeMillis();
		
		// Build the jsonArray containing the IDs we've just get from the BackOffice
		for(NotificationBO askedNotification : notificationList)
		{
			jsonObject = Utils.getJsonObjectFromValue(
					askedNotification.id, 
					now);
			
			if(jsonObject != null)
			{
				jsonArrayAskedIds.put(jsonObject);
			}
		}
		
		// If no NotificationList was saved into RMS yet
		// dump the whole jsonArrayAskedIds
		if(notificationListStringJSON == null || notificationListStringJSON.equals(""))
		{
			Utils.storeNotificationList(context, Utils.convertJSON2String(jsonArrayAskedIds));
		}
		else
		{
			// Get each notification from our notification list
			for(NotificationBO askedNotification : notificationList)
			{
				boolean found = false;
				
				// Find out if the notification ID was already saved into RMS
				for(int i = 0; i < jsonArrayStoredIds.length(); i++)
				{
					try
					{
						jsonObject = (JSONObject)jsonArrayStoredIds.get(i);
				        Long date = (Long)jsonObject.opt(String.valueOf(askedNotification.id));
				        
				        if(date != null)
				        {
				        	// The ID was found!
				        	// Let's prevent the havoc in the Notification Drawer
				        	found = true;
				        	
				        	// Prepare the removal from our original list
				        	avoidIds.add(askedNotification.id);
				        	break;
				        }
					}
					catch(JSONException e)
					{
						// If we find an error, we'll just simply not show this notification
						Log.e(TAG, "Unable to get JSON object");
					}
				}
				
				// If we didn't find the ID within RMS
				// add it to the stored notification list
				if(found == false)
				{
					jsonArrayStoredIds.put(Utils.getJsonObjectFromValue(askedNotification.id, now));
				}
			}
			
			Utils.storeNotificationList(context, Utils.convertJSON2String(jsonArrayStoredIds));
		}
		
		// System Notification work is done in the processSystemNotifications() method
		processSystemNotifications(notificationList, avoidIds, activity, context);
	}
	
	/**
	 * This method will make the Intent objects to send to other applications for
	 * each notification ID and then broadcast the intent.
	 * 
	 * @param notificationList
	 * @param activity
	 * @param context
	 */
	public void queryApplications(ArrayList<NotificationBO> notificationList, 
		ContextWrapper activity,
		Context context)
	{
		// If we really found any Notification IDs, broadcast them
		if(notificationList != null)
		{
			// Prepare an Intent object
			Intent askPermission = new Intent("pt.sapo.mobile.android.intent.action.ASK");
			
			// Put the notification IDs into the Intent object
			askPermission.putExtra("TotalIds", notificationList.size());
			
			for(int i = 0; i < notificationList.size(); i++)
			{
				askPermission.putExtra(String.valueOf(i), notificationList.get(i).id);
			}
			
			// Add the package name to prevent concurrency problems
			String broadcastCode = context.getApplicationContext().getPackageName() + ".BROADCAST";
			Log.d(TAG, "Broadcast Code=" + broadcastCode);
			askPermission.putExtra("ApplicationCode", broadcastCode);
			
			// Make the broadcast
			context.sendBroadcast(askPermission);
			
			// Start a delay and process the notification feedback later
			Log.d(TAG, "Starting Post Deplayed for 5 seconds");
			mHandler.postDelayed(publishResults, 5000L);
		}
	}

	/**
	 * This method will display that which interests only to the user.
	 * 
	 * @param notificationList
	 * @param avoidIds
	 * @param activity
	 * @param context
	 */
	private static void processSystemNotifications(
			ArrayList<NotificationBO> notificationList, 
			ArrayList<Integer> avoidIds, 
			ContextWrapper activity,
			Context context)
	{
		if(notificationList != null && !notificationList.isEmpty())
		{	
			// Get a reference to the Notification Service
			NotificationManager notificationManager = (NotificationManager)activity.getApplicationContext().
					getSystemService(Context.NOTIFICATION_SERVICE);

			
			for(NotificationBO storedNotification : notificationList)
			{
				boolean found = false;
				
				// Find out if this notification is already shown on the notification bar
				if(avoidIds != null && !avoidIds.isEmpty())
				{
					for(Integer avoidId : avoidIds)
					{
						if(storedNotification.id.equals(avoidId))
						{
							Log.d(TAG, "Notification id with " + avoidId + " has already been displayed by another application.");
							found = true;
							break;
						}
					}
				}
				
				// Don't show this notification since it has been already displayed
				if(found)
				{
					continue;
				}
				
				Log.d(TAG, "id=" + storedNotification.id);
				Log.d(TAG, "datetime=" + storedNotification.dateTime);
				Log.d(TAG, "desc=" + storedNotification.desc);
				Log.d(TAG, "title=" + storedNotification.title);
				Log.d(TAG, "type=" + storedNotification.type);
				Log.d(TAG, "uri=" + storedNotification.uri);

				String tickerText = context.getString(
					context.getResources()
					.getIdentifier(
							"sapokit_notification_ticker_text", "string", context.getPackageName())
				);

				Notification systemNotification = new Notification.Builder(context)
					.setContentTitle(storedNotification.title)
					.setContentText(storedNotification.desc)
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.build();
					
				// Make auto-cancel and ongoing
				systemNotification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
				systemNotification.flags |= android.app.Notification.FLAG_ONGOING_EVENT;
				
				PendingIntent contentIntent = null;
				
				if(storedNotification.uri != null)
				{
					contentIntent = PendingIntent.getActivity(
							activity, 0, new Intent(Intent.ACTION_VIEW).setData(
									storedNotification.getUri()), 
									0);
				}
				else
				{
					contentIntent = PendingIntent.getActivity(activity, 0, new Intent(), 0);
				}
				
				// TODO Set the event specified in the Task object to the Intent object
				systemNotification.contentIntent = contentIntent;
				systemNotification.tickerText = tickerText;
				
				// Set the notification on the Notification Drawer
				notificationManager.notify(storedNotification.id, systemNotification);
			} 
		} // If notificationList != null && !empty
	} //processSystemNotifications()
}
