package pt.tmn.android.mprosurf.ui.generics;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import pt.ss.android.device.DeviceUtils;
import pt.ss.android.logger.Logger;
import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.config.constants.AppConstants;
import pt.tmn.android.mprosurf.ui.fragments.NewsFragment;

/**
 * Generic Activity that holds behaviors for future views
 * 
 */
public class GenericActivity extends ActionBarActivity implements
		android.support.v4.app.FragmentManager.OnBackStackChangedListener {
	protected ProgressDialog progressDialog;
	/**
	 * Starts at 1 and addFragmentToStack increments before building, so the first pushed fragment
	 * gets level 2 and back stack name "tag2". addNewFragment resets it to 1 and goBack never
	 * takes it below 1.
	 */
	protected int mStackLevel = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(this, "[onCreate]");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d(this, "[onResume]");
		// Removed first, since a resume without a stop in between would add it again.
		getSupportFragmentManager().removeOnBackStackChangedListener(this);
		getSupportFragmentManager().addOnBackStackChangedListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.d(this, "[onStop]");
		getSupportFragmentManager().removeOnBackStackChangedListener(this);
	}

	@Override
	public void onBackStackChanged() {
		Logger.d(this, "[onBackStackChanged]");
	}

	/**
	 * Lock the UI
	 */
	public void lockUI() {
		// Only a missing or hidden dialog is replaced, so repeated calls never stack dialogs. It
		// is not cancelable, so only unlockUI closes it.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, "", "A atualizar...");
			progressDialog.setCancelable(false);
		}
	}

	/**
	 * Unlock the UI
	 */
	public void unlockUI() {
		if (progressDialog != null) {
			// The reference is kept after dismissal, so the next lockUI sees a dialog that is not
			// showing and creates a new one.
			DeviceUtils.unLockScreenRotation(this);
			progressDialog.dismiss();
		}
	}

	public void addFragmentToStack(Class<?> fragmentClass, Bundle extras) {
		addFragmentToStack(fragmentClass, extras, true);
	}

	/**
	 * Function that adds views to stack
	 * 
	 * @param fragmentClass
	 *            The Fragment class to be addedd and instantiated
	 * @param extras
	 *            The params to be passed to the added fragment, pass null if
	 *            not needed
	 */
	public void addFragmentToStack(Class<?> fragmentClass, Bundle extras,
			boolean animations) {
		mStackLevel++;
		// Instantiate a new fragment
		Fragment newFragment = GenericFragment.newInstance(mStackLevel,
				fragmentClass);

		if (extras != null) {
			// putAll overwrites any argument with the same key set by newInstance.
			newFragment.getArguments().putAll(extras);
		}

		// Add the fragment to the activity, pushing this transaction
		// on to the back stack.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (animations)
			ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
					R.anim.fragment_slide_left_exit,
					R.anim.fragment_slide_right_enter,
					R.anim.fragment_slide_right_exit);
		ft.add(R.id.container, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack("tag" + mStackLevel);
		// Does not throw if state was already saved, but the transaction may then be lost when the
		// activity is restored.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Function that replaces old views for new one (does not add to stack)
	 * 
	 * @param fragmentClass
	 *            The Fragment class to be added and instantiated
	 * @param extras
	 *            The params to be passed to the added fragment, pass null if
	 *            not needed
	 */
	public void addNewFragment(Class<?> fragmentClass, Bundle extras) {
		// reset level stack
		mStackLevel = 1;

		// Instantiate a new fragment
		Fragment newFragment = GenericFragment.newInstance(mStackLevel,
				fragmentClass);

		if (extras != null) {
			newFragment.getArguments().putAll(extras);
		}

		// Replace the current fragment in the container
		FragmentManager fragmentManager = getSupportFragmentManager();
		// No addToBackStack, so back does not return to the replaced fragment. commit() throws if
		// state was already saved.
		fragmentManager.beginTransaction()
				.replace(R.id.container, newFragment).commit();
	}

	protected void showHome() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.simple_fragment);
		// Pops until the visible fragment is a NewsFragment, no fragment remains or the back stack
		// is empty. mStackLevel is not adjusted here.
		while (f != null && !NewsFragment.class.isInstance(f)) {
			f = fm.popBackStackImmediate() ? fm.findFragmentById(R.id.simple_fragment) : null;
		}
	}

	protected void goBack() {
		FragmentManager fm = getSupportFragmentManager();

		fm.popBackStackImmediate();
		// Clamped at 1, e.g. 2 becomes 1 and 1 stays 1.
		mStackLevel = mStackLevel == 1 ? mStackLevel : mStackLevel - 1;
		changeTitle();
	}

	/**
	 * Changes the title in this activities ActionBar with the title of the
	 * visible fragment
	 */
	private void changeTitle() {
		// The fragment must be a GenericFragment with a non-null "title" argument, or the cast or
		// equals call throws.
		GenericFragment fragment = (GenericFragment) getSupportFragmentManager()
				.findFragmentById(R.id.simple_fragment);
		if (fragment != null) {
			String title = fragment.getArguments().getString("title");
			// The logo is shown only when the title equals the first entry of TITLES.
			changeTitle(title, title.equals(AppConstants.TITLES[0]) ? true
					: false);
		}
	}

	/**
	 * Changes the title in this activities ActionBar and the visibility of the
	 * imageview in it
	 * 
	 * @param title
	 *            The title to show
	 * @param showOnfire
	 *            Whether the logo image is shown
	 */
	public void changeTitle(String title, boolean showOnfire) {
		// setupActionBar must have run first, or there is no custom view to update.
		View v = getSupportActionBar().getCustomView();
		((TextView) v.findViewById(R.id.titleTextView)).setText(title);
		v.findViewById(R.id.logoImageView).setVisibility(
				showOnfire ? View.VISIBLE : View.GONE);
	}

	protected void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("");
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.abs_title);
		View abTitle = actionBar.getCustomView();
		Typeface myTypeface = Typeface.createFromAsset(getAssets(),
				"Fonts/GothamCond-Bold.otf");
		((TextView) abTitle.findViewById(R.id.titleTextView))
				.setTypeface(myTypeface);
	}
}
