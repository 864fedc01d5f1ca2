package pt.tmn.android.mprosurf.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import pt.ss.android.logger.Logger;
import pt.tmn.android.mprosurf.services.MocheIntentService;

public class MocheBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		// Explicitly specify that MocheIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				MocheIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		// Reports success back to the ordered broadcast.
		setResultCode(Activity.RESULT_OK);
		
		Logger.i(this, "McBroadcastReceiver --> onReceive");
	}

}
