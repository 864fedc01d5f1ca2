package pt.sapo.android.sapokit.mediaplayer.ui.legacy;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import pt.sapo.android.sapokit.mediaplayer.ui.MediaPlayerCommons;
import pt.sapo.android.sapokit.mediaplayer.ui.MediaPlayerControllerInterface;
import pt.sapo.mobile.android.sapokit.mediaplayer.R;

/**
 * Plays one video full screen. The intent carries the video URL (MediaPlayerVideoUrl), whether a pre-roll may
 * precede it (EnablePreRolls) and whether it is a stream (IsStreaming). In landscape the video starts at once;
 * in portrait the thumbnail and play button come first.
 */
public class MediaPlayerFragmentActivity extends FragmentActivity implements MediaPlayerControllerInterface {

	public static final String EXTRA_VIDEO_URL = "MediaPlayerVideoUrl";
	public static final String EXTRA_ENABLE_PREROLLS = "EnablePreRolls";
	public static final String EXTRA_IS_STREAMING = "IsStreaming";

	private MediaPlayerCommons mediaPlayerCommons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mediaPlayerCommons = new MediaPlayerCommons(this);
		// The inflating variant wires the thumbnail's click, so a tap plays when autoplay is off.
		setContentView(mediaPlayerCommons.initializeViews(getLayoutInflater(), null, 0));

		Intent intent = getIntent();
		// The portrait height must be set (a null mode fails in portrait); the XML size is the plain one.
		mediaPlayerCommons.initializeComponents(intent.getBooleanExtra(EXTRA_IS_STREAMING, false),
				mediaPlayerCommons.isOrientationLandscape(), false, false,
				MediaPlayerCommons.VideoPlayerHeight.ADJUST_TO_XML_SIZE, null);
		mediaPlayerCommons.playVideo(intent.getStringExtra(EXTRA_VIDEO_URL), null, null, null, null, false,
				intent.getBooleanExtra(EXTRA_ENABLE_PREROLLS, false), null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mediaPlayerCommons.onResume();
	}

	@Override
	protected void onPause() {
		mediaPlayerCommons.onPause();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mediaPlayerCommons.onConfigurationChanged(newConfig);
	}

	/**
	 * MediaPlayerCommons sets the result and finishes.
	 */
	@Override
	public void onBackPressed() {
		mediaPlayerCommons.onBackPressed();
	}

	@Override
	public boolean changeBehaviorOnSapoVideos() {
		return true;
	}

	@Override
	public void noVideoUrlDefined() {
		Toast.makeText(this, R.string.sapokit_mediaplayer_video_error, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * There is only one video.
	 */
	@Override
	public void playNextVideo() {
		finish();
	}

	@Override
	public void showActionBar() {
		getActionBar().show();
	}

	@Override
	public void hideActionBar() {
		getActionBar().hide();
	}

	@Override
	public void setLandscapeMeasures() {
	}

	@Override
	public void setPortraitMeasures() {
	}
}
