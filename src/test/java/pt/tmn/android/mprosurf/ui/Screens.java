package pt.tmn.android.mprosurf.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.ui.activities.MProSurfActivity;

/** Drives the app's screens as a user would, for the screen tests. */
public final class Screens {

    /** Runs the main thread and lets background work go on until done holds. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Keeps running the main thread for a while, so work that background threads post runs too. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("a quiet moment", () -> System.currentTimeMillis() > end);
    }

    private static final List<ActivityController<MProSurfActivity>> STARTED = new ArrayList<>();

    public static MProSurfActivity start(boolean online) {
        if (!online) {
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                    .setActiveNetworkInfo(null);
        }
        STARTED.add(Robolectric.buildActivity(MProSurfActivity.class).setup());
        return STARTED.get(STARTED.size() - 1).get();
    }

    /**
     * Closes the started screens, so that their loaders and downloads still under way deliver to no
     * later test (whose content providers are new).
     */
    public static void closeAll() {
        for (ActivityController<MProSurfActivity> controller : STARTED) {
            controller.pause().stop().destroy();
        }
        STARTED.clear();
    }

    public static void insert(Uri uri, Object... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    /** Taps a drawer group (child -1) or, after opening its group, a child. */
    public static void tapMenu(MProSurfActivity activity, int group, int child) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.menuListView);
        long packed = ExpandableListView.getPackedPositionForGroup(group);
        if (child >= 0) {
            list.expandGroup(group);
            packed = ExpandableListView.getPackedPositionForChild(group, child);
        }
        list.performItemClick(null, list.getFlatListPosition(packed), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment shown(MProSurfActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static String title(ActionBarActivity activity) {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.titleTextView))
                .getText().toString();
    }

    public static boolean logoShown(ActionBarActivity activity) {
        return activity.getSupportActionBar().getCustomView().findViewById(R.id.logoImageView)
                .getVisibility() == View.VISIBLE;
    }

    /** Whether the analytics stand-in logged a screen view of that screen. */
    public static boolean tracked(String screen) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            if (item.msg.contains("&cd=" + screen + ",") && item.msg.contains("&t=screenview")) {
                return true;
            }
        }
        return false;
    }
}
