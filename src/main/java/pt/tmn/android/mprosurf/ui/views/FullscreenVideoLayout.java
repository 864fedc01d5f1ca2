package pt.tmn.android.mprosurf.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import pt.tmn.android.mprosurf.ui.interfaces.OnFullScreenListener;

/**
 * The inline video player. The library's layout does the playing; with a fullscreen listener set,
 * its fullscreen control calls the listener instead of resizing the view.
 */
public class FullscreenVideoLayout extends com.github.rtoshiro.view.video.FullscreenVideoLayout {

	private OnFullScreenListener fullscreenListener;

	public FullscreenVideoLayout(Context context) {
		super(context);
	}

	public FullscreenVideoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FullscreenVideoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setFullscreenListener(OnFullScreenListener listener) {
		this.fullscreenListener = listener;
	}

	@Override
	public void onClick(View v) {
		// imgfullscreen is the library's fullscreen control; its play control keeps its behaviour.
		if (v == imgfullscreen && fullscreenListener != null) {
			fullscreenListener.onFullscreen();
		} else {
			super.onClick(v);
		}
	}
}
