package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics v4's {@code GoogleAnalytics} (Google Play services), which is not
 * served here. It is not the real library: it only hands out {@link Tracker}s that log each hit
 * instead of sending it.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
