package pt.sapo.mobile.android.sapokit.about.interfaces;

/**
 * Implemented by the activities that host the {@link pt.sapo.mobile.android.sapokit.about.AboutFragment},
 * which tells them when it starts and stops filling its screen.
 */
public interface AboutFragmentInterface {

	void startLoading();

	void stopLoading();
}
