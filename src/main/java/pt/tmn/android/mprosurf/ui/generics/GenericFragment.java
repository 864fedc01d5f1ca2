package pt.tmn.android.mprosurf.ui.generics;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Generic Fragment that holds behaviors for future views
 * 
 */
public class GenericFragment extends Fragment {

	/**
	 * Argument key of the stack level given to newInstance.
	 */
	public static final String LEVEL_ARG = "level";

	/**
	 * The fragment's root view, set by the subclasses in onCreateView.
	 */
	protected View layout;

	/**
	 * The activity this fragment is attached to.
	 */
	protected Activity mainActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = activity;
	}

	/**
	 * Instantiates the given fragment class with an arguments Bundle holding the level, so
	 * getArguments() is never null.
	 * 
	 * @param level
	 *            The stack level
	 * @param fragmentClass
	 *            The Fragment class to be instantiated
	 * @return the new fragment
	 */
	public static Fragment newInstance(int level, Class<?> fragmentClass) {
		Fragment fragment;
		try {
			fragment = (Fragment) fragmentClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Unable to instantiate " + fragmentClass, e);
		}

		Bundle args = new Bundle();
		args.putInt(LEVEL_ARG, level);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Shows an alert with the given title and message and an OK button.
	 * 
	 * @param activity
	 *            The activity showing the alert
	 * @param titleId
	 *            The title string id
	 * @param messageId
	 *            The message string id
	 */
	public static void showGenericDialog(Activity activity, int titleId, int messageId) {
		new AlertDialog.Builder(activity)
				.setTitle(titleId)
				.setMessage(messageId)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
