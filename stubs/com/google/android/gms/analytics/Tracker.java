package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Google Analytics v4's {@code Tracker}. It is not the real library: {@link #send}
 * writes the hit to the log (tag {@value #TAG}) instead of sending it.
 */
public class Tracker {

	public static final String TAG = "GAv4";

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/** The screen name sent with every following hit. */
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<String, String>(params);
		hit.put("&tid", trackingId);
		if (screenName != null) {
			hit.put("&cd", screenName);
		}
		Log.i(TAG, "Hit " + hit);
	}
}
