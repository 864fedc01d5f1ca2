package pt.sapo.android.sapokit.mediaplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

import pt.sapo.android.sapokit.mediaplayer.VastMetrics;

/**
 * A VideoView that plays either a pre-roll or a main video. It reports pause and resume to a
 * StateInformationInterface while it is asked to show state information, and to the VAST metrics
 * while a pre-roll plays.
 */
public class PrerollVideoView extends VideoView {

	public interface StateInformationInterface {
		void onResumeVideo();
		void onPauseVideo();
	}

	private StateInformationInterface stateInformationInterface;
	private boolean showStateInformation;
	/**
	 * Set by processPauseRequests(). While state information is shown, a tap pauses or resumes the
	 * video, since no media controller is attached then.
	 */
	private boolean processPauseRequests;
	private boolean preroll;
	private boolean paused;
	private VastMetrics vastMetrics;

	public PrerollVideoView(Context context) {
		super(context);
	}

	public PrerollVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PrerollVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setStateInformationInterface(StateInformationInterface stateInformationInterface) {
		this.stateInformationInterface = stateInformationInterface;
	}

	public void setShowStateInformation(boolean showStateInformation) {
		this.showStateInformation = showStateInformation;
	}

	public void processPauseRequests() {
		processPauseRequests = true;
	}

	public void setPreroll(boolean preroll) {
		this.preroll = preroll;
	}

	public boolean isPreroll() {
		return preroll;
	}

	public void setVastMetrics(VastMetrics vastMetrics) {
		this.vastMetrics = vastMetrics;
	}

	/**
	 * Drops the pre-roll state and reports the stop as a pause.
	 */
	public void resetVideoView() {
		preroll = false;
		paused = false;
		vastMetrics = null;
		if (showStateInformation && stateInformationInterface != null) {
			stateInformationInterface.onPauseVideo();
		}
	}

	@Override
	public void start() {
		super.start();
		// Only a start after a pause counts as a resume for the VAST metrics.
		if (paused && preroll && vastMetrics != null) {
			vastMetrics.resume = true;
		}
		paused = false;
		if (showStateInformation && stateInformationInterface != null) {
			stateInformationInterface.onResumeVideo();
		}
	}

	@Override
	public void pause() {
		super.pause();
		paused = true;
		if (preroll && vastMetrics != null) {
			vastMetrics.pause = true;
		}
		if (showStateInformation && stateInformationInterface != null) {
			stateInformationInterface.onPauseVideo();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (processPauseRequests && showStateInformation) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				if (isPlaying()) {
					pause();
				} else {
					start();
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
