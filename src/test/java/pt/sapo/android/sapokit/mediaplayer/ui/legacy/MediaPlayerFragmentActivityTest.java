/*
 * Robolectric tests of MediaPlayerFragmentActivity started with the intent extras set by open,
 * with http requests going to the league server rule. In portrait the thumbnail waits for a tap; a
 * link outside the player's own host goes to a viewer, and a null URL ends with an error toast. In
 * landscape the pre-roll plays first, with a countdown and a delayed skip. The tests also check
 * the ad tracking requests that were sent and the error dialog.
 */
package pt.sapo.android.sapokit.mediaplayer.ui.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.sapo.android.sapokit.mediaplayer.ui.PlayerTests.AD;
import static pt.sapo.android.sapokit.mediaplayer.ui.PlayerTests.NOPE;
import static pt.sapo.android.sapokit.mediaplayer.ui.PlayerTests.SURF;
import static pt.sapo.android.sapokit.mediaplayer.ui.PlayerTests.SURF_FILE;
import static pt.sapo.android.sapokit.mediaplayer.ui.PlayerTests.await;
import static pt.sapo.android.sapokit.mediaplayer.ui.PlayerTests.video;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.List;

import leagueserver.LeagueServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import pt.sapo.mobile.android.sapokit.mediaplayer.R;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerFragmentActivityTest {

	/**
	 * A tracking request is this prefix plus the event name, so TRACK + "start" ends in
	 * "?ev=start"; tests match whole request strings.
	 */
	private static final String TRACK = "http://ads.player.example/mediaplayer/track?ev=";

	@Rule
	public LeagueServerRule league = new LeagueServerRule();

	/** Opened as the stage screen's fullscreen control opens it. */
	private MediaPlayerFragmentActivity open(String url, boolean preRolls) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerFragmentActivity.class)
				.putExtra("MediaPlayerVideoUrl", url).putExtra("EnablePreRolls", preRolls).putExtra("IsStreaming", true);
		MediaPlayerFragmentActivity activity = Robolectric.buildActivity(MediaPlayerFragmentActivity.class, intent).setup().get();
		// Runs the start-up work the activity posted, so the checks see its first state.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void portraitShowsThumbnailAndATapPlays() throws Exception {
		MediaPlayerFragmentActivity activity = open(SURF, false);
		View thumbnail = activity.findViewById(R.id.videoThumbnailImage);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.videoPlayButton).getVisibility());
		// In portrait nothing is loaded until the thumbnail is tapped.
		assertNull(video(activity).getVideoURIString());

		thumbnail.performClick();
		// SURF is redirected, so the resolved SURF_FILE is what is played.
		await(() -> SURF_FILE.equals(video(activity).getVideoURIString()));
		assertEquals(ShadowVideoView.START, video(activity).getCurrentVideoState());
		assertEquals(View.GONE, thumbnail.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.videoView).getVisibility());
		assertTrue(activity.getActionBar().isShowing());
	}

	@Test
	public void tapHandsAForeignLinkToTheViewerAndClosesWithoutAUrl() {
		String live = "http://surf.example/live/etapa-2/stream.m3u8";
		MediaPlayerFragmentActivity activity = open(live, false);
		// The tap should start an ACTION_VIEW intent for the link and finish the activity.
		activity.findViewById(R.id.videoThumbnailImage).performClick();
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(live, viewer.getDataString());
		assertTrue(activity.isFinishing());

		MediaPlayerFragmentActivity none = open(null, false);
		none.findViewById(R.id.videoThumbnailImage).performClick();
		// With no URL, the tap shows the error string as a toast and finishes.
		assertEquals(none.getString(R.string.sapokit_mediaplayer_video_error), ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapePlaysThePreRollWithCountdownAndSkipThenTheMainVideo() throws Exception {
		MediaPlayerFragmentActivity activity = open(SURF, true);
		await(() -> AD.equals(video(activity).getVideoURIString()));
		ShadowVideoView shadow = video(activity);
		// A 20000 ms duration gives "PUB 20" seconds left; skip opens after 5 s, so it shows
		// "Saltar em 5" and cannot be clicked yet.
		shadow.setDuration(20000);
		shadow.getOnPreparedListener().onPrepared(null);
		TextView counter = activity.findViewById(R.id.videoCounter);
		TextView skip = activity.findViewById(R.id.videoSkip);
		assertEquals("PUB 20", counter.getText().toString());
		assertEquals("Saltar em 5", skip.getText().toString());
		assertFalse(skip.isClickable());

		((VideoView) activity.findViewById(R.id.videoView)).seekTo(6000);
		// 300 ms of fake time lets the countdown's periodic update run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("PUB 14", counter.getText().toString());
		assertTrue(skip.isClickable());

		skip.performClick();
		// Skipping loads the main video at once and hides the countdown.
		assertEquals(SURF_FILE, shadow.getVideoURIString());
		assertEquals(View.GONE, counter.getVisibility());
		// Waits for the fullscreen event before checking the others. 6 s of 20 s passes the first
		// quartile (5 s) but not the midpoint (10 s).
		await(() -> league.server.getRequests().contains(TRACK + "fullscreen"));
		List<String> requests = league.server.getRequests();
		assertTrue(requests.contains(TRACK + "impression"));
		assertTrue(requests.contains(TRACK + "start"));
		assertTrue(requests.contains(TRACK + "firstQuartile"));
		assertFalse(requests.contains(TRACK + "midpoint"));
	}

	@Test
	@Config(qualifiers = "land")
	public void aPreRollThatFailsBeforePlayingIsNotReportedAsShown() throws Exception {
		MediaPlayerFragmentActivity activity = open(SURF, true);
		await(() -> AD.equals(video(activity).getVideoURIString()));
		video(activity).setDuration(20000);
		// The error comes before the prepared callback, so the ad never started playing.
		video(activity).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		await(() -> SURF_FILE.equals(video(activity).getVideoURIString()));
		await(() -> league.server.getRequests().contains(TRACK + "fullscreen"));
		// The main video and the fullscreen event still follow, but no impression or start is
		// reported.
		assertFalse(league.server.getRequests().contains(TRACK + "impression"));
		assertFalse(league.server.getRequests().contains(TRACK + "start"));
	}

	@Test
	@Config(qualifiers = "land")
	public void aBrokenVideoShowsTheErrorDialog() throws Exception {
		MediaPlayerFragmentActivity activity = open(NOPE, false);
		await(() -> video(activity).getVideoURIString() != null);
		// With IsStreaming and no hd or hls, an own-host URL gets "?rtsp=1".
		assertEquals(NOPE + "?rtsp=1", video(activity).getVideoURIString());

		video(activity).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.sapokit_mediaplayer_video_error),
				((TextView) dialog.findViewById(R.id.dialog_video_error_text)).getText().toString());
		// After an error the thumbnail is shown again, behind the dialog.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.videoThumbnailImage).getVisibility());
		// The dialog's button closes it.
		dialog.findViewById(R.id.dialog_video_error_button).performClick();
		assertFalse(dialog.isShowing());
	}
}
