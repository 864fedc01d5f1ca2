package pt.tmn.android.mprosurf.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.ui.activities.MProSurfActivity;
import pt.tmn.android.mprosurf.ui.generics.GenericFragment;

/**
 *	Default Fragment.
 * Shows the default layout titled with the given place.
 *
 */
public class DefaultFragment extends GenericFragment {

	/**
	 * Required argument key. Its value becomes the action bar title.
	 */
	public static final String PLACE_ARG = "place_arg";

	private String place;

	/////////////////////////////
	/////	LIFECYCLE CALLBACKS
	/////////////////////////////
	
	/**
	 *	 Implement method from android.support.v4.app.Fragment.
	 *  onCreateView() is called after onCreate() and shuold return layout of the fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// inflate layout
		layout = inflater.inflate(R.layout.fragment_default, container, false);
		// getArguments() must be non-null here. A missing key yields a null title passed to
		// changeTitle.
		place = getArguments().getString(PLACE_ARG);
		((MProSurfActivity) mainActivity).changeTitle(place, false);

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		getArguments().getString(PLACE_ARG);
	}
}
