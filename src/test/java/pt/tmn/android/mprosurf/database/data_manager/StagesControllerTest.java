/*
 * Exercises StagesController.update against the server that LeagueServerRule runs, and reads the
 * results back through DBProvider's stage table. The first test seeds two old rows and runs
 * update. It then checks the request URL, the four rows that take the seeded rows' place, the
 * live-stage query, the saved timestamp and the change notification. The second test sends HTTP to
 * a socket that drops every connection, and checks that the failed update keeps the seeded row and
 * saves no timestamp. insertStage writes rows by hand, and stages reads them back ordered by
 * start_date.
 */
package pt.tmn.android.mprosurf.database.data_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import leagueserver.LeagueServerRule;
import pt.ss.android.datatypes.DateUtils;
import pt.ss.android.managers.SharedPreferencesManager;
import pt.tmn.android.mprosurf.database.model.Stage;
import pt.tmn.android.mprosurf.providers.DBProvider;
import pt.tmn.android.mprosurf.utils.MocheDateUtils;

@RunWith(RobolectricTestRunner.class)
public class StagesControllerTest {

    @Rule
    public LeagueServerRule league = new LeagueServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void updateReplacesTheStoredStagesWithThisYearsStages() {
        insertStage("Etapa 1 Ericeira");
        insertStage("Etapa de 2001");
        // The count is taken after the seeding inserts, which also notify, so index notified below
        // is the first notification raised by update.
        int notified = shadowOf(context.getContentResolver()).getNotifiedUris().size();

        assertTrue(new StagesController(context).update());

        assertTrue(league.server.getRequests().get(0).startsWith(
                "http://stages.example/api/MobileStages/GetAllStagesByYear?year=" + MocheDateUtils.getCurrentYear() + "&cachehack="));
        List<Stage> stages = stages(null);
        // The seeded rows are gone: they have no start_date and would sort first, but the first
        // row now carries downloaded info instead of the seeded text.
        assertEquals(4, stages.size());
        assertEquals("Etapa 1 Ericeira", stages.get(0).stageName);
        assertTrue(stages.get(0).stageInfo.startsWith("A primeira etapa"));
        Stage live = stages.get(1);
        assertEquals("Etapa 2 Peniche", live.stageName);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The served start date is relative to today: it is yesterday at 08:00:00 in yyyy-MM-dd
        // HH:mm:ss form, so the stage has already started whenever the test runs.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()) + " 08:00:00", live.startDate);
        assertEquals("1102", live.galleryNodeId);
        assertEquals("http://surf.example/live/etapa-2/geral.html", live.scoreboardGeralLink);

        // MProSurfActivity.checkLiveStream's query finds the live stage.
        String now = DateUtils.formaterSQLLITE.format(new Date());
        // Only a stage whose start_date and end_date bracket the current time matches, compared as
        // text in the same yyyy-MM-dd HH:mm:ss form.
        List<Stage> liveNow = stages("datetime('" + now + "') BETWEEN start_date AND end_date");
        assertEquals(1, liveNow.size());
        assertEquals("Etapa 2 Peniche", liveNow.get(0).stageName);

        assertFalse(SharedPreferencesManager.getPreference(context, "stage_timestamp").isEmpty());
        // Writes notify the table's URI, so the drawer's and calendar's loaders reload.
        assertEquals(DBProvider.STAGE_URI, shadowOf(context.getContentResolver()).getNotifiedUris().get(notified).uri);
    }

    @Test
    public void failedDownloadLeavesTheStoredStages() throws Exception {
        insertStage("Etapa de 2001");
        // A server that closes every connection without an answer.
        try (ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try {
                    while (true) {
                        // Each accepted connection is closed at once, so the client gets no HTTP
                        // answer; the loop ends when try-with-resources closes the socket and
                        // accept throws.
                        dropping.accept().close();
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
            // Sends HTTP through the dropping socket's port, so update gets no answer.
            System.setProperty("http.proxyPort", String.valueOf(dropping.getLocalPort()));

            assertFalse(new StagesController(context).update());
        }

        // The seeded row is still first, so the failed update deleted nothing.
        assertEquals("Etapa de 2001", stages(null).get(0).stageName);
        // An empty preference means update saved no timestamp on failure.
        assertEquals("", SharedPreferencesManager.getPreference(context, "stage_timestamp"));
    }

    private void insertStage(String name) {
        ContentValues values = new ContentValues();
        values.put(Stage.STAGE_NAME, name);
        values.put(Stage.STAGE_INFO, "antiga");
        context.getContentResolver().insert(DBProvider.STAGE_URI, values);
    }

    private List<Stage> stages(String selection) {
        List<Stage> stages = new ArrayList<>();
        // Rows without start_date sort first, since SQLite orders NULL before values in ascending
        // order.
        try (Cursor c = context.getContentResolver().query(DBProvider.STAGE_URI, null, selection, null, "start_date ASC")) {
            while (c.moveToNext()) {
                stages.add(Stage.getObject(c));
            }
        }
        return stages;
    }
}
