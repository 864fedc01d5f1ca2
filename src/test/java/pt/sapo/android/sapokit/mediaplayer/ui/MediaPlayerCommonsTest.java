/*
 * Robolectric tests of MediaPlayerCommons that play against the league server rule and count the
 * http requests it records. Each play call builds a new activity and player and stores the
 * activity, so opened and the video helpers read the player from the latest play. The tests cover
 * URL rewriting for the player's own host, the view report, how often redirects and ads are
 * fetched, and dropping ad answers whose id does not match.
 */
package pt.sapo.android.sapokit.mediaplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pt.sapo.android.sapokit.mediaplayer.ui.PlayerTests.AD;
import static pt.sapo.android.sapokit.mediaplayer.ui.PlayerTests.NOPE;
import static pt.sapo.android.sapokit.mediaplayer.ui.PlayerTests.SURF;
import static pt.sapo.android.sapokit.mediaplayer.ui.PlayerTests.SURF_FILE;
import static pt.sapo.android.sapokit.mediaplayer.ui.PlayerTests.await;
import static pt.sapo.android.sapokit.mediaplayer.ui.PlayerTests.video;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import leagueserver.LeagueServer;
import leagueserver.LeagueServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.sapo.android.sapokit.mediaplayer.network.response.VastAd;
import pt.sapo.android.sapokit.mediaplayer.ui.legacy.MediaPlayerFragmentActivity;
import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerCommonsTest {

	/**
	 * The rule starts a server before each test and stops it after, so requests only counts what
	 * the current test sent.
	 */
	@Rule
	public LeagueServerRule league = new LeagueServerRule();

	/**
	 * Replaced by each play call, so a test that plays twice checks only the second player.
	 */
	private Activity activity;

	/** A player with autoplay, embedded in a screen of its own (portrait), playing url. */
	private MediaPlayerCommons play(String url, boolean hd, boolean streaming, boolean hls, boolean report, boolean preroll) {
		activity = Robolectric.buildActivity(MediaPlayerFragmentActivity.class).setup().get();
		MediaPlayerCommons player = new MediaPlayerCommons((MediaPlayerFragmentActivity) activity);
		activity.setContentView(player.initializeViews(activity.getLayoutInflater(), null, 0));
		// The true after streaming is autoplay, so playVideo starts loading without a tap.
		player.initializeComponents(streaming, true, hls, report, MediaPlayerCommons.VideoPlayerHeight.ADJUST_TO_XML_SIZE, null);
		player.playVideo(url, "Final Peniche", "surf", null, null, hd, preroll, null);
		// Runs the main-thread work that playVideo posted before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return player;
	}

	/**
	 * await polls up to 500 times, 20 ms apart (about 10 s), before it fails.
	 */
	private String opened() throws InterruptedException {
		await(() -> video(activity).getVideoURIString() != null);
		return video(activity).getVideoURIString();
	}

	/**
	 * Substring match: "/hop/" counts every numbered hop URL, and "stale" counts any request for
	 * stale.mp4.
	 */
	private long requests(String part) {
		return league.server.getRequests().stream().filter(r -> r.contains(part)).count();
	}

	@Test
	public void rewritesOwnHostUrlsForHdAndHlsOrRtsp() throws Exception {
		// NOPE ends in "/1", so hd is the same URL ending in "/39"; NOPE has no redirect, so the
		// rewritten URL is what is opened.
		String hd = NOPE.replaceAll("/1$", "/39");
		play(NOPE, true, true, true, false, false);
		assertEquals(hd + "?hls=1", opened());
		play(NOPE, false, true, false, false, false);
		assertEquals(NOPE + "?rtsp=1", opened());
		play(NOPE, true, false, false, false, false);
		assertEquals(hd, opened());
	}

	@Test
	public void reportsTheViewWhenTheMainVideoIsPrepared() throws Exception {
		MediaPlayerCommons player = play(SURF, true, false, false, true, false);
		assertEquals(SURF_FILE, opened());
		// The prepared callback is fired by hand, and the report should follow it.
		video(activity).getOnPreparedListener().onPrepared(null);
		// Exactly one report, with the title URL-encoded ("Final Peniche" becomes
		// "Final%20Peniche") and hd=1.
		await(() -> requests("/mediaplayer/report?id=surf&title=Final%20Peniche&hd=1") == 1);
		player.onPause(); // stops its progress updater
	}

	@Test
	public void eachRedirectResolutionAnswersOnce() throws Exception {
		// No Location header: the URL is kept and the ad is asked for once.
		play(NOPE, false, false, false, false, true);
		await(() -> AD.equals(video(activity).getVideoURIString()));
		// The pause and extra idle give a second ad request time to arrive, so the count of 1
		// means no repeat.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, requests("/mediaplayer/vast"));

		// A chain that never answers 200 is given up after two rounds.
		AtomicInteger hop = new AtomicInteger();
		// Each hop answers 302 to the next number, so the chain never ends.
		league.server.route("/hop/", exchange -> {
			exchange.getResponseHeaders().set("Location", "http://rd.videos.sapo.pt/hop/" + hop.incrementAndGet());
			LeagueServer.send(exchange, 302, "text/plain", "");
		});
		play("http://rd.videos.sapo.pt/hop/0", false, false, false, false, true);
		await(() -> AD.equals(video(activity).getVideoURIString()));
		assertEquals(4, requests("/hop/"));
		// Two, because the first play's ad request is still counted on this test's server.
		assertEquals(2, requests("/mediaplayer/vast"));
	}

	@Test
	public void dropsAdAnswersOfAnotherResultSet() throws Exception {
		// A foreign video waits on its thumbnail, ready for ad answers.
		MediaPlayerCommons player = play("http://surf.example/videos/1.mp4", false, false, false, false, true);
		String vast = "<VAST><Ad><InLine><Creatives><Creative><Linear><MediaFiles><MediaFile>%s</MediaFile>"
				+ "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
		// Ids 1 and 0 separate the stale answer from the current one; only id 0 should be used.
		NetworkObject stale = new NetworkObject(1);
		stale.result = true;
		stale.successResultObject = new VastAd(String.format(vast, "http://ads.player.example/mediaplayer/media/stale.mp4"));
		player.wsCallback.onNetworkResults(stale);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// After the stale answer, no URI is set and stale.mp4 is never fetched.
		assertNull(video(activity).getVideoURIString());
		assertEquals(0, requests("stale"));

		NetworkObject current = new NetworkObject(0);
		current.result = true;
		current.successResultObject = new VastAd(String.format(vast, AD));
		player.wsCallback.onNetworkResults(current);
		assertEquals(AD, opened());
		assertFalse(requests("stale") > 0);
	}
}
