/*
 * Main screen: it hosts the content fragments chosen from the navigation drawer, holds the list of
 * contest stages, and handles push-notification registration. On create it locks portrait, wires
 * the drawer and the calendar button, and stores the screen size in static fields that other
 * screens read. When online it then downloads stages and rankings in a background task; when
 * offline it reads the stages straight from the content provider. Loading stages refills the
 * shared stages list, refreshes the drawer, and then marks as live any stage whose date range
 * contains the current time. On resume, GCM registration may run, and the registration id, app
 * version and registered flag it saves in shared preferences decide whether later resumes register
 * again.
 */
package pt.tmn.android.mprosurf.ui.activities;

import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pt.sapo.mobile.android.sapokit.about.AboutFragment;
import pt.sapo.mobile.android.sapokit.about.interfaces.AboutFragmentInterface;
import pt.ss.android.app.PlayServicesUtils;
import pt.ss.android.connectivity.ConnectionUtils;
import pt.ss.android.datatypes.DateUtils;
import pt.ss.android.logger.Logger;
import pt.ss.android.managers.SharedPreferencesManager;
import pt.ss.android.screen.ScreenUtils;
import pt.ss.android.server.ServerManager;
import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.config.constants.AppConstants;
import pt.tmn.android.mprosurf.database.data_manager.RankingController;
import pt.tmn.android.mprosurf.database.data_manager.StagesController;
import pt.tmn.android.mprosurf.database.model.Stage;
import pt.tmn.android.mprosurf.providers.DBProvider;
import pt.tmn.android.mprosurf.ui.fragments.AlertsFragment;
import pt.tmn.android.mprosurf.ui.fragments.NavDrawerFragment;
import pt.tmn.android.mprosurf.ui.fragments.NewsFragment;
import pt.tmn.android.mprosurf.ui.fragments.RankingFragment;
import pt.tmn.android.mprosurf.ui.fragments.StageFragment;
import pt.tmn.android.mprosurf.ui.generics.GenericActivity;
import pt.tmn.android.mprosurf.ui.interfaces.NavDrawerCallback;
import pt.tmn.android.mprosurf.utils.AppUtils;
import pt.tmn.android.mprosurf.utils.MocheDateUtils;
import pt.tmn.android.mprosurf.utils.objects.GCMDevice;

