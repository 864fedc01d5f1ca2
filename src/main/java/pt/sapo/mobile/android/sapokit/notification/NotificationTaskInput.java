package pt.sapo.mobile.android.sapokit.notification;

import android.content.Context;
import android.content.ContextWrapper;

import org.apache.http.client.HttpClient;

/**
 * The parameter object given to the NotificationTask.
 */
public class NotificationTaskInput
{
	// Used to read the ANDROID_ID, store the timestamp and build the notifications
	public ContextWrapper activity;
	
	// Used to broadcast the question to the other applications and read the stored lists
	public Context context;
	
	// The BackOffice messaging URL
	public String url;
	
	// The client used to query the BackOffice
	public HttpClient httpClient;
}
