/*
 * Collects which VAST events of one pre-roll happened, then requests their tracking URLs. The
 * player writes the public flags as playback reaches each point. A broadcast receiver, registered
 * in the constructor on the application context, turns music-volume changes into the private mute
 * and unmute flags. sendVastMetrics reads all the flags at once, asks the VastAd for the matching
 * URLs and sends plain GET requests on a new thread. The receiver stays registered until
 * unregisterReceiver is called.
 */
package pt.sapo.android.sapokit.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import pt.sapo.android.sapokit.mediaplayer.network.response.VastAd;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.http.HttpClientConfigurationV2;
import pt.sapo.mobile.android.sapokit.http.MyHttpClient;

/**
 * The VAST events that happened while one pre-roll played. The player sets the playback flags; the device's
 * volume changes are noted as mute/unmute through a receiver registered on creation.
 */
public class VastMetrics {

	private static final String TAG = "VastMetrics";

	/** The platform's (hidden) broadcast for a changed stream volume, and its extras. */
	private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
	private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
	private static final String EXTRA_VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";
	private static final String EXTRA_PREV_VOLUME_STREAM_VALUE = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";

	/** Set once the pre-roll is prepared, when it starts playing. */
	public boolean start;
	public boolean firstQuartile;
	public boolean midpoint;
	public boolean thirdQuartile;
	public boolean complete;
	public boolean fullscreen;
	public boolean pause;
	public boolean resume;
	private boolean mute;
	private boolean unmute;

	private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only STREAM_MUSIC counts, and a broadcast without a stream type reads as -1 and is
			// ignored. A flag is set only when the volume crosses zero: 5 to 0 sets mute, 0 to 3
			// sets unmute, and 4 to 2 sets neither. Nothing here clears the flags, so one mute
			// during the ad is enough.
			if (intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) == AudioManager.STREAM_MUSIC) {
				int volume = intent.getIntExtra(EXTRA_VOLUME_STREAM_VALUE, 0);
				int previousVolume = intent.getIntExtra(EXTRA_PREV_VOLUME_STREAM_VALUE, 0);
				if (volume == 0 && previousVolume > 0) {
					mute = true;
				} else if (volume > 0 && previousVolume == 0) {
					unmute = true;
				}
			}
		}
	};

	public VastMetrics(Context context) {
		// The receiver is registered on the application context rather than on the caller itself,
		// so unregisterReceiver also goes through getApplicationContext().
		context.getApplicationContext().registerReceiver(volumeReceiver, new IntentFilter(VOLUME_CHANGED_ACTION));
	}

	public void unregisterReceiver(Context context) {
		context.getApplicationContext().unregisterReceiver(volumeReceiver);
	}

	/**
	 * Requests, on a background thread, the tracking URLs of the events that happened, and the ad's impression and
	 * start URLs once it started playing.
	 */
	public void sendVastMetrics(Context context, VastAd vastAd) {
		// The impression and start URLs come first, then each event in the fixed order below.
		// addAll copies the ad's entries, so the ad's own lists are left unchanged.
		final List<String> urls = new ArrayList<String>();
		if (start) {
			urls.addAll(vastAd.getImpressionUrls());
			urls.addAll(vastAd.getTrackingUrls("start"));
		}
		addIf(urls, vastAd, firstQuartile, "firstQuartile");
		addIf(urls, vastAd, midpoint, "midpoint");
		addIf(urls, vastAd, thirdQuartile, "thirdQuartile");
		addIf(urls, vastAd, complete, "complete");
		addIf(urls, vastAd, fullscreen, "fullscreen");
		addIf(urls, vastAd, pause, "pause");
		addIf(urls, vastAd, resume, "resume");
		addIf(urls, vastAd, mute, "mute");
		addIf(urls, vastAd, unmute, "unmute");

		final HttpClient httpClient = MyHttpClient.getInstance(HttpClientConfigurationV2.getInstance(context)).getHttpClient(true);
		new Thread() {
			@Override
			public void run() {
				for (String url : urls) {
					try {
						// A failed request is logged and the loop goes on with the next URL.
						HttpResponse response = httpClient.execute(new HttpGet(url));
						if (response.getEntity() != null) {
							// Reading the body to its end releases the connection back to the
							// shared pool, whose per-host limit would otherwise fill up.
							response.getEntity().consumeContent();
						}
					} catch (Exception e) {
						Log.w(TAG, "sendVastMetrics() - Could not request " + url, e);
					}
				}
			}
		}.start();
	}

	private static void addIf(List<String> urls, VastAd vastAd, boolean happened, String event) {
		if (happened) {
			urls.addAll(vastAd.getTrackingUrls(event));
		}
	}

	@Override
	public String toString() {
		return "VastMetrics [firstQuartile=" + firstQuartile + ", midpoint=" + midpoint + ", thirdQuartile=" + thirdQuartile
				+ ", complete=" + complete + ", fullscreen=" + fullscreen + ", pause=" + pause + ", resume=" + resume
				+ ", mute=" + mute + ", unmute=" + unmute + "]";
	}
}
