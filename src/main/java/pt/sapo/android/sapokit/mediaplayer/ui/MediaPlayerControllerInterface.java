package pt.sapo.android.sapokit.mediaplayer.ui;

/**
 * Implemented by the activity that hosts {@link MediaPlayerCommons}. The player asks it how to treat video URLs and
 * hands it the events that only the host can act on.
 */
public interface MediaPlayerControllerInterface {

	/**
	 * @return true to apply the video host check to the video URLs, false to treat every URL as one of the host's own videos.
	 */
	boolean changeBehaviorOnSapoVideos();

	/**
	 * The play control was pressed while no video URL (or only the dummy one) is set.
	 */
	void noVideoUrlDefined();

	/**
	 * The main video played to the end.
	 */
	void playNextVideo();

	void showActionBar();

	void hideActionBar();

	/**
	 * The video container was resized for landscape.
	 */
	void setLandscapeMeasures();

	/**
	 * The video container was resized for portrait.
	 */
	void setPortraitMeasures();
}
