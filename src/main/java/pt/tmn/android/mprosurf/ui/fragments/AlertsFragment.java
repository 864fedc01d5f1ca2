package pt.tmn.android.mprosurf.ui.fragments;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import pt.ss.android.analytics.GAUtils;
import pt.ss.android.managers.SharedPreferencesManager;
import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.application.MocheApplication;
import pt.tmn.android.mprosurf.ui.activities.MProSurfActivity;
import pt.tmn.android.mprosurf.ui.generics.GenericGAFragment;

/**
 *	Alerts Fragment.
 *	This fragment shows the alerts settings.
 *
 */
@SuppressWarnings("deprecation")
public class AlertsFragment extends GenericGAFragment implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Argument key that is never read by this class.
	 */
	public static final String IMAGE_ARG = "imageUrl";
	/**
	 * Argument key for the screen title. onResume reads it with getArguments(), so the fragment
	 * must be created with an arguments Bundle or onResume throws.
	 */
	public static final String TITLE = "title";

	public static final String GA_CATEGORY = "Alertas";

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
		layout = inflater.inflate(R.layout.fragment_alerts, container, false);
		// init ui
		initUI();
		// set listeners
		setListeners();
		return layout;
	}

	@Override
	public void onResume() {
		// Toggle state is refreshed from the stored "registration_id" on every resume. A null or
		// empty id shows it unchecked.
		super.onResume();
		
		// update ui
		updateUI();

		// change the title and show the calendar
		String title = getArguments().getString(TITLE);
		((MProSurfActivity) mainActivity).changeTitle(title, false);
		((MProSurfActivity) mainActivity).showCalendar(true);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 *	Called when the fragment is no longer being associated to the activity
	 * This is called after onDestroy() method.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// Forces portrait each time this page becomes visible. Nothing here restores another
			// orientation on hide.
			mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 *	on Check Changes to register for push notifications.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		

		// Only the user's taps reach this: updateUI detaches the listener while it sets the stored state.
		if (isChecked)
			((MProSurfActivity) mainActivity).registerForPN();
		else
			((MProSurfActivity) mainActivity).unregisterPN();

		// Log event
		GAUtils.fireGAEvent(
				((MocheApplication)getContext().getApplicationContext()).getTracker(), 
				GA_CATEGORY, 
				"Receber Notificações", 
				isChecked? "Activo" : "Inactivo", 
				1L);
	}
	
	////////////////////
	/////	PRIVATE METHODS
	////////////////////

	/**
	 *	Initializing user interface.
	 *  
	 */
	private void initUI() {

		// Font paths must match the asset files exactly. Fonts are reloaded each time the view is
		// created.
		Typeface boldTypeface = Typeface.createFromAsset(mainActivity.getAssets(), "Fonts/GothamCond-Bold.otf");
		Typeface mediumTypeface = Typeface.createFromAsset(
				mainActivity.getAssets(), 
				"Fonts/GothamCond-Medium.otf");

		// set fonts
		((TextView) layout.findViewById(R.id.subtitleTextView)).setTypeface(boldTypeface);
		((TextView) layout.findViewById(R.id.descriptionTextView)).setTypeface(mediumTypeface);
	}

	/**
	 *	Set listeners.
	 */
	private void setListeners() {
		
		((ToggleButton)layout.findViewById(R.id.notificationsToggleButton)).setOnCheckedChangeListener(this);
	}

	/** 
	 * Update Alerts UI.
	 */
	private void updateUI() {
		
		// check if registered for push notifications
		String registrationId = SharedPreferencesManager.getPreference(mainActivity, "registration_id");
		((ToggleButton)layout.findViewById(R.id.notificationsToggleButton)).setOnCheckedChangeListener(null);
		((ToggleButton)layout.findViewById(R.id.notificationsToggleButton)).setChecked(registrationId == null ? false : (registrationId.length() > 0 ? true : false));
		setListeners();
	}

	@Override
	protected String getScreenName() {
		// Screen name and event category share the same value.
		return GA_CATEGORY;
	}
}
