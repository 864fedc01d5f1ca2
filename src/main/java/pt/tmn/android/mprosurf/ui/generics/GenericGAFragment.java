package pt.tmn.android.mprosurf.ui.generics;

import pt.ss.android.analytics.GAUtils;
import pt.ss.android.logger.Logger;
import pt.tmn.android.mprosurf.application.MocheApplication;

/**
 * Generic Fragment that holds behaviors for future views
 * 
 */
public abstract class GenericGAFragment extends GenericFragment {

	private static boolean GCM_TRACKING = true;
	
	@Override
	public void onStart() {
		super.onStart();
		Logger.d(this, "[onStart]");
		// getContext() is non-null here because onStart follows attach. The application context
		// must be a MocheApplication.
		GAUtils.trackScreen(
				((MocheApplication) getContext().getApplicationContext())
						.getTracker(), getScreenName());
	}

	@Override
	public void onStop() {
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
