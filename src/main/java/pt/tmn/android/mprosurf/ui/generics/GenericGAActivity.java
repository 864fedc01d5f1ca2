/*
 * Reports a screen view to Google Analytics each time the activity starts, using the tracker held
 * by the application object and a screen name that every concrete subclass must supply. Start and
 * stop are also logged, while fragment navigation and the back-stack listener come from
 * GenericActivity.
 */
package pt.tmn.android.mprosurf.ui.generics;

import android.support.v4.app.FragmentManager;

import pt.ss.android.analytics.GAUtils;
import pt.ss.android.logger.Logger;
import pt.tmn.android.mprosurf.application.MocheApplication;

/**
 * Generic Activity that holds behaviors for future views
 * 
 */
public abstract class GenericGAActivity extends GenericActivity implements
		FragmentManager.OnBackStackChangedListener {

	public static final String ADITION_ACTION = "Adição";
	public static final String REMOVE_ACTION = "Remoção";

	public static final String SHARE_ACTION = "Partilha";
	public static final String PLAY_VIDEO_ACTION = "Tocar Video";
	public static final String PLAY_LIVESTREAM_ACTION = "Tocar LiveStream";
	public static final String REGISTER_NOTIFICATIONS_ACTION = "Receber Notificações";

	@Override
	protected void onStart() {
		super.onStart();
		Logger.d(this, "[onStart]");
		// The application object must be a MocheApplication, or this cast throws a
		// ClassCastException on every start.
		GAUtils.trackScreen(((MocheApplication) getApplication()).getTracker(),
				getScreenName());
	}

	@Override
	protected void onStop() {
		// The super call is what removes the back-stack listener added in onResume.
		super.onStop();
		Logger.d(this, "[onStop]");
	}

	/**
	 * Get the screen name for GA
	 * 
	 * @return the screen name
	 */
	protected abstract String getScreenName();

}