public class MProSurfActivity extends GenericActivity 
						  implements NavDrawerCallback, View.OnClickListener, AboutFragmentInterface {
	
	/**
	 * Set by updateScreenValues during onCreate; NewsDetailActivity reads screenWidth to size its
	 * image, so both stay 0 until this activity has been created once.
	 */
	public static int screenWidth;
	public static int screenHeight;
	
	/**
	 * Set by registerForPN and unregisterPN; the background tasks create it themselves if it is
	 * still null.
	 */
	private GoogleCloudMessaging gcm;
	private NavDrawerFragment navDrawerFragment;
	/**
	 * Filled in start_date order by updateStages and returned by getStages; the drawer sub-menu
	 * index in onNavDrawerMenuSelected indexes into it. It is emptied at the start of each reload,
	 * so it can be briefly empty.
	 */
	private ArrayList<Stage> stages = new ArrayList<Stage>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Logger.i(this, "Loading...");
		// The drawer is set up before updateRanking because the stage query callbacks call
		// navDrawerFragment.updateListView and selectLiveStage.
		initSettings();
		initUI();
		updateScreenValues();
		updateRanking();
		
		// Only a fresh start adds the news fragment; on recreation the fragment manager restores
		// the existing fragments, and only the saved "level" value is copied back into
		// mStackLevel.
		if (savedInstanceState == null){
			Bundle args = new Bundle();
			args.putSerializable("title", AppConstants.TITLES[0]);
			addNewFragment(NewsFragment.class, args);
		} else {
			mStackLevel = savedInstanceState.getInt("level");
		}
	}
		
	@Override
	public void goBack() {
		super.goBack();
	}
	
	private void initSettings(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The drawer fragment comes from the layout, so findFragmentById returns it here, and
		// setUp attaches it to the DrawerLayout.
		navDrawerFragment = (NavDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		navDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
	}
	
	private void initUI(){
		// Setup top action bar
		setupActionBar();
		getSupportActionBar().getCustomView()
							 .findViewById(R.id.calendarButton)
							 .setOnClickListener(this);		
	}

	@Override
	protected void onResume() {
		super.onResume();
		getSupportActionBar().setTitle("");
		// Registration is retried on every resume until "registered_once" is saved. That only
		// happens after the server accepts the device. Afterwards a stored id is checked on each
		// resume, so it is renewed after an update; alerts switched off (no id) stay off.
		String registrationId = SharedPreferencesManager.getPreference(this, "registration_id");
		// Even when this calls registerForPN, no network call is made if getRegistrationId finds a
		// stored id saved under the current app version.
		if (!SharedPreferencesManager.getBool(this, "registered_once")
				|| (registrationId != null && registrationId.length() > 0)){
			registerForPN();
		} 
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the portrait lock after any configuration change that reaches the activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Logger.i(this, "[onConfigurationChanged]");
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}
	
	@Override
	public void onClick(View v) {
		// Only the calendar button is handled; clicks from other views do nothing.
		switch(v.getId()){
			case R.id.calendarButton:
				Intent calendarIntent = new Intent(this, CalendarActivity.class);
				startActivity(calendarIntent);
				break;
		}
	}

	/**
	 * Required by the callback interface and intentionally empty here.
	 */
	@Override
	public void startLoading() {}

	@Override
	public void stopLoading() {}
	
	@Override
	public void onNavDrawerMenuSelected(int newMenuIdx, int newSubMenuIdx) {
		
		// A sub-menu index of -1 means a top-level entry; any other value is an entry under the
		// contests menu.
		if (newSubMenuIdx == -1){
			switch (newMenuIdx){
				case NavDrawerFragment.NEWS_IDX:
					Bundle args = new Bundle();
					args.putSerializable("title", AppConstants.TITLES[newMenuIdx]);
					addNewFragment(NewsFragment.class, args);
					break;
				
				case NavDrawerFragment.ABOUT_IDX:
					// The About fragment gets no arguments, so its title is set directly here
					// instead of being passed as a "title" argument.
					changeTitle(AppConstants.TITLES[newMenuIdx], false);
					addNewFragment(AboutFragment.class, null);
					break;
					
				case NavDrawerFragment.ALERTS_IDX:
					args = new Bundle();
					args.putSerializable("title", AppConstants.TITLES[newMenuIdx]);
					addNewFragment(AlertsFragment.class, args);
					
					break;
		
				default:
					break;
			}
		} else {
			if (newMenuIdx == NavDrawerFragment.CONTESTS_IDX){
				// Current stage and ranking

				Bundle args = new Bundle();
				// Sub-entries map to stages by position, and the entry just after the last stage
				// opens the ranking. For example, with 5 stages, indexes 0 to 4 open that stage's
				// StageFragment and index 5 opens RankingFragment.
				if (stages != null && stages.size() != newSubMenuIdx){
					args.putSerializable("place_arg", stages.get(newSubMenuIdx));
					args.putSerializable("title", stages.get(newSubMenuIdx).stageName);
					addNewFragment(StageFragment.class, args);
				} else {
					args.putSerializable("title", "RANKING");
					addNewFragment(RankingFragment.class, args);
				}
			}
		} 
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public List<Stage> getStages() {
		return stages;
	}
	
	private void updateScreenValues(){
		DisplayMetrics metrics = ScreenUtils.getDeviceDimensions(this);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}
	
	/**
	 * GONE removes the button from the action bar layout, not just its drawing.
	 */
	public void showCalendar(boolean show){
		getSupportActionBar().getCustomView()
			 .findViewById(R.id.calendarButton).setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Ranking
	 */
	private void updateRanking(){
		// Offline, the stages cached in the database are still loaded, so the drawer shows the
		// last downloaded data.
		if (ConnectionUtils.isOnline(this)) {
			(new UpdateStagesInfoAsyncTask()).execute("");
		} else {
			Toast.makeText(this, R.string.no_internet_text, Toast.LENGTH_LONG).show();
			updateStages();
		}		
	}
	
	/**
	 * Clears the list and then queries the provider for every stage ordered by start_date
	 * ascending. The callback runs on the thread that created the handler, which is the main
	 * thread here, so it can touch the drawer directly.
	 */
	private void updateStages() {
		// Get values from database
		stages.clear();
		
		AsyncQueryHandler queryHandler = new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				super.onQueryComplete(token, cookie, cursor);
				// With no rows, the drawer is not refreshed and no live check runs, so the list
				// stays empty.
				if (cursor != null && cursor.getCount() > 0){
				
					while (cursor.moveToNext()){
						Stage stage = Stage.getObject(cursor);
						
						// Update instance array
						stages.add(stage);
					}

					navDrawerFragment.updateListView();
					
					// Called only after the list is filled, because the live stage is located by
					// name inside stages.
					checkLiveStream();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		};
		
		queryHandler.startQuery(-1, null, DBProvider.STAGE_URI, 
						   null, 
						   null, 
						   null, "start_date ASC");
	}
	
	/**
	 * Live stream
	 */
	private void checkLiveStream(){
		// The current time is formatted for SQLite and wrapped in datetime() so the BETWEEN
		// compares it with each stage's start_date and end_date.
		String currentDate = DateUtils.formaterSQLLITE.format(new Date());
		
		AsyncQueryHandler queryHandler = new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				super.onQueryComplete(token, cookie, cursor);
				// Only the first matching stage is used; its name is turned into a position in
				// stages and selected under the contests menu.
				if (cursor != null && cursor.getCount() > 0){
					cursor.moveToFirst();
					String stageName = cursor.getString(cursor.getColumnIndex("stage_name"));
					navDrawerFragment.selectLiveStage(NavDrawerFragment.CONTESTS_IDX, 
													   AppUtils.getStageIdx(stages, stageName));
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		};
		
		queryHandler.startQuery(-1, null, DBProvider.STAGE_URI, 
						   		new String[]{"stage_name"}, 
						   		"datetime(\'" + currentDate + "\') BETWEEN start_date AND end_date", 
						   		null, null);
	}
	
	/**
	 * The sender id passed to registration is the gcm_id string resource. Nothing happens if the
	 * Play Services check fails.
	 */
	public void registerForPN() {
		// Check device for Play Services APK. If check succeeds, proceed with GCM registration.
    	if (PlayServicesUtils.checkPlayServices(this)) {
	        gcm = GoogleCloudMessaging.getInstance(this);
	        String regid = getRegistrationId();
	
	        if (regid == null || regid.length() == 0) {
	        	(new RegisterGCMAsyncTask()).execute(getResources().getString(R.string.gcm_id));
	        } else {
	        	Logger.i(this, "The device '%s' is already registered.", regid);
	        }
    	}
    }
	
	/**
	 * On success the saved id is cleared but registered_once stays true, so onResume no longer
	 * re-registers.
	 */
	public void unregisterPN(){
		// Check device for Play Services APK. If check succeeds, proceed with GCM unregistration.
    	if (PlayServicesUtils.checkPlayServices(this)) {
	        gcm = GoogleCloudMessaging.getInstance(this);
	        (new UnregisterGCMAsyncTask()).execute("");
    	}
	}
    
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is null, the app needs to register.
     *
     * @return registration ID, or null if there is no existing
     *         registration ID or the app version changed.
     */
    private String getRegistrationId() {
        String registrationId = SharedPreferencesManager.getPreference(this, "registration_id");
        if (registrationId == null || registrationId.length() == 0) {
            Logger.i(this, "Registration not found.");
            registrationId = null;
        } else {
            // A registration saved under another build is treated as absent. For example, saved
            // appVersion 3 against current version code 4 gives null, so registerForPN registers
            // again.
            int registeredVersion = SharedPreferencesManager.getInt(this, "appVersion");
            int currentVersion = AppUtils.getVersionCode(this);
            if (registeredVersion != currentVersion) {
                Logger.i(this, "App version changed.");
                registrationId = null;
            }
        }
        return registrationId;
    }
    
    /**
     * Sends the registration ID to the application server over HTTP
     */
    private boolean sendGCMInfoToBO(GCMDevice gcmDevice) {
    	// Builds a GET request with the device id as a query value; GCMDevice.checkResponse
    	// decides from the reply whether the server accepted it.
    	final String url = 	"http://surf.example/api/NotificationAppleSubscriptions/Get" + 
    						"?DeviceId=" + gcmDevice.deviceId + 
    						"&deviceType=Android";
    	Logger.i(this, "[SERVER]Posting on '%s'...", url);
    	String response = ServerManager.connecServerWithUrl(url);
    	return gcmDevice.checkResponse(response);
    }
    
    /**
     * Registration runs off the main thread because gcm.register and the server call block on the
     * network. Preferences are written only when the server accepts the device; any other outcome
     * returns false, and the next resume tries again.
     */
    private class RegisterGCMAsyncTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Logger.d(MProSurfActivity.this, "[onPreExecute]");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// params[0] is the sender id passed by registerForPN.
			Logger.d(this, "[doInBackground]" + params[0]);
			try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(MProSurfActivity.this);
                }
                String regid = gcm.register(params[0]);
                Logger.i(this, "The device is registered with id '%s'.", regid);

                // Persist the regID - no need to register again.
               if (sendGCMInfoToBO(new GCMDevice(regid))){
                
	               Logger.i(this, "Saving registration ID and app version.");
	               SharedPreferencesManager.savePreference(MProSurfActivity.this, "registration_id", regid);
	               SharedPreferencesManager.saveInt(MProSurfActivity.this, "appVersion", AppUtils.getVersionCode(MProSurfActivity.this));
	               SharedPreferencesManager.saveBool(MProSurfActivity.this, "registered_once", true);
	               return true;
                }
            } catch (IOException ex) {
               // An IOException from GCM or from the server call leaves the preferences unchanged
               // and yields false.
               ex.printStackTrace();
            }
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Only logs the outcome; nothing else reacts to a failed registration.
			Logger.i(this, "Device registered %s.", result ? "successfully" : "with error");
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Logger.d(MProSurfActivity.this, "[onCancelled]");
		}
    }
    
    /**
     * Unregistration also blocks on the network and runs in the background. The saved id and
     * version are reset only after gcm.unregister returns without an IOException.
     */
    private class UnregisterGCMAsyncTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Logger.d(MProSurfActivity.this, "[onPreExecute]");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Logger.d(this, "[doInBackground]" + params[0]);
			try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(MProSurfActivity.this);
                }
                gcm.unregister();
                Logger.i(this, "Device unregistered successfully.");

                // Clear saved properties
                SharedPreferencesManager.savePreference(MProSurfActivity.this, "registration_id", "");
                // A version of 0 together with an empty id makes getRegistrationId report that no
                // registration exists.
                SharedPreferencesManager.saveInt(MProSurfActivity.this, "appVersion", 0);
                return true;
            } catch (IOException ex) {
               ex.printStackTrace();
            }
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Logger.d(MProSurfActivity.this, "[onCancelled]");
		}
    }
    
    /**
     * Locks the UI, downloads the stages, and then unlocks early so the drawer can fill while the
     * three ranking downloads continue. The result is true only if every download succeeded.
     */
    private class UpdateStagesInfoAsyncTask extends AsyncTask<String, Integer, Boolean> {
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Logger.d(MProSurfActivity.this, "[onPreExecute]" + this);
			lockUI();
		}
    	
		@Override
		protected Boolean doInBackground(String... params) {
			Logger.d(MProSurfActivity.this, "[doInBackground]" + params[0] + " " + this);
			boolean status = true;
			SharedPreferencesManager.getPreference(MProSurfActivity.this, "raking_timestamp");
			SharedPreferencesManager.getPreference(MProSurfActivity.this, "stage_timestamp");
			
			// Stages
			StagesController controller = new StagesController(MProSurfActivity.this);
			// The &= operator with boolean operands does not short-circuit, so every later update
			// still runs after an earlier one fails.
			status &= controller.update();
			
			// updateStages has to be called on the main thread because the AsyncQueryHandler it
			// creates delivers its callback on the creating thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateStages();
					unlockUI();	
				}
			});
			
			RankingController rankingController = new RankingController(MProSurfActivity.this);
			
			// Men
			status &= rankingController.update("year=" + MocheDateUtils.getCurrentYear() + "&gender=M", true);
			
			// Women
			status &= rankingController.update("year=" + MocheDateUtils.getCurrentYear() + "&gender=F", false);

			// Weekly
			status &= rankingController.update("year=" + MocheDateUtils.getCurrentYear() + "W" + "&gender=M", false);
			return status;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Logger.d(MProSurfActivity.this, "[onPostExecute]Data downloaded " + (result ? "successfully." : "with error.") + " ");
			// Unlocks again at the end, and onCancelled does the same, so a cancelled or finished
			// task never leaves the UI locked.
			unlockUI();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Logger.d(MProSurfActivity.this, "[onCancelled]");
			unlockUI();
		}
    }
}
