package pt.tmn.android.mprosurf.application;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: sets up the image loader the screens use and holds the analytics tracker.
 * 
 */
public class MocheApplication extends Application {

	/**
	 * The Google Analytics property id.
	 */
	private static final String GA_TRACKING_ID = "UA-XXXXXXXX-X";

	private Tracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		// The screens call ImageLoader.getInstance().displayImage, which throws until the loader
		// is initialised. A second init is ignored by the loader.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/**
	 * Gets the analytics tracker, created on first use.
	 * 
	 * @return the tracker
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(this).newTracker(GA_TRACKING_ID);
		}
		return tracker;
	}
}
