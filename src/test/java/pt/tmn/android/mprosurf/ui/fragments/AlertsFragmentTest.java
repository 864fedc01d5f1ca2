/*
 * Tests the alerts toggle. Setup makes AsyncTasks run inline, clears the active network, installs
 * a package under the name set below and marks the app as registered once. The toggle state then
 * follows the stored registration id. Switching on must send one subscribe request with that id
 * and store appVersion 15, and switching off must empty the id and set appVersion to 0. Each test
 * reopens the screen afterwards to check that the state outlives the launch.
 */
package pt.tmn.android.mprosurf.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ToggleButton;

import leagueserver.LeagueServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pt.ss.android.managers.SharedPreferencesManager;
import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.ui.Screens;
import pt.tmn.android.mprosurf.ui.activities.MProSurfActivity;

@RunWith(RobolectricTestRunner.class)
public class AlertsFragmentTest {

    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    /**
     * The rule's server lists the requests the app sent, which the first test inspects and counts.
     */
    @Rule public LeagueServerRule league = new LeagueServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs each AsyncTask on the calling thread, so background work triggered by a click
        // finishes before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Setting the active network info to null means the launch sees no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // Registered once before, so launching does not retry the registration.
        SharedPreferencesManager.saveBool(app, "registered_once", true);
    }

    /** Launches the app and picks the alerts entry of the drawer. */
    private ToggleButton openAlerts() {
        MProSurfActivity activity = Screens.start(true);
        // Group 2 with child -1 is the alerts entry, the same one MProSurfActivityTest taps;
        // idling the looper next lets the switch take effect before the toggle is looked up.
        activity.onNavDrawerMenuSelected(2, -1);
        shadowOf(Looper.getMainLooper()).idle();
        return (ToggleButton) activity.findViewById(R.id.notificationsToggleButton);
    }

    @Test
    public void switchingOnRegistersTheDeviceAndStaysOn() {
        ToggleButton toggle = openAlerts();
        assertFalse(toggle.isChecked());

        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The id is read back from preferences after the click and must appear in the subscribe
        // url, followed by deviceType=Android.
        String id = SharedPreferencesManager.getPreference(app, "registration_id");
        assertTrue(league.server.getRequests().contains("http://surf.example/api/NotificationAppleSubscriptions/Get?DeviceId="
                + id + "&deviceType=Android"));
        assertEquals(15, SharedPreferencesManager.getInt(app, "appVersion"));
        // A new launch reads the stored registration and shows the toggle on.
        assertTrue(openAlerts().isChecked());
        // Exactly one request in total: the second launch sends nothing more.
        assertEquals(1, league.server.getRequests().size());
    }

    @Test
    public void switchingOffClearsTheId() {
        // A stored id and version before launch make the toggle start checked.
        SharedPreferencesManager.savePreference(app, "registration_id", "APA91old");
        SharedPreferencesManager.saveInt(app, "appVersion", 15);
        ToggleButton toggle = openAlerts();
        assertTrue(toggle.isChecked());

        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Switching off leaves an empty id and version 0, and the next launch shows the toggle
        // off.
        assertEquals("", SharedPreferencesManager.getPreference(app, "registration_id"));
        assertEquals(0, SharedPreferencesManager.getInt(app, "appVersion"));
        assertFalse(openAlerts().isChecked());
    }
}
