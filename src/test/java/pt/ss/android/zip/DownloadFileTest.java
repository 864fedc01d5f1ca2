/*
 * Exercises both DownloadFile.download forms against the league server rule. One runs the progress
 * form inside a ProgressAsyncTask and checks the saved bytes, the published percentages and a
 * single request; the other passes a temp directory and a target whose parent folder is missing,
 * and expects an exception with nothing left in temp.
 */
package pt.ss.android.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import leagueserver.LeagueServer;
import leagueserver.LeagueServerRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pt.ss.android.server.ProgressAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileTest {

    @Rule public LeagueServerRule league = new LeagueServerRule();

    @Test
    public void savesTheFileAndPublishesProgress() throws Exception {
        byte[] body = new byte[5000];
        // Bytes cycle through all 256 values, so a chunk written at the wrong offset changes the
        // file.
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        league.server.route("/pack.zip", ex -> LeagueServer.send(ex, 200, "application/zip", body));
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pack.zip");
        List<Integer> progress = new ArrayList<>();
        // A one-element array, since the anonymous task can only capture effectively final locals
        // but must flag completion.
        boolean[] done = new boolean[1];
        new ProgressAsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Given the task itself so download can publish progress through it.
                DownloadFile.download(this, "http://files.example/pack.zip", target);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                progress.add(values[0]);
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        // Idling the main looper delivers onProgressUpdate and onPostExecute; the loop gives up
        // after 500 rounds.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done[0]);
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        // Progress comes in several steps, starting below 100 and ending at exactly 100.
        assertTrue(progress.size() > 1 && progress.get(0) < 100);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(1, league.server.getRequests().size());
    }

    @Test
    public void aFileThatCannotBeMovedToItsPathIsAnError() throws Exception {
        league.server.route("/foto.jpg", ex -> LeagueServer.send(ex, 200, "image/jpeg", new byte[] {1, 2, 3}));
        File temp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "temp");
        // temp must exist so that list() returns an array to count.
        temp.mkdirs();
        try {
            DownloadFile.download("http://files.example/foto.jpg", new File(temp, "falta/foto.jpg"), temp);
            fail();
        } catch (RuntimeException expected) {
        }
        // Nothing is left in temp, not even a falta folder.
        assertEquals(0, temp.list().length);
    }
}
