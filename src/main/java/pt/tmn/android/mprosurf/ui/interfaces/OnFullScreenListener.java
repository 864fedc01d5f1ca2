package pt.tmn.android.mprosurf.ui.interfaces;

/**
 * Its callback carries no arguments, so the implementer decides what goes full screen.
 */
public interface OnFullScreenListener {
	
	/**
	 * Called when full screen is requested
	 */
	void onFullscreen();
	
}
