/*
 * Runs one video player screen, shared by a Fragment and an Activity. It binds views from a layout
 * and waits until the layout pass and initializeComponents have both happened before it shows a
 * thumbnail or starts playback. For a SAPO-hosted URL it resolves redirects with HEAD requests on
 * a background thread and posts the result back through a Handler. It can then fetch a VAST ad and
 * play it as a pre-roll with a countdown and skip button before the main video. Orientation
 * decides fullscreen, container height and whether a media controller is attached. onPause and
 * onResume save and restore the position, stop the progress task and timer, and clear the callback
 * so late ad results are dropped.
 */
package pt.sapo.android.sapokit.mediaplayer.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;

import pt.sapo.android.sapokit.mediaplayer.VastMetrics;
import pt.sapo.android.sapokit.mediaplayer.network.request.ReportVideo;
import pt.sapo.android.sapokit.mediaplayer.network.request.Vast;
import pt.sapo.android.sapokit.mediaplayer.network.response.VastAd;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.common.VersionCodes;
import pt.sapo.mobile.android.sapokit.http.HttpClientConfigurationV2;
import pt.sapo.mobile.android.sapokit.http.MyHttpClient;
import pt.sapo.mobile.android.sapokit.mediaplayer.R;
import pt.sapo.mobile.android.sapokit.network.NetworkOperations;
import pt.sapo.mobile.android.sapokit.network.OnNetworkResultsListener;
import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;
import pt.sapo.mobile.android.sapokit.ui.widget.ImageSizeLimitsConfiguration;

/**
 * Util class containing common code shared by the media player Fragment and Activity.
 * 
 */
public class MediaPlayerCommons {

	/** Placeholder video URL that lets the player present a video screen without a real video. */
	public static final String MEDIAPLAYER_DUMMY_VIDEO_URL = "action:dummy_video_url";
	/** This constant represents the request code that is sent to identify the results of a video play. */
	public static final int REQUEST_CODE_PLAY_VIDEO = "MediaPlayerFragment".hashCode();

	private static final String TAG = "MediaPlayerCommons";

	// Parent objects.
	private FragmentActivity activity;
	
	// Immediate children.
	private LinearLayout mediaPlayerRootLayout;
	private FrameLayout videoContainer;
	private TextView videoCounter;
	private PrerollVideoView videoView;
	private ViewGroup videoInterminateProgress;
	private TextView videoSkipTextView;
	private AsyncImageView videoThumbnail;
	private ImageView videoState;
	private View videoPlayButton;
	private ProgressBar progressBar;

	/**
	 * Sent with each VAST request and compared when results arrive; a result carrying any other
	 * code is ignored. In the code shown it keeps its initial value.
	 */
	private Integer resultSetCode = 0;

	/**
	 * Set by playVideo once a URL is stored; playVideoInternal does nothing until it is true.
	 */
	private boolean playVideoRequest;
	private VastAd vastAd;
	private PrerollMediaController prerollMediaController;
	private boolean autoplay;
	private String videoUrl;
	private String videoTitle;
	private boolean isStreaming;
	private AsyncTask<Void, Integer, Void> progressBarUpdater;
	private String videoId;
	private String cpid;
	private boolean stopTimer;
	/**
	 * Copied from timerIsRunning in onPause so onResume knows whether to recreate the pre-roll
	 * countdown.
	 */
	private boolean timerInProgress;
	/**
	 * True between createTimer and stopTimer.
	 */
	private boolean timerIsRunning;
	private VastMetrics vastMetrics;
	/**
	 * Playback position in milliseconds captured by onPause and compared against the live position
	 * in onResume.
	 */
	private int savedPosition;
	private boolean enablePreroll;
	private ActionBarInterface actionBarInterface;
	/**
	 * Tri-state: null means the orientation layout has never been applied, or was reset, so the
	 * next setOrientationBehaviour applies the full landscape or portrait setup whichever
	 * orientation is current.
	 */
	private Boolean lastOrientationLandscape;
	/**
	 * Zero until the posted layout runnable fills it; the zero check keeps that runnable's work to
	 * a single run.
	 */
	private int smallerSizeInPixels;
	/**
	 * Set by initializeComponents; initializeComponentsInternal waits for it before applying
	 * orientation or playing.
	 */
	private boolean initializationDone;
	/**
	 * Set once initializeComponentsInternal has run with configuration present; playVideo plays
	 * immediately only when this is true.
	 */
	private boolean postDone;
	private boolean reportVideo;
	private boolean playInHD;
	/**
	 * Set when the main video plays to the end; onBackPressed turns it into RESULT_OK instead of
	 * RESULT_CANCELED.
	 */
	private boolean mainVideoCompleted;
	/**
	 * Set when the layout is ready before initializeComponents is called, so that call finishes
	 * the deferred work with the stored width.
	 */
	private boolean initializationRequest;
	/**
	 * The width in pixels passed from the layout runnable, used as the landscape container height
	 * and as the base for the portrait aspect-ratio heights.
	 */
	private int maximumScreenWidth;
	// Video Thumbnail.
	private String videoThumbnailUrl;
	private String videoThumbnailId;
	// Player configuration.
	private boolean enableHlsIfPossible;
	private VideoPlayerHeight videoPlayerHeight;

	public MediaPlayerCommons(FragmentActivity activity) {
		this.activity = activity;
	}

	public void onResume() {
		// Restores the listener cleared in onPause so VAST results are accepted again.
		if (callback == null) {
			callback = wsCallback;
		}

		// Must run before the timer is recreated, because restoreState can restart the video that
		// the timer reads.
		restoreState();
		
		if (timerInProgress) {
			createTimer();
		}
	}

	public void onPause() {
		saveState();

		if (prerollMediaController != null) {
			prerollMediaController.hide();
		}

		if (progressBarUpdater != null) {
			if (!progressBarUpdater.isCancelled()) {
				progressBarUpdater.cancel(true);
			}
		}

		// Read before stopTimer, which sets timerIsRunning to false; swapping these two lines
		// would make onResume never recreate the timer.
		timerInProgress = timerIsRunning;
		stopTimer();

		// With no callback, onVastAdAvailable returns early, so a VAST response that arrives while
		// paused starts no video.
		callback = null;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		setOrientationBehaviour();
	}

	public View initializeViews(LayoutInflater inflater, ViewGroup container, int customLayout) {
		return initializeViews(true, inflater, container, customLayout);
	}

	/**
	 * Initializes the components of the UI.
	 */
	@SuppressLint("NewApi")
	public void initializeViews() {
		initializeViews(false, null, null, 0);
	}

