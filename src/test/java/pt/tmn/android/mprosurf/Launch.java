package pt.tmn.android.mprosurf;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import calendarprovider.CalendarProviderStandIn;
import leagueserver.LeagueServer;
import pt.tmn.android.mprosurf.ui.activities.MProSurfActivity;

/**
 * Starts the app in its host: the league server stand-in on 127.0.0.1 with the sample data in
 * stubs/data, the JVM's http proxy pointed at it, then MProSurfActivity from the manifest. Writes
 * target/launch.png and prints the texts on the screen. Not part of the normal test run:
 * {@code mvn -q test -Dtest=Launch} (add {@code -Dlaunch.offline=true} to start without network).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        LeagueServer server = LeagueServer.start(new File("stubs/data")).useAsProxy();
        try {
            // The device's calendar and its Google Play services, as a phone would have them.
            Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
            PackageInfo playServices = new PackageInfo();
            playServices.packageName = "com.google.android.gms";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
            if (Boolean.getBoolean("launch.offline")) {
                // A first start online stores the stages; then the network goes off and the app starts again.
                ActivityController<MProSurfActivity> first = Robolectric.buildActivity(MProSurfActivity.class).setup();
                settle(8000);
                first.pause().stop().destroy();
                ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
                shadowOf(cm).setActiveNetworkInfo(null);
                System.out.println("Network off.");
            }
            ActivityController<MProSurfActivity> controller =
                    Robolectric.buildActivity(MProSurfActivity.class).setup();
            MProSurfActivity activity = controller.get();
            settle(8000);
            System.out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());
            snap(activity, "launch");
            // The drawer, as a tap on the action bar's menu button opens it, then its news entry.
            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START);
            ((ExpandableListView) drawer.findViewById(R.id.menuListView)).expandGroup(1);
            settle(1000);
            snap(activity, "launch-drawer");
            drawer.closeDrawer(GravityCompat.START);
            activity.onNavDrawerMenuSelected(0, -1);
            settle(3000);
            snap(activity, "launch-news");
            System.out.println("Stages in the drawer: " + activity.getStages().size());
            System.out.println("Requests served by the league server stand-in:");
            for (String url : server.getRequests()) {
                System.out.println("  " + url);
            }
        } finally {
            server.stop();
        }
    }

    /** Writes target/NAME.png of the activity's window and prints the texts shown on it. */
    private static void snap(MProSurfActivity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath() + "; texts on it:");
        printTexts(decor);
    }

    /** Lets background downloads and queries finish, running what they post to the main thread. */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
