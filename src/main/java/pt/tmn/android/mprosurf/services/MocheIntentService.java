/*
 * Turns incoming cloud messages into a status-bar notification. The broadcast receiver starts this
 * service while holding a wake lock. onHandleIntent runs on the IntentService worker thread,
 * checks the message type, and for plain data messages calls sendNotification, which builds the
 * notification from the title, alert and badge extras. The handler ends by releasing the
 * receiver's wake lock.
 */
package pt.tmn.android.mprosurf.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import pt.ss.android.datatypes.StringUtils;
import pt.ss.android.logger.Logger;
import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.receiver.MocheBroadcastReceiver;
import pt.tmn.android.mprosurf.ui.activities.MProSurfActivity;

public class MocheIntentService extends IntentService {
    /**
     * The id is fixed, so each new notification replaces the one still shown instead of stacking
     * beside it.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Keys read from the message extras.
     */
    private static final String TITLE_KEY = "title";
    private static final String ALERT_KEY = "alert";
    private static final String BADGE_KEY  = "badge";
    NotificationCompat.Builder builder;
    
    private NotificationManager mNotificationManager;
    
    public MocheIntentService() {
        // This name is given to the worker thread, which handles intents one at a time.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Classifies the intent, for example as a regular message, a send error or a
        // deleted-messages notice.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             * */
            if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))  {
            	
            }   else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            	
            }   else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras);
                Logger.i(this, "Received: %s",extras.toString());
            }
        }
        // Releases the wake lock that startWakefulService took in the receiver. It must run after
        // handling, or the lock is held longer than needed.
        MocheBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Bundle extras) {
        int badge = 0;
        mNotificationManager = (NotificationManager) this
        .getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens MProSurfActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
        new Intent(this, MProSurfActivity.class), 0);

        String titleString = extras.getString(TITLE_KEY);
        String badgeString = extras.getString(BADGE_KEY);
        
        // A missing or blank badge, or one that is not an integer, leaves the count at 0.
        if(!StringUtils.isBlank(badgeString)) {
        	try {
        		badge = Integer.parseInt(badgeString);
        	} catch (NumberFormatException e) {
        		// The count stays at 0.
        	}
        }
        
        // Auto-cancel removes the notification once it is tapped. setNumber shows the badge count,
        // so a badge extra of "5" gives 5 and "abc" gives 0.
        NotificationCompat.Builder mBuilder =
        new NotificationCompat.Builder(this)
        .setAutoCancel(true)
        .setNumber(badge)
        .setSmallIcon(getNotificationIcon())
        .setLargeIcon(BitmapFactory.decodeResource(
        		this.getResources(), R.drawable.ic_launcher	));
        
    	// A null or blank title falls back to a fixed title.
    	if(StringUtils.isBlank(titleString)) {
    		titleString = "Surf MOCHE";
    	}	
        
    	mBuilder.setContentTitle(titleString);
    	// The alert text fills both the expanded big-text view and the collapsed content line.
    	mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(extras.getString(ALERT_KEY)));
        // Only the default sound plays, with no vibration or lights.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        mBuilder.setContentText(extras.getString(ALERT_KEY));
        mBuilder.setContentIntent(contentIntent);
        
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
    
	private int getNotificationIcon() {
		// SDK 21 (Lollipop) and later, for example SDK 23, get alertas_logo, while SDK 19 gets
		// ic_launcher.
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.alertas_logo : R.drawable.ic_launcher;
	}
}
