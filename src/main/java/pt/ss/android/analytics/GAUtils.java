package pt.ss.android.analytics;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Google Analytics helpers.
 * 
 */
public class GAUtils {

	/**
	 * Sends a screen view of the given screen.
	 * 
	 * @param tracker
	 *            The tracker
	 * @param screenName
	 *            The screen name
	 */
	public static void trackScreen(Tracker tracker, String screenName) {
		// The tracker keeps the screen name, so the events sent afterwards carry it too.
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Sends an event.
	 * 
	 * @param tracker
	 *            The tracker
	 * @param category
	 *            The event category
	 * @param action
	 *            The event action
	 * @param label
	 *            The event label
	 * @param value
	 *            The event value
	 */
	public static void fireGAEvent(Tracker tracker, String category, String action, String label, long value) {
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
				.build());
	}
}
