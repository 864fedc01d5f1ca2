/*
 * Fades views in and out with their ViewPropertyAnimator: adding or showing starts at alpha 0 and
 * animates to 1, while removing or hiding animates to 0 and only then detaches or changes
 * visibility. Each fade-out end listener restores alpha to 1 and clears itself, so the view can be
 * shown or re-added later.
 */
package pt.ss.android.image;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class FadeUtils {

	/**
	 * Until setDuration succeeds, animations keep the animator's own duration.
	 */
	private boolean mDurationSet = false;

	private long mDuration = 300;

	public void setDuration(final long dur) {
		// Negative durations are ignored and leave the previous setting in place.
		if (dur >= 0) {
			mDurationSet = true;
			mDuration = dur;
		}
	}

	public void remove(final View view) {
		// A view without a ViewGroup parent is left untouched.
		if (view.getParent() instanceof ViewGroup) {
			final ViewGroup parent = (ViewGroup) view.getParent();
			if (mDurationSet) {
				view.animate().setDuration(mDuration);
			}
			view.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animation) {
					parent.removeView(view);
					view.setAlpha(1.0f);
					view.animate().setListener(null);
				}
			});
		}
	}

	public void add(final View view, final ViewGroup parent) {
		add(view, parent, parent.getChildCount());
	}

	public void add(final View view, final ViewGroup parent, final int index) {
		// Views that already have a parent are not added again.
		if (view.getParent() == null) {
			view.setAlpha(0.0f);
			parent.addView(view, index);
			if (mDurationSet) {
				view.animate().setDuration(mDuration);
			}
			view.animate().alpha(1.0f);
		}
	}

	public void hide(final View view, final int visibility) {
		// Acts only on a currently visible view being set to INVISIBLE or GONE; any other request
		// does nothing.
		if (view.getVisibility() == View.VISIBLE && (visibility == View.INVISIBLE || visibility == View.GONE)) {
			if (mDurationSet) {
				view.animate().setDuration(mDuration);
			}
			view.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animation) {
					view.setAlpha(1.0f);
					view.setVisibility(visibility);
					view.animate().setListener(null);
				}
			});
		}
	}

	public void show(final View view) {
		if (view.getVisibility() != View.VISIBLE) {
			view.setAlpha(0.0f);
			view.setVisibility(View.VISIBLE);
			if (mDurationSet) {
				view.animate().setDuration(mDuration);
			}
			view.animate().alpha(1.0f);
		} else {
			// A fade-out still running would hide the view when it ends: it is turned back.
			view.animate().setListener(null).alpha(1.0f);
		}
	}
}
