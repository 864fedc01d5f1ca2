/*
 * Runs NotificationTask against the rule's server through an HTTP proxy, and checks how it agrees
 * with other apps by broadcast before posting. The task fetches the messages for the device's
 * ANDROID_ID and broadcasts an ASK listing their ids and its own application code. After five
 * seconds of looper time it posts a notification for each id no one denied. Ids it shows are
 * recorded, so a later ASK from another app gets a denial back. Results are read from the
 * Robolectric shadows of the notification manager and of the application's sent broadcasts.
 */
package pt.sapo.mobile.android.sapokit.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.List;

import leagueserver.LeagueServerRule;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NotificationTaskTest {

    @Rule public LeagueServerRule league = new LeagueServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksInline() {
        // AsyncTask work now runs on the calling thread, so execute finishes the fetch and the ASK
        // before returning. Only the delayed step still waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs the task for a device against the stand-in back office. */
    private void runTask(String androidId) {
        // The device id is read from secure settings; null means no id, and the last test shows
        // that then nothing is fetched.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        NotificationTaskInput input = new NotificationTaskInput();
        input.activity = app;
        input.context = app;
        // The messaging URL comes from the library's resources. The proxy set just below sends
        // that request to the local server whatever host the URL names.
        input.url = app.getString(pt.sapo.mobile.android.sapokit.backoffice.R.string.bo_messaging_url);
        input.httpClient = new DefaultHttpClient();
        input.httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                new HttpHost("127.0.0.1", league.server.getPort()));
        new NotificationTask().execute(input);
    }

    /**
     * Builds the same extras layout the task's ASK uses: TotalIds, then one int per index under
     * the keys "0", "1" and so on, plus ApplicationCode. Replies to an ASK are sent with that code
     * as their action.
     */
    private static void broadcast(String action, String applicationCode, int... ids) {
        Intent intent = new Intent(action).putExtra("TotalIds", ids.length);
        for (int i = 0; i < ids.length; i++) {
            intent.putExtra(String.valueOf(i), ids[i]);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra("ApplicationCode", applicationCode));
    }

    private Notification notification(int id) {
        // Null when no notification was posted under that id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private int notificationCount() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private static void waitFiveSeconds() {
        // Moves the main looper clock forward five seconds, which runs the task's delayed posting
        // step; a plain idle() runs only work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void asksOtherAppsThenShowsEachMessageOpeningItsUri() {
        runTask("a1f0c3d2e4b50001");

        // The first broadcast sent is the task's ASK, which lists 101 and 102 from the response
        // for this device id.
        Intent ask = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("pt.sapo.mobile.android.intent.action.ASK", ask.getAction());
        assertEquals(2, ask.getIntExtra("TotalIds", 0));
        assertEquals(101, ask.getIntExtra("0", 0));
        assertEquals(102, ask.getIntExtra("1", 0));
        assertEquals("pt.tmn.android.mprosurf.BROADCAST", ask.getStringExtra("ApplicationCode"));
        // Nothing is posted before the wait, which leaves time for denials to arrive.
        assertEquals(0, notificationCount());

        waitFiveSeconds();
        assertEquals(2, notificationCount());
        Notification first = notification(101);
        assertEquals("Etapa de Peniche", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A etapa de Peniche arranca amanhã às 8h.",
                first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Nova mensagem", first.tickerText.toString());
        // Each notification opens its own message link through an ACTION_VIEW intent.
        Intent open = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("http://league-portal.example/etapas/peniche"), open.getData());
        assertEquals(Uri.parse("http://league-portal.example/galeria"),
                shadowOf(notification(102).contentIntent).getSavedIntent().getData());

        // Shown with no denials, yet remembered: another app that asks later is denied.
        broadcast("pt.sapo.mobile.android.intent.action.ASK", "other.app.BROADCAST", 102);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The reply uses the asker's code as its action and lists only 102, the id this app
        // already showed.
        Intent denial = sent.get(sent.size() - 1);
        assertEquals("other.app.BROADCAST", denial.getAction());
        assertEquals(102, denial.getIntExtra("0", 0));
    }

    @Test
    public void doesNotShowAnIdThatAnotherAppDenies() {
        runTask("a1f0c3d2e4b50001");
        // A reply on the task's own code with a null ApplicationCode denies 102, so only 101 is
        // posted.
        broadcast("pt.tmn.android.mprosurf.BROADCAST", null, 102);
        waitFiveSeconds();

        assertEquals(1, notificationCount());
        assertNull(notification(102));
    }

    @Test
    public void readsASingleMessageGivenAsAnObject() {
        // For this device the response holds a single message given as an object, not a list, and
        // that message is still shown.
        runTask("a1f0c3d2e4b50002");
        waitFiveSeconds();

        assertEquals(1, notificationCount());
        assertEquals("Ranking", notification(201).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void skipsAnIdKnownHereAndDeniedByAnotherAppAndStoresTheOther() {
        // Another app asked about 101 before: this app remembers it.
        broadcast("pt.sapo.mobile.android.intent.action.ASK", "other.app.BROADCAST", 101);
        shadowOf(Looper.getMainLooper()).idle();

        runTask("a1f0c3d2e4b50001");
        // Within the 5 s, that app answers with a denial for 101.
        broadcast("pt.tmn.android.mprosurf.BROADCAST", null, 101);
        waitFiveSeconds();

        assertEquals(1, notificationCount());
        assertNull(notification(101));
        assertEquals("Galeria nova", notification(102).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // 102 is stored as shown, and the stored answer list is the empty string once the round
        // ends.
        assertTrue(Utils.retrieveNotificationList(app).contains("\"102\""));
        assertEquals("", Utils.retrieveAnswerList(app));
    }

    @Test
    public void withoutAndroidIdNothingIsFetched() {
        runTask(null);
        waitFiveSeconds();

        // No request reaches the server and nothing is posted.
        assertTrue(league.server.getRequests().isEmpty());
        assertEquals(0, notificationCount());
    }
}
