package pt.sapo.android.sapokit.mediaplayer.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.VideoView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowVideoView;

import pt.sapo.mobile.android.sapokit.mediaplayer.R;

/** Shared bits of the media player tests: the stand-in's videos, and waiting on the player's http threads. */
public class PlayerTests {

	/** A video on the host the player treats as its own; the stand-in redirects it to SURF_FILE. */
	public static final String SURF = "http://rd.videos.sapo.pt/mediaplayer/video/surf/mov/1";
	public static final String SURF_FILE = "http://rd.videos.sapo.pt/mediaplayer/media/surf.mp4";
	/** On the own host, but not stored: no redirect. */
	public static final String NOPE = "http://rd.videos.sapo.pt/mediaplayer/video/nope/mov/1";
	public static final String AD = "http://ads.player.example/mediaplayer/media/ad.mp4";

	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	public static ShadowVideoView video(Activity activity) {
		return shadowOf((VideoView) activity.findViewById(R.id.videoView));
	}
}
