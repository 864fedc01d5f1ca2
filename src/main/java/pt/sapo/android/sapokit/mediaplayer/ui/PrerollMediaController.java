package pt.sapo.android.sapokit.mediaplayer.ui;

import android.content.Context;
import android.widget.MediaController;

/**
 * A MediaController that tells a listener when it is shown or hidden, unless told to ignore it.
 */
public class PrerollMediaController extends MediaController {

	public interface PrerollMediaControllerVisibilityListener {
		void onShow();
		void onHide();
	}

	private PrerollMediaControllerVisibilityListener visibilityListener;
	private boolean ignoreVisibilityListener;

	public PrerollMediaController(Context context, PrerollMediaControllerVisibilityListener visibilityListener) {
		super(context);
		this.visibilityListener = visibilityListener;
	}

	public void setIgnoreVisibilityListener(boolean ignoreVisibilityListener) {
		this.ignoreVisibilityListener = ignoreVisibilityListener;
	}

	/**
	 * show() without a timeout also ends here.
	 */
	@Override
	public void show(int timeout) {
		super.show(timeout);
		if (!ignoreVisibilityListener) {
			visibilityListener.onShow();
		}
	}

	@Override
	public void hide() {
		super.hide();
		if (!ignoreVisibilityListener) {
			visibilityListener.onHide();
		}
	}
}
