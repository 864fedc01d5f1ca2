/*
 * Full-screen video player for the address passed in PATH_EXTRA. onCreate removes the title and
 * status bar, then loadVideo locks the UI and wires the VideoView with a media controller,
 * listeners and touch handling. When the player is prepared, or reports an error, the posted
 * Runnable unlocks the UI and starts playback. Touches toggle play and pause, while pause, stop
 * and destroy all stop playback.
 */
package pt.tmn.android.mprosurf.ui.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import pt.ss.android.logger.Logger;
import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.ui.generics.GenericActivity;

public class MediaPlayerActivity extends GenericActivity 
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnTouchListener {
	
	private VideoView videoView;
	public static final String PATH_EXTRA = "path_extra";
	/**
	 * Created on the main thread, so the posted updater runs updateUI there.
	 */
	final Handler videoHandler = new Handler();
	final Runnable videoUpdater = new Runnable() {
		@Override
		public void run() {
			updateUI();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                              WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		setContentView(R.layout.fragment_mediaplayer);
		loadVideo(getIntent().getStringExtra(PATH_EXTRA));
	}
	
    @Override
	public void onStart() {
		super.onStart();
	}
    
    @Override
    public void onDestroy() {
    	stopVideo();
    	// Removes any pending start so the updater cannot run after the activity is gone.
    	videoHandler.removeCallbacks(videoUpdater);
    	super.onDestroy();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	stopVideo();
    }

    @Override
	public void onStop() {
		super.onStop();
		stopVideo();
	}
    
	public void stopVideo() {
		// Only stops while playing, so repeated calls from onPause, onStop and onDestroy are
		// harmless.
		if (videoView != null && videoView.isPlaying()){
			videoView.stopPlayback();
		}
	}
	
	private void updateUI(){
		unlockUI();
		videoView.requestFocus();
		videoView.start();
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Removing the updater before posting keeps at most one start queued.
		videoHandler.removeCallbacks(videoUpdater);
		videoHandler.post(videoUpdater);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		videoHandler.removeCallbacks(videoUpdater);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.e(this, "Error playing media.");
		// Posting the updater on error too means the UI lock set in loadVideo is always released.
		videoHandler.removeCallbacks(videoUpdater);
		videoHandler.post(videoUpdater);
		return false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		// Only the press is consumed; every other touch action returns false and passes through.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (videoView.isPlaying()) {
				videoView.pause();
			} else {
				videoView.start();
			}
			result = true;
		}
		return result;
	}
	
	private void loadVideo(String videoPath){
		Logger.i(this, "Loading '%s'", videoPath);
		// The UI stays locked until onPrepared or onError posts updateUI.
		lockUI();
		videoView = (VideoView) findViewById(R.id.surfaceView);
		videoView.setVideoURI(Uri.parse(videoPath));
		MediaController mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setKeepScreenOn(true);
		videoView.setFocusable(true);
		videoView.setOnErrorListener(this);
		videoView.setOnTouchListener(this);
	}
}
