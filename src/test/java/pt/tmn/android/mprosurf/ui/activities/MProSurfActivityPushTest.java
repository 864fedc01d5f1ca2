/*
 * Checks push registration at MProSurfActivity launch against the league test server, whose
 * request log is shared by all launches in a test. setUp runs AsyncTask work inline and removes
 * the active network. installPlayServices adds the Play Services package, and launch starts the
 * screen through Screens and returns the log so far. The tests check a first registration and its
 * saved flags, renewal when the stored appVersion differs, and that no request is made without
 * Play Services.
 */
package pt.tmn.android.mprosurf.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.List;

import leagueserver.LeagueServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pt.tmn.android.mprosurf.ui.Screens;
import pt.ss.android.managers.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class MProSurfActivityPushTest {

    @After
    public void closeScreens() {
        // Closes the started screens so their pending work delivers to no later test.
        Screens.closeAll();
    }

    private static final String SUBSCRIPTION = "http://surf.example/api/NotificationAppleSubscriptions/Get?DeviceId=";

    @Rule public LeagueServerRule league = new LeagueServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // AsyncTask work runs on the calling thread, so registration finishes within the idle in
        // launch.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // No active network from the start, yet the registration request is still expected below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Registration depends on this package being installed, as the last test shows.
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    private List<String> launch() {
        Screens.start(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The list is cumulative, so the sizes below count every launch in the test.
        return league.server.getRequests();
    }

    @Test
    public void launchRegistersUntilTheBackOfficeAcceptedOnce() {
        installPlayServices();
        assertEquals(1, launch().size());
        String id = SharedPreferencesManager.getPreference(app, "registration_id");
        // The request carries the stored registration id and deviceType=Android.
        assertEquals(SUBSCRIPTION + id + "&deviceType=Android", league.server.getRequests().get(0));
        assertTrue(SharedPreferencesManager.getBool(app, "registered_once"));

        // Switched off later: launching again does not register.
        SharedPreferencesManager.savePreference(app, "registration_id", "");
        // Still one request in the log, so the second launch sent none.
        assertEquals(1, launch().size());
    }

    @Test
    public void anIdOfAnotherAppVersionIsRenewed() {
        installPlayServices();
        SharedPreferencesManager.savePreference(app, "registration_id", "APA91old");
        SharedPreferencesManager.saveInt(app, "appVersion", 15);
        // A stored id saved under appVersion 15 is kept, and nothing is sent.
        assertTrue(launch().isEmpty());

        SharedPreferencesManager.saveInt(app, "appVersion", 14);
        assertEquals(1, launch().size());
        assertNotEquals("APA91old", SharedPreferencesManager.getPreference(app, "registration_id"));
        // After renewing, the version is saved back as 15.
        assertEquals(15, SharedPreferencesManager.getInt(app, "appVersion"));

        // Registered once by now: the next update renews the id all the same.
        SharedPreferencesManager.saveInt(app, "appVersion", 14);
        // A second request appears in the log even though registered_once is set by now.
        assertEquals(2, launch().size());
    }

    @Test
    public void withoutPlayServicesNothingIsRegistered() {
        assertTrue(launch().isEmpty());
        // Without the package no request is sent and registered_once stays false.
        assertFalse(SharedPreferencesManager.getBool(app, "registered_once"));
    }
}