	/**
	 * Initializes the components of the UI. If fragmentActivity is true, a Layout Inflater will be used to
	 * inflate, with inflater and container as method parameters, the Layout for a fragment. Otherwise,
	 * setContentView() will be called and the layout for a standard Activity will be used.
	 * 
	 * @param fragmentActivity
	 *            Whether or not we are working with a Fragment, or with a standardly-sized Activity.
	 * @param inflater
	 *            The Layout Inflater used to inflate the layout.
	 * @param container
	 *            The Layout used to inflate the inflater.
	 * @param customLayout
	 *            Resource identifier of the layout that will be inserted in the space below the action bar of
	 *            SAPO Mobile Player.
	 * 
	 * @return The inflated view, or null when not working with a Fragment.
	 */
	@SuppressLint("NewApi")
	private View initializeViews(boolean fragmentActivity, LayoutInflater inflater, ViewGroup container, int customLayout) {
		// Stays null on the Activity path, where setContentView attaches the layout and the views
		// are looked up on the activity.
		View view = null;
		if (fragmentActivity) {
			if (VersionCodes.SUPPORTS_FROYO) {
    			view = inflater.inflate(R.layout.fragment_media_player_froyo, container, false);
    		} else {
    			view = inflater.inflate(R.layout.fragment_media_player, container, false);        			
    		}
			
       		// The optional custom layout is inflated with the root's layout parameters but not
       		// attached, then placed in the container below the player.
       		LinearLayout mediaPlayerCustomLayoutContainer = (LinearLayout) view.findViewById(R.id.media_player_custom_layout_container);
       		if (customLayout != 0) {
       			View childLayout = inflater.inflate(customLayout, (ViewGroup)view, false);  
       			mediaPlayerCustomLayoutContainer.addView(childLayout);
       		}
       		
			mediaPlayerRootLayout = (LinearLayout) view.findViewById(R.id.media_player_root);
    		videoContainer = (FrameLayout) view.findViewById(R.id.videoOuterContainer);
    		videoCounter = (TextView) view.findViewById(R.id.videoCounter);
    		videoView = (PrerollVideoView) view.findViewById(R.id.videoView);
    		videoInterminateProgress = (ViewGroup) view.findViewById(R.id.videoIndeterminateProgress);
    		videoSkipTextView = (TextView) view.findViewById(R.id.videoSkip);
    		videoThumbnail = (AsyncImageView) view.findViewById(R.id.videoThumbnailImage);
    		videoState = (ImageView) view.findViewById(R.id.videoState);
    		videoPlayButton = view.findViewById(R.id.videoPlayButton);
    		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    		
    		// Only the Fragment path installs this listener; a real URL starts playback, while a
    		// null or dummy URL is reported to the activity if it implements the controller
    		// interface.
    		videoThumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MediaPlayerCommons.this.videoUrl != null && !MediaPlayerCommons.this.videoUrl.equals(MEDIAPLAYER_DUMMY_VIDEO_URL)) {
						MediaPlayerCommons.this.startVideoPlayback();
					} else if (MediaPlayerCommons.this.activity != null && MediaPlayerCommons.this.activity instanceof MediaPlayerControllerInterface) {
						((MediaPlayerControllerInterface) MediaPlayerCommons.this.activity).noVideoUrlDefined();
					}
				}
			});
    		
		} else {
			if (VersionCodes.SUPPORTS_FROYO) {
				activity.setContentView(R.layout.fragment_media_player_froyo);
    		} else {
    			activity.setContentView(R.layout.fragment_media_player);        			
    		}
			mediaPlayerRootLayout = (LinearLayout) activity.findViewById(R.id.media_player_root);
    		videoContainer = (FrameLayout) activity.findViewById(R.id.videoOuterContainer);
    		videoCounter = (TextView) activity.findViewById(R.id.videoCounter);
    		videoView = (PrerollVideoView) activity.findViewById(R.id.videoView);
    		videoInterminateProgress = (ViewGroup) activity.findViewById(R.id.videoIndeterminateProgress);
    		videoSkipTextView = (TextView) activity.findViewById(R.id.videoSkip);
    		videoThumbnail = (AsyncImageView) activity.findViewById(R.id.videoThumbnailImage);
    		videoState = (ImageView) activity.findViewById(R.id.videoState);
    		videoPlayButton = activity.findViewById(R.id.videoPlayButton);
    		progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
    		
    		// On the Activity path the thumbnail and progress bar start hidden;
    		// setOrientationBehaviour shows them again when needed.
    		videoThumbnail.setVisibility(View.GONE);
    		progressBar.setVisibility(View.GONE);
    		
		} 
		
		// Deferred until the root layout runs its posted work. The smaller screen size is then
		// known, and initializeComponentsInternal can run either now or later, once
		// initializeComponents supplies the configuration.
		mediaPlayerRootLayout.post(new Runnable() {
			@Override
			public void run() {
				if (smallerSizeInPixels == 0) {
					smallerSizeInPixels = ImageSizeLimitsConfiguration.getInstance(activity).getSmallerSize();
					initializeComponentsInternal(smallerSizeInPixels);
				}
			}
		});

		videoSkipTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				preRollTransitionToMainVideo();
			} 
		});
		
		// Returning false consumes nothing, so touches keep flowing to the views' normal handling.
		videoState.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressWarnings("unused")
			public boolean onTouch(View view, MotionEvent event) {
				return false;
			}
		});
		
		videoPlayButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressWarnings("unused")
			public boolean onTouch(View view, MotionEvent event) {
				return false;
			}
		});

		// Progress Bar configuration
		progressBar.setProgress(0);
		progressBar.setMax(100);

		// Keeps the screen on only while the video is actually playing and toggles the
		// paused-state icon to match.
		videoView.setStateInformationInterface(new PrerollVideoView.StateInformationInterface() {
			@Override
			public void onResumeVideo() {
				enableKeepScreenOn();
				MediaPlayerCommons.this.videoState.setVisibility(View.GONE);
			}

			@Override
			public void onPauseVideo() {
				disableKeepScreenOn();
				// preRollTransitionToMainVideo sets INVISIBLE on purpose, so a pause reported
				// during that switch hides the icon instead of showing the play overlay.
				if (MediaPlayerCommons.this.videoState.getVisibility() == View.INVISIBLE) {
					// The VideoState is not visible, this will cause the play
					// button to be shown on non-visible. Let's set it to gone
					// in this case.
					MediaPlayerCommons.this.videoState.setVisibility(View.GONE);
				} else {
					MediaPlayerCommons.this.videoState.setVisibility(View.VISIBLE);
				}
			}
		});
		
		return view;
	}

	/**
	 * This method initializes the necessary components for the rendering of this activity.
	 * 
	 * @param isStreaming
	 *            Whether the video is streamed; it selects the streaming protocol and how the progress is tracked.
	 * @param autoplay
	 *            If this is true, the initial state of the widget is to play automatically
	 * @param enableHlsIfPossible
	 *            If the device's version is equal to or above Honeycomb, it sets the HLS protocol for the streaming of
	 *            videos.
	 * @param enableVideoReport
	 *            Whether or not to report the video when it starts playing.
	 */
	public void initializeComponents(boolean isStreaming, boolean autoplay, boolean enableHlsIfPossible,
			boolean enableVideoReport, VideoPlayerHeight videoPlayerHeight, ActionBarInterface actionBarInterface) {
		this.isStreaming = isStreaming;
		this.autoplay = autoplay;
		this.enableHlsIfPossible = enableHlsIfPossible;
		this.reportVideo = enableVideoReport;
		this.videoPlayerHeight = videoPlayerHeight;
		this.actionBarInterface = actionBarInterface;

		// The three entry points (the layout runnable, this method and playVideo) may come in any
		// order; these flags make the last of them perform the work.
		initializationDone = true;
		if (initializationRequest) {
			initializeComponentsInternal(maximumScreenWidth);
		}
	}

	public void initializeComponentsInternal(int maximumScreenWidth) {
		// Stored before the readiness check so a deferred call from initializeComponents reuses
		// the width measured earlier.
		this.maximumScreenWidth = maximumScreenWidth;
		if (initializationDone) {
			// Sets the fullscreen flag up front; setOrientationBehaviour sets it again only when
			// the orientation it last applied has changed.
			if (isOrientationLandscape()) {
				activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			setOrientationBehaviour();

			// The layout is ready; play any pending video request.
			postDone = true;
			playVideoInternal();
		} else {
			initializationRequest = true;
		}
	}

	/**
	 * Stores the data of the video to play and, once the layout is ready, starts handling it.
	 */
	public void playVideo(String videoUrl, String videoTitle, String videoId, String videoThumbnailUrl, String videoThumbnailId,
			boolean playInHD, boolean enablePreroll, String cpid) {
		Log.d(TAG, "playVideo() - Video URL=" + videoUrl + ", Video Title=" + videoTitle + ", videoId=" + videoId
				+ ", Thumbnail URL=" + videoThumbnailUrl + ", Thumbnail ID=" + videoThumbnailId + ", playInHD=" + playInHD
				+ ", EnablePreroll=" + enablePreroll + ", CPID=" + cpid);
		// An empty URL is only logged, so the state of any previous video stays untouched.
		if (TextUtils.isEmpty(videoUrl)) {
			Log.e(TAG, "playVideo() - Video URL is empty");
		} else {
			// Checks if autoplay is enabled together with non-SAPO videos (e.g.: YouTube videos) in Portrait mode.
			// Since these cases are not supported, autoplay will be automatically disabled. This should only occur
			// if the application disregards the MediaPlayerControllerInterface#changeBehaviorOnSapoVideos() method.
			if (autoplay && !isSapoVideos(videoUrl) && !isOrientationLandscape()) {
				Log.d(TAG, "playVideo() - Disabling autoplay for a non-SAPO video in portrait.");
				autoplay = false;
			}

			// Only SAPO URLs are rewritten; the dummy URL and external URLs are stored unchanged.
			if (!videoUrl.equals(MEDIAPLAYER_DUMMY_VIDEO_URL) && isSapoVideos(videoUrl)) {
				if (playInHD) {
					Log.d(TAG, "playVideo() - Requesting video in HD.");
					// Changes the preset used to display the video.
					videoUrl = videoUrl.replaceAll("/1$", "/39");
				} else {
					Log.d(TAG, "playVideo() - Requesting video in SD.");
				}
				// HLS takes precedence over RTSP. RTSP is appended only when HLS is not used and
				// streaming was requested; otherwise the URL keeps no query.
				if (enableHlsIfPossible && VersionCodes.SUPPORTS_HONEYCOMB) {
					Log.d(TAG, "playVideo() - Device supports Honeycomb. Using HLS to stream video.");
					videoUrl += "?hls=1";
				} else if (isStreaming) {
					Log.d(TAG, "playVideo() - Device does not support Honeycomb. Using RTSP to stream video.");
					videoUrl += "?rtsp=1";
				} else {
					Log.d(TAG,
							"playVideo() - Android versions prior to Honeycomb don't support HLS. Switching to standard streaming.");
				}
				Log.d(TAG, "playVideo() - Transformed Video URL=" + videoUrl);
			}

			this.videoUrl = videoUrl;
			this.videoTitle = videoTitle;
			this.videoId = videoId;
			this.playInHD = playInHD;
			this.enablePreroll = enablePreroll;
			this.videoThumbnailUrl = videoThumbnailUrl;
			this.videoThumbnailId = videoThumbnailId;
			this.cpid = cpid;

			playVideoRequest = true;
			// Before the layout is ready the request is only stored; initializeComponentsInternal
			// plays it later.
			if (postDone) {
				playVideoInternal();
			}
		}
	}
	
	public void playVideoInternal() {
		if (playVideoRequest) {
			if (callback == null) {
				callback = wsCallback;
			}
			Log.d(TAG, "playVideoInternal() - autoplay=" + autoplay + ", videoState.getVisibility()=" + videoState.getVisibility());
			// Autoplay needs a real URL, autoplay enabled and the paused-state icon not showing;
			// in every other case the thumbnail with its play button is shown.
			if (!videoUrl.equals(MEDIAPLAYER_DUMMY_VIDEO_URL) && autoplay && videoState.getVisibility() != View.VISIBLE) {
				resetVideoPlayerInternal();
				videoInterminateProgress.setVisibility(View.VISIBLE);
				startVideoPlayback();
			} else {
				// Without a thumbnail URL only the drawable level is changed, leaving whatever
				// image the view already has.
				if (TextUtils.isEmpty(videoThumbnailUrl)) {
					videoThumbnail.setImageLevel(10000);
				} else {
					videoThumbnail.setScaleType(ImageView.ScaleType.CENTER);
					if (TextUtils.isEmpty(videoThumbnailId)) {
						videoThumbnail.setImageURI(Uri.parse(videoThumbnailUrl));
					} else {
						videoThumbnail.setImageURI(Uri.parse(videoThumbnailUrl), videoThumbnailId);
					}
				}
				resetVideoPlayerInternal();
				// Cleared after the reset so the setOrientationBehaviour call below applies the
				// thumbnail layout and not the playing layout.
				autoplay = false;
				setOrientationBehaviour();
			}
		}
	}

	private void showActionBar(boolean show) {
		if (activity != null) {
			if (show) {
				((MediaPlayerControllerInterface)activity).showActionBar();
			} else {
				((MediaPlayerControllerInterface)activity).hideActionBar();
			}
		}
	}

	@SuppressLint("NewApi")
	private void setOrientationBehaviour() {
		if (isOrientationLandscape()) {
			Log.d(TAG, "setOrientationBehaviour() - We are in Landscape");
			// The window, container and action-bar setup runs only on an actual change of
			// orientation or after a reset to null; the autoplay-dependent visibility below runs
			// on every call.
			if (lastOrientationLandscape == null || !lastOrientationLandscape) {
				lastOrientationLandscape = true;

				activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				videoView.setShowStateInformation(false);
				progressBar.setVisibility(View.GONE);
				videoState.setVisibility(View.GONE);
				// In landscape the container height becomes maximumScreenWidth and the action bar
				// turns transparent with no top margin, so the video fills the screen.
				setVideoHeight(true);

				if (actionBarInterface != null) {
					actionBarInterface.setActionBarTransparency(true);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
					params.topMargin = 0;
					videoContainer.setLayoutParams(params);
				}
			}

			if (autoplay) {
				// Initial state: The user presses "play" and the video starts playing.
				videoThumbnail.setVisibility(View.GONE);
				videoPlayButton.setVisibility(View.GONE);
				videoView.setVisibility(View.VISIBLE);

				// The controller is created lazily and reused while landscape playback continues;
				// its listener shows and hides the action bar together with the controls.
				if (prerollMediaController == null) {
					prerollMediaController = new PrerollMediaController(activity, sicMediaControllerVisibilityListener);
				}
				prerollMediaController.setIgnoreVisibilityListener(false);
				prerollMediaController.show();

				if (videoView != null && videoView.isPreroll() && vastMetrics != null) {
					// Marks the pre-roll metrics as fullscreen only when a pre-roll is already
					// loaded; openVideo sets the same flag when the pre-roll starts in landscape.
					vastMetrics.fullscreen = true;
				}
			} else {
				// Initial state: The user sees a thumbnail with a play button.
				videoInterminateProgress.setVisibility(View.GONE);
				videoThumbnail.setVisibility(View.VISIBLE);
				videoPlayButton.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.GONE);
				if (prerollMediaController != null) {
					// Told to ignore its listener before it is dropped, so a late hide does not
					// toggle the action bar.
					prerollMediaController.setIgnoreVisibilityListener(true);
					prerollMediaController = null;
				}
			}
		} else {
			Log.d(TAG, "setOrientationBehaviour() - We are in Portrait");
			if (lastOrientationLandscape == null || lastOrientationLandscape) {
				lastOrientationLandscape = false;

				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				if (prerollMediaController != null) {
					prerollMediaController.setIgnoreVisibilityListener(true);
					prerollMediaController = null;
				}

				setVideoHeight(false);
				if (actionBarInterface != null) {
					actionBarInterface.setActionBarTransparency(false);
					// In portrait the container is pushed down by the action bar height, because
					// the bar is opaque and would otherwise cover the video.
					int barHeight = actionBarInterface.getActionBarHeight();
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
					params.topMargin = barHeight;
					videoContainer.setLayoutParams(params);
				}
				showActionBar(true);
			}

			if (autoplay) {
				progressBar.setVisibility(View.VISIBLE);
				videoView.setShowStateInformation(true);
				// Pause requests on the video view are processed in portrait only, where the state
				// information overlay is enabled.
				videoView.processPauseRequests();
				videoThumbnail.setVisibility(View.GONE);
				videoPlayButton.setVisibility(View.GONE);
				videoView.setVisibility(View.VISIBLE);
			} else {
				videoInterminateProgress.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				videoView.setShowStateInformation(false);
				videoThumbnail.setVisibility(View.VISIBLE);
				videoPlayButton.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.GONE);
			}
		}
		// In portrait the controller is normally null here, which detaches any controller left
		// from landscape.
		videoView.setMediaController(prerollMediaController);
	}

	private void setVideoHeight(boolean landscape) {
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) videoContainer.getLayoutParams();
        if (landscape) {
        	mlp.height = maximumScreenWidth;
        	if (activity != null) {
        		((MediaPlayerControllerInterface)activity).setLandscapeMeasures();
        	}
        } else {
        	// Example for a width of 1080: 16:9 gives 1080 × 0.5625 = 607.5, truncated to 607; 4:3
        	// gives 810; SQUARE gives 1080. ADJUST_TO_XML_SIZE reads a dimension resource.
        	switch (videoPlayerHeight) {
			case ADJUST_TO_XML_SIZE:
				mlp.height = activity.getResources().getDimensionPixelSize(R.dimen.video_height_portrait);
				break;
			case ASPECT_RATIO_16_9:
				mlp.height = Float.valueOf(maximumScreenWidth * 0.5625f).intValue();
				break;
			case ASPECT_RATIO_4_3:
				mlp.height = Float.valueOf(maximumScreenWidth * 0.75f).intValue();
				break;
			case WRAP_TO_CONTENT:
				mlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				break;
			case SQUARE:
				mlp.height = maximumScreenWidth;
				break;
			}
        	if (activity != null) {
        		((MediaPlayerControllerInterface)activity).setPortraitMeasures();
        	}
        }
        videoContainer.setLayoutParams(mlp);
	}

	private void startVideoPlayback() {
		// Does nothing while a video is playing, so repeated taps on the thumbnail do not start a
		// second resolution.
		if (!videoView.isPlaying()) {
			if (isSapoVideos(videoUrl)) {
				Log.d(TAG, "startVideoPlayback() - Starting video playback of a SAPO video.");
				videoInterminateProgress.setVisibility(View.VISIBLE);
				// Set before setOrientationBehaviour so the video view, and not the thumbnail, is
				// shown while the URL is resolved.
				autoplay = true;
				setOrientationBehaviour();
				prepareMainVideo();
			} else if (videoUrl.startsWith("http://") || videoUrl.startsWith("https://")) {
				Log.d(TAG, "startVideoPlayback() - Starting video playback of a non-SAPO video.");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(videoUrl));
				// Any other http or https URL is handed to an external viewer, and this screen
				// closes.
				activity.startActivity(intent);
				activity.finish();
			} else {
				Log.e(TAG, "startVideoPlayback() - Video URL is not valid: " + videoUrl);
			}
		}
	}

	/**
	 * Helper method that checks if the MediaPlayerControllerInterface#changeBehaviorOnSapoVideos() interface was
	 * correctly
	 * implemented. If the activity is null or does not implement the interface, the URL is checked against the
	 * SAPO Videos host.
	 * 
	 * @param url
	 *            The URL defining a video.
	 * @return If the video corresponds to a SAPO video or not.
	 */
	private boolean isSapoVideos(String url) {
		boolean changeBehaviorOnSapoVideos = true;

		if ((activity != null && activity instanceof MediaPlayerControllerInterface)) {
			changeBehaviorOnSapoVideos = ((MediaPlayerControllerInterface) activity).changeBehaviorOnSapoVideos();
		}

		// When the activity implements the interface and returns false, every URL counts as a SAPO
		// video and the host check is skipped.
		return changeBehaviorOnSapoVideos ? url.contains("videos.sapo.pt") : true;
	}

	private void preRollTransitionToMainVideo() {
		Log.d(TAG, "preRollTransitionToMainVideo() - Start.");
		// INVISIBLE marks this switch; the pause callback then hides the icon instead of showing
		// it.
		videoState.setVisibility(View.INVISIBLE);
		// Sends the pre-roll's VAST metrics and stops it before the main video opens. The main URL
		// was already resolved before the ad was requested, so it is opened directly.
		videoCancelled();
		videoView.resetVideoView();
		openVideo(VideoType.VIDEO_MAIN);
	}

    private void prepareMainVideo() {
        Log.d(TAG, "prepareMainVideo() - Start.");
        // The result comes back through handler as receivedFinalUrl with isMainVideo true, which
        // then requests an ad or opens the main video.
        performOnBackgroundThread(new ResolveVideoUrlRunnable(activity, handler, true));
    }

    private void preparePrerollVideo() {
		Log.d(TAG, "preparePrerollVideo() - Start.");
        // Resolves the ad's media file; the result then opens the pre-roll.
        performOnBackgroundThread(new ResolveVideoUrlRunnable(activity, handler, false));
	}

    /**
     * Called by ResolveVideoUrlRunnable via the Handler. This is executed on the main UI thread.
     */
    private class PostToMainThreadRunnable implements Runnable {
        private String finalUrl;
        private boolean isMainVideo;

        public PostToMainThreadRunnable(String finalUrl, boolean isMainVideo) {
            this.finalUrl = finalUrl;
            this.isMainVideo = isMainVideo;
        }

        @Override
        public void run() {
            Log.d(TAG, "PostToMainThreadRunnable.run() - Sending final URL: " + finalUrl);
            receivedFinalUrl(finalUrl, isMainVideo);
        }
    }

	/**
	 * This runnable resolves the redirects of the input video URL. Runs on a background thread. The final result is
	 * sent to the main thread via a Handler.
	 */
    private class ResolveVideoUrlRunnable implements Runnable {

        private Context context;
        private Handler handler;
        private boolean isMainVideo;

        public ResolveVideoUrlRunnable(Context context, Handler handler, boolean isMainVideo) {
            this.context = context;
            this.handler = handler;
            this.isMainVideo = isMainVideo;
        }

        private void postBackResults(String resolvedVideoUrl) {
            handler.post(new PostToMainThreadRunnable(resolvedVideoUrl, isMainVideo));
        }

        @Override
        public void run() {
            // A client with a 6000 timeout value. Each run makes at most four HEAD requests: two
            // loop passes, each with one request for the current URL and one for its Location.
            HttpClient httpClient = MyHttpClient.getInstance(HttpClientConfigurationV2.getInstance(context, 6000)).getHttpClient(
				new String[] { "rtsp" }, false);

            HttpResponse httpResponse = null;
            
            try {
                int loopControl = 0;
                boolean stopLoop = false;
                String location = "";
                // The pre-roll path reads vastAd, which onVastAdAvailable set before calling
                // preparePrerollVideo.
                String url = isMainVideo ? videoUrl : vastAd.getMediaFile();
                Log.d(TAG, "ResolveVideoUrlRunnable.run() - Original Video URL=" + videoUrl);
                while (!stopLoop && loopControl < 2) {
                    HttpHead httpHead = new HttpHead(url);
                    httpResponse = httpClient.execute(httpHead);
                    // Reset each pass. If several Location headers are present the last one wins,
                    // and no header leaves it null.
                    location = null;
                    for (Header h : httpResponse.getHeaders("Location")) {
                        location = h.getValue();
                        Log.d(TAG, "ResolveVideoUrlRunnable.run() - Header=" + location);
                    }
    
                    Log.d(TAG, "ResolveVideoUrlRunnable.run() - Last header=" + location);
                    // With no redirect the loop ends with location still null, so null is posted
                    // and receivedFinalUrl keeps the URL it already has.
                    if (TextUtils.isEmpty(location)) {
                        stopLoop = true;
        			} else {
        				httpHead = new HttpHead(location);
                        httpResponse = httpClient.execute(httpHead);
                        StatusLine statusLine = httpResponse.getStatusLine();
                        int status = statusLine.getStatusCode();
                        // A 200 from the redirect target accepts that location; any other status
                        // makes it the URL for the next pass.
                        if (status == HttpStatus.SC_OK) {
                        	Log.d(TAG, "ResolveVideoUrlRunnable.run() - Status is 200");
                            stopLoop = true;
                        } else {
                        	Log.d(TAG, "ResolveVideoUrlRunnable.run() - Status is not 200. Status=" + status);
                            url = location;
                        }
        			}
                    
                    loopControl += 1;
                }
                // After two passes without a 200 or a missing Location, null is posted, so the
                // stored URL stays as it was.
                if (stopLoop) {
                	postBackResults(location);
                } else {
                	postBackResults(null);
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "doInBackground() - IllegalStateException- Video download error.", e);
                // Every failure still posts a result, so the main-thread flow continues with the
                // URL it already has.
                postBackResults(null);
            } catch (NullPointerException e) {
                Log.e(TAG, "doInBackground() - NullPointerException. Video download error.", e);
                postBackResults(null);
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: Exception. Video download error.", e);
                postBackResults(null);
            } finally {
                if (httpResponse != null && httpResponse.getEntity() != null) {
                    try {
                        httpResponse.getEntity().consumeContent();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

	/**
	 * This method opens the received URL. After it resolves the filename redirect, setVideoURI() will be called.
	 * 
	 * @param finalUrl
	 *            This is the URL where the video is published.
	 * @param isMainVideo
	 *            If the received URL corresponds to the URL of a main video (see {@link VideoType} for information on
	 *            pre-roll versus main video).
	 */
	private void receivedFinalUrl(String finalUrl, boolean isMainVideo) {
		// A null or empty URL keeps the main video's URL as is; for a pre-roll, the unresolved
		// media file is copied into the resolved slot so openVideo has something to play.
		if (!TextUtils.isEmpty(finalUrl)) {
			Log.d(TAG, "receivedFinalUrl() - New video URL is " + finalUrl);
			if (isMainVideo) {
				videoUrl = finalUrl;
			} else {
				vastAd.setMediaFileRedirectsResolved(finalUrl);
			}
		} else {
			if (isMainVideo) {
				Log.d(TAG, "receivedFinalUrl() - Received NULL as Video URL. Maintaining the old one=" + videoUrl);
			} else {
				Log.d(TAG, "receivedFinalUrl() - Received NULL as Video URL. Maintaining the old one=" + vastAd.getMediaFile());
				vastAd.setMediaFileRedirectsResolved(vastAd.getMediaFile());
			}
		}
		// A main video goes through requestVastAd when pre-roll is enabled, and the ad result
		// later decides between the pre-roll and the main video.
		if (!isMainVideo) {
			openVideo(VideoType.VIDEO_PREROLL);
		} else {
			if (enablePreroll) {
				requestVastAd();
			} else {
				openVideo(VideoType.VIDEO_MAIN);
			}
		}
	}

	/**
	 * Starts a new plain thread on every call and returns it already running.
	 */
	protected static Thread performOnBackgroundThread(final Runnable runnable) {
		Thread t = new Thread() {
			@Override
			public void run() {
				runnable.run();
			}
		};
		t.start();
		return t;
	}

	private void requestVastAd() {
		Log.d(TAG, "requestVastAd() - Requesting a VastAd with CPID=" + cpid);
		Vast vastRequestObject = new Vast(activity, cpid);
		vastRequestObject.setResultSet(this.resultSetCode);
		// Results go to the current callback; when the fragment is paused it is null and the
		// response is discarded.
		NetworkOperations.invokeWebServiceFromRequestObject(handler, activity, null, vastRequestObject, callback);
	}

	protected OnNetworkResultsListener wsCallback = new OnNetworkResultsListener() {
		@Override
		public void onNetworkResults(NetworkObject networkResponseObject) {
			onVastAdAvailable(networkResponseObject, networkResponseObject.getResultSet());
		}
	};
	protected OnNetworkResultsListener callback;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds this object; resolved URLs reach the UI only if that thread is the main thread.
	 */
	protected final Handler handler = new Handler();

	// This avoids cases where, after fast caller requests, results are delivered
	// out of order.
	private synchronized void onVastAdAvailable(NetworkObject networkResponseObject, Integer sentResultSetCode) {
		if (callback == null) {
			Log.d(TAG, "onVastAdAvailable() - No longer in Activity. Disregarding results");
			return;
		}

		if (!sentResultSetCode.equals(resultSetCode)) {
			Log.w(TAG, "onVastAdAvailable() - sentResultSetCode " + sentResultSetCode + " does not match actual resultSetCode " + resultSetCode + ". Ignoring results.");
			return;
		} else {
			Log.d(TAG, "onVastAdAvailable() - sentResultSetCode " + sentResultSetCode + " matches actual resultSetCode " + resultSetCode);
		}

		if (networkResponseObject.result && networkResponseObject.successResultObject != null) {
			vastAd = (VastAd)networkResponseObject.successResultObject;
			if (Log.isDebug()) {
				Log.d(TAG, "onVastAdAvailable() - Got a VastAd with the following data: \n" + vastAd.toString());
			}
		} else {
			Log.e(TAG, "onVastAdAvailable() - Failed to retrieve information. Reason=" + networkResponseObject.resultFailReason);
			vastAd = null;
		}
		// A failed request, a null result or an empty ad all fall through to the main video.
		if (vastAd == null || vastAd.isEmptyAd()) {
			openVideo(VideoType.VIDEO_MAIN);
		} else {
			preparePrerollVideo();
		}
	}

	private void openVideo(VideoType videoType) {
		// The spinner stays until ProgressBarUpdater publishes its first value after a duration
		// becomes available.
		videoInterminateProgress.setVisibility(View.VISIBLE);
		switch(videoType) {
			case VIDEO_PREROLL:
				// Each pre-roll gets a fresh VastMetrics instance, and the video view reports into
				// that same instance.
				Log.d(TAG, "openVideo() - Requested a pre-roll video with URL=" + vastAd.getMediaFileRedirectsResolved());
				if(vastMetrics != null){
					// this unregisters any previous VAST receivers.
					vastMetrics.unregisterReceiver(activity);
				}
				vastMetrics = new VastMetrics(activity);
				videoView.setVastMetrics(vastMetrics);
				videoView.setPreroll(true);
				videoView.setOnCompletionListener(preRollOnCompletionListener);
				videoView.setOnPreparedListener(preRollOnPreparedListener);
				videoView.setOnErrorListener(preRollVideoOnErrorListener);
				String uriString = vastAd.getMediaFileRedirectsResolved();
				// A null resolved URL leaves the previous URI on the view; start is still called
				// below.
				if (uriString != null) {
					videoView.setVideoURI(Uri.parse(uriString));
				}
				if (isOrientationLandscape()) {
					vastMetrics.fullscreen = true;
				}
	
				// Avoids that the pre-roll content is re-shown if the user switches orientation, minimizes application
				// and
				// reopens it.
				enablePreroll = false;
	
				break;
	
			// The main video gets its own prepared, completion and error listeners, which replace
			// the pre-roll's.
			case VIDEO_MAIN:
				Log.d(TAG, "openVideo() - Requested a video with URL=" + videoUrl);
				videoView.setPreroll(false);
				videoView.setOnCompletionListener(mainVideoOnCompletionListener);
				videoView.setOnPreparedListener(mainVideoOnPreparedListener);
				videoView.setOnErrorListener(mainVideoOnErrorListener);
				videoView.setVideoURI(Uri.parse(videoUrl));
				break;
		}
		
		// The screen stays on from here until a pause, an error or the main video's completion
		// clears the flag.
		enableKeepScreenOn();
		videoView.start();
	}

	/**
	 * Polls the video view off the UI thread and turns position and duration into a progress value
	 * from 0 to 100. The first publish is the value -10, which only hides the spinner.
	 */
	static class ProgressBarUpdater extends AsyncTask<Void, Integer, Void> {

		private PrerollVideoView videoView;
		private ProgressBar progressBar;
		private ViewGroup videoInterminateProgress;
		private boolean streamingMode;

		public ProgressBarUpdater(PrerollVideoView videoView, ProgressBar progressBar, ViewGroup videoIndeterminateProgress,
				boolean streamingMode) {
			super();
			this.videoView = videoView;
			this.progressBar = progressBar;
			this.videoInterminateProgress = videoIndeterminateProgress;
			this.streamingMode = streamingMode;
		}

		@Override
		protected Void doInBackground(Void... args) {
			int progress = 0;
			// The duration can be zero or negative until the player knows it; the else branch
			// below keeps polling every 200 ms plus the 300 ms sleep.
			int total = videoView.getDuration();
			boolean firstWait = true;
			while (true) {
				if (videoView != null) {
					int current = -1;
					try {
						current = videoView.getCurrentPosition();						

						if (total > 0) {
							// The first pass with a known duration publishes -10. In streaming
							// mode the task then ends, so streams never move the progress bar.
							if (firstWait) {
								publishProgress(-10);
								firstWait = false;
								if (streamingMode) {
									return null;
								}
							}
							// Example: position 30000 ms and duration 120000 ms give 30000 × 100 /
							// 120000 = 25.
							progress = current * 100 / total;
							publishProgress(progress);
						} else {
							// A stream has no duration, so total becomes 1 once the position
							// passes 0. The next pass then publishes -10 and returns.
							if (streamingMode) {
								total = 0;
								if (videoView.getCurrentPosition() > 0) {
									total = 1;
								}
							} else {
								total = videoView.getDuration();
							}
							// Reset so the spinner-hiding signal is sent again after a period
							// without a duration.
							firstWait = true;
							try {
								Thread.sleep(200);
							} catch (InterruptedException | IllegalStateException e) {
							} catch (Exception e) {
							}
						}
					} catch (RuntimeException e) {
						Log.e(TAG, "ProgressBarUpdater.doInBackground() - Unable to get position.");
					}

					try {
						Thread.sleep(300);
					} catch (InterruptedException | IllegalStateException e) {
					} catch (Exception e) {
					}
				}

				// Stops on cancel or once the bar reaches 100; otherwise it keeps polling about
				// every 300 ms.
				if (isCancelled() || progressBar.getProgress() >= 100 || videoView == null) {
					break;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// -10 cannot be a real percentage, so it works as a separate signal.
			if (progress[0] == -10) {
				Log.e(TAG, "ProgressBarUpdater.onProgressUpdate() - Setting visibility of videoInterminateProgress to GONE.");
				// Initial wait has finished.
				videoInterminateProgress.setVisibility(View.GONE);
			} else {
				progressBar.setProgress(progress[0]);
			}
		}
	}

	private void reportVideo(String videoId, String videoTitle, boolean isHd) {
		try {
			ReportVideo reportVideoRequest = new ReportVideo(videoId, videoTitle, isHd);
			// Sent without a handler or callback; a failure while building or sending the request
			// is only logged.
			NetworkOperations.invokeWebServiceFromRequestObject(null, activity, null, reportVideoRequest, null);
		} catch (Exception e) {
			Log.w(TAG, "reportVideo() - A video report could not be sent for the video with ID " + videoId, e);
		}
	}

	public boolean isOrientationLandscape() {
		@SuppressWarnings("deprecation")
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// A square display counts as portrait because the comparison is strict.
		return display.getHeight() < display.getWidth();
	}

	private void saveState() {
		if (videoView != null) {
			savedPosition = videoView.getCurrentPosition();
		}
	}

	private void restoreState() {
		if (videoView != null) {
			int currentPosition = videoView.getCurrentPosition();
			Log.d(TAG, "restoreState() - currentPosition=" + currentPosition + ", savedPosition=" + savedPosition);
			// A changed position means the player lost its place while paused. For example, saved
			// 42000 and current 0 lead to seekTo(42000), but only if a video was playing.
			if (currentPosition != savedPosition) {
				if (autoplay) {
					videoInterminateProgress.setVisibility(View.VISIBLE);
					videoView.seekTo(savedPosition);
					videoView.start();
				}
				// Runs even without autoplay so the thumbnail or video layout matches the current
				// orientation.
				setOrientationBehaviour();
			}
		}
	}

	public void onBackPressed() {
		Log.d(TAG, "onBackPressed() - Start");
		videoCancelled();
		goBackWithResults(mainVideoCompleted);
	}

	private void goBackWithResults(boolean success) {
		// The result is OK only when the main video finished, which lets the caller tell a full
		// view from an early exit.
		activity.setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
		activity.finish();
	}

	public void resetVideoPlayer() {
		Log.d(TAG, "resetVideoPlayer() - Start");
		videoCancelled();
		
		if (videoView != null) {
			videoView.resetVideoView();
		}
		// Unlike resetVideoPlayerInternal, this also clears autoplay, so the screen returns to the
		// thumbnail and play button.
		autoplay = false;
		lastOrientationLandscape = null;
		videoInterminateProgress.setVisibility(View.GONE);
		videoState.setVisibility(View.GONE);
		setOrientationBehaviour();
	}

	private void resetVideoPlayerInternal() {
		Log.d(TAG, "resetVideoPlayerInternal() - Start");
		videoCancelled();
		
		if (videoView != null) {
			videoView.resetVideoView();
		}
		// Clearing the last orientation forces setOrientationBehaviour to run its full setup
		// again.
		lastOrientationLandscape = null;
		videoInterminateProgress.setVisibility(View.GONE);
		videoState.setVisibility(View.GONE);
		setOrientationBehaviour();
	}

	private void videoCancelled() {
		Log.d(TAG, "videoCancelled() - Start");
		stopTimer();
		if (progressBarUpdater != null) {
			if (!progressBarUpdater.isCancelled()) {
				progressBarUpdater.cancel(true);
			}
		}

		// If a pre-roll was playing, its VAST metrics are gathered and sent.
		if (videoView != null && videoView.isPreroll()) {
			//  Check the current values for Midpoint, First Quartile and Third Quartile metrics.
			float percentageVideoPlayed = getPercentageVideoPlayed(videoView.getDuration(), videoView.getCurrentPosition());
			videoView.stopPlayback();

			// The flags build on each other. For example, 80% played sets firstQuartile, midpoint
			// and thirdQuartile, while complete needs at least 95%.
			if (percentageVideoPlayed >= 25 && percentageVideoPlayed < 50) {
				vastMetrics.firstQuartile = true;
			}
			if (percentageVideoPlayed >= 50 && percentageVideoPlayed < 75) {
				vastMetrics.firstQuartile = true;
				vastMetrics.midpoint = true;
			}
			if (percentageVideoPlayed >= 75 && percentageVideoPlayed < 95) {
				vastMetrics.firstQuartile = true;
				vastMetrics.midpoint = true;
				vastMetrics.thirdQuartile = true;
			}
			if (percentageVideoPlayed >= 95) {
				vastMetrics.firstQuartile = true;
				vastMetrics.midpoint = true;
				vastMetrics.thirdQuartile = true;
				vastMetrics.complete = true;
			}

			Log.d(TAG, "videoCancelled() - VAST Metrics were gathered.\n" + vastMetrics.toString());
			// Metrics are sent every time a pre-roll is cancelled, whether by skip, completion,
			// error, back press or reset.
			vastMetrics.sendVastMetrics(activity, vastAd);
		}
		
		if (videoView != null) {
			videoView.stopPlayback();
		}

	}

	private float getPercentageVideoPlayed(int duration, int played) {
		// Integer arithmetic before widening to float, so the result is a whole percentage. For
		// example, 37000 ms of 120000 gives 3700000 / 120000 = 30, not 30.8.
		return ((played * 100) / duration);
	}

	private MediaPlayer.OnPreparedListener preRollOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		@SuppressWarnings("unused")
		public void onPrepared(MediaPlayer mp) {
			Log.d(TAG, "preRollOnPreparedListener.onPrepared() - Start");
			// Marks the start metric and begins the countdown as soon as the ad is ready.
			vastMetrics.start = true;
			createTimer();

			if (progressBarUpdater != null) {
				// Cancels any updater left over from an earlier video so two tasks do not write to
				// the same bar.
				progressBarUpdater.cancel(true);
			}

			progressBarUpdater = new ProgressBarUpdater(videoView, progressBar, videoInterminateProgress, isStreaming).execute();
			// Set so orientation and restore logic treat the player as playing.
			autoplay = true;
		}
	};

	private MediaPlayer.OnPreparedListener mainVideoOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		@SuppressWarnings("unused")
		public void onPrepared(MediaPlayer mp) {
			Log.d(TAG, "mainVideoOnPreparedListener.onPrepared() - Start");
			if (reportVideo) {
				// The main video is reported when it is prepared, and only if reporting was
				// enabled in initializeComponents.
				reportVideo(videoId, videoTitle, playInHD);
			}

			if (progressBarUpdater != null) {
				progressBarUpdater.cancel(true);
			}

			progressBarUpdater = new ProgressBarUpdater(videoView, progressBar, videoInterminateProgress, isStreaming).execute();
			autoplay = true;
		}
	};

	private MediaPlayer.OnErrorListener preRollVideoOnErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		@SuppressWarnings("unused")
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d(TAG, "preRollVideoOnErrorListener.onError() - Start");
			videoView.stopPlayback();
			Toast.makeText(activity, activity.getString(R.string.sapokit_mediaplayer_video_preroll_error_message), Toast.LENGTH_LONG).show();

			// A failed ad is skipped after a toast, and the main video opens in its place.
			preRollTransitionToMainVideo();

			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};

	private MediaPlayer.OnErrorListener mainVideoOnErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		@SuppressWarnings("unused")
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d(TAG, "mainVideoOnErrorListener.onError() - Start");
			disableKeepScreenOn();
			
			videoInterminateProgress.setVisibility(View.GONE);
			videoView.stopPlayback();
			showVideoErrorDialog(activity.getString(R.string.sapokit_mediaplayer_video_error));
			// The thumbnail and play button are shown below so the user can try again.
			autoplay = false;
			
			videoThumbnail.setVisibility(View.VISIBLE);
			videoPlayButton.setVisibility(View.VISIBLE);
			videoState.setVisibility(View.GONE);
			
			return true;
		}
	};

	private MediaPlayer.OnCompletionListener preRollOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		@SuppressWarnings("unused")
		public void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "preRollOnCompletionListener.onCompletion() - PreRoll video was played to the end.");
			// Set before the transition because videoCancelled computes quartiles and sends the
			// metrics with this flag already set.
			vastMetrics.complete = true;
			preRollTransitionToMainVideo();
		}
	};

	private MediaPlayer.OnCompletionListener mainVideoOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		@SuppressWarnings("unused")
		public void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "mainVideoOnCompletionListener.onCompletion() - Main video was played to the end.");
			disableKeepScreenOn();
			
			if (progressBarUpdater != null && !progressBarUpdater.isCancelled()) {
				progressBarUpdater.cancel(true);
			}
			// Must be set before playNextVideo, so a later back press returns RESULT_OK.
			mainVideoCompleted = true;
			((MediaPlayerControllerInterface) activity).playNextVideo();
		}
	};

	/**
	 * Handler used to repeat the countdown updates; it is bound to the constructing thread's
	 * looper like handler.
	 */
	private final Handler counterHandle = new Handler();
	private final PrerollMediaController.PrerollMediaControllerVisibilityListener sicMediaControllerVisibilityListener = new PrerollMediaController.PrerollMediaControllerVisibilityListener() {
		@Override
		public void onShow() {
			showActionBar(true);
		}
		@Override
		public void onHide() {
			showActionBar(false);
		}
	};

	private void createTimer() {
		// Toggle visibility of the timer.
		timerIsRunning = true;
		videoCounter.setVisibility(View.VISIBLE);

		// Toggle visibility of the "Close" button.
		if (vastAd.isAllowCloseButton()) {
			// The skip control is visible from the start but stays unclickable until updateCounter
			// finds the close delay has passed.
			videoSkipTextView.setClickable(false);
			videoSkipTextView.setVisibility(View.VISIBLE);
		}

		stopTimer = false;
		// The countdown starts from the whole duration in seconds. For example, 30500 ms gives 30.
		videoDurationSeconds = videoView.getDuration() / 1000;
		
		updateCounter(videoDurationSeconds);
	}

	/**
	 * Does not remove the queued runnable. The pending update still runs once, but it does not
	 * post again because stopTimer is true.
	 */
	private void stopTimer() {
		// Toggle visibility of the timer.
		videoCounter.setVisibility(View.GONE);
		videoSkipTextView.setVisibility(View.GONE);

		stopTimer = true;
		timerIsRunning = false;
	}
	
	private int videoDurationSeconds;
	private Runnable mUpdateTime = new Runnable() {
		@Override
		public void run() {
			// Remaining seconds are the truncated duration minus the truncated position. For
			// example, 30 − 12 = 18.
			int videoCurrentPositionSeconds = videoView.getCurrentPosition() / 1000;
			updateCounter(videoDurationSeconds - videoCurrentPositionSeconds);
		}
	};
	
	private void updateCounter(int newTime) {
		videoCounter.setText("PUB " + newTime);
		if (vastAd.isAllowCloseButton()) {
			// Time (in seconds) that the user has been watching the pre-roll.
			int skipTimePassed = videoDurationSeconds - newTime;
			/* This is the time the user has left in seconds before he can press the "X" to exit the pre-roll.
			 * For example, you may have a countdown = -1 if you clicked too fast. You may have a countdown = 0 if
			 * it has accurately reached a time that the user can press the "X" button. You may also have a
			 * countdown greater than 0 if you're not allowed to click on the "X" button. */
			int countdownTime = vastAd.getTimeForCloseButton() - skipTimePassed;

			Log.d(TAG, "updateCounter() - skipTimePassed=" + skipTimePassed + ", countdownTime=" + countdownTime);
			
			if (countdownTime <= 0) {
				videoSkipTextView.setText(R.string.sapokit_mediaplayer_skip_final);
				videoSkipTextView.setClickable(true);
			} else {
				videoSkipTextView.setText(activity.getApplicationContext().getString(R.string.sapokit_mediaplayer_skip_pre, countdownTime));
			}
		}
		if (!stopTimer) {
			// Runs again every 300 ms until stopTimer; each run recomputes the counter from the
			// live position.
			counterHandle.postDelayed(mUpdateTime, 300);
		}
	}
	
	private void showVideoErrorDialog(String errorMessage) {
		// Tagged so the fragment manager can identify the dialog it shows.
		DialogFragment newFragment = VideoErrorDialogFragment.newInstance(errorMessage);
		newFragment.show(activity.getSupportFragmentManager(), "VideoErrorDialogFragment");
	}
	
	private void enableKeepScreenOn() {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void disableKeepScreenOn() {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	/**
	 * The message travels in the arguments bundle, so it is still there when the dialog is
	 * recreated.
	 */
	public static class VideoErrorDialogFragment extends DialogFragment {
		
		private static final String BUNDLE_KEY_DIALOG_ERROR_MESSAGE = "DialogErrorMessage";
		private static String errorMessage;

		public static VideoErrorDialogFragment newInstance(String errorMessage) {
			VideoErrorDialogFragment dialogFragment = new VideoErrorDialogFragment();
			Bundle args = new Bundle();
			args.putString(BUNDLE_KEY_DIALOG_ERROR_MESSAGE, errorMessage);
			dialogFragment.setArguments(args);
			return dialogFragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			errorMessage = getArguments().getString(BUNDLE_KEY_DIALOG_ERROR_MESSAGE);

			LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.sapokit_mediaplayer_dialog_video_error, (ViewGroup) getActivity().findViewById(
				R.id.dialog_video_error_root));
			TextView textView = (TextView) layout.findViewById(R.id.dialog_video_error_text);
			textView.setText(errorMessage);
			Button button = (Button) layout.findViewById(R.id.dialog_video_error_button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// alertDialog is assigned in onCreateDialog before the dialog can show, so it
					// is set by the time the button is clicked.
					VideoErrorDialogFragment.this.alertDialog.dismiss();
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(layout);
			alertDialog = builder.create();
			return alertDialog;
		}

		private AlertDialog alertDialog;
	}

	// Data structures.
	private enum VideoType {
		VIDEO_PREROLL, VIDEO_MAIN
	}
	
	public interface ActionBarInterface {
		/**
		 * Called with true in landscape and false in portrait, in step with the container's top
		 * margin.
		 */
		void setActionBarTransparency(boolean transparent);
		/**
		 * Used as the container's top margin in portrait so the video starts below the opaque
		 * action bar.
		 */
		int getActionBarHeight();
	}	
	
	public enum VideoPlayerHeight {
		/**
		 * Chooses the portrait container height in setVideoHeight; landscape always uses
		 * maximumScreenWidth.
		 */
		ADJUST_TO_XML_SIZE, ASPECT_RATIO_16_9, ASPECT_RATIO_4_3, WRAP_TO_CONTENT, SQUARE;
	}	
}
