/*
 * Checks ViewVideoInFroyo, an AsyncTask that takes a video URL and an HttpClient and passes the
 * URL to play to onPostExecute. When the video URL redirects to a target that answers 200, the
 * target is returned. When the redirect names an unknown scheme, the original URL comes back.
 */
package pt.sapo.mobile.android.sapokit.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpHandler;
import leagueserver.LeagueServer;
import leagueserver.LeagueServerRule;
import org.apache.http.client.HttpClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pt.sapo.mobile.android.sapokit.http.HttpClientConfigurationV2;
import pt.sapo.mobile.android.sapokit.http.MyHttpClient;

@RunWith(RobolectricTestRunner.class)
public class ViewVideoInFroyoTest {

    @Rule public LeagueServerRule league = new LeagueServerRule();

    static HttpHandler redirect(String location) {
        // Answers 302 with the given Location and an empty body.
        return ex -> {
            ex.getResponseHeaders().add("Location", location);
            LeagueServer.send(ex, 302, "text/plain", "");
        };
    }

    private String resolve(String video) throws Exception {
        // With false the client does not follow redirects itself, so the 302 reaches the task.
        HttpClient client = MyHttpClient.getInstance(HttpClientConfigurationV2.getInstance(RuntimeEnvironment.getApplication()))
                .getHttpClient(false);
        String[] result = new String[1];
        boolean[] done = new boolean[1];
        new ViewVideoInFroyo(video, client) {
            @Override
            protected void onPostExecute(String url) {
                // onPostExecute runs on the main looper, which is why the loop below idles it
                // until the flag is set.
                result[0] = url;
                done[0] = true;
            }
        }.execute();
        // Up to 500 rounds of 10 ms, about five seconds, before the assertion fails.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done[0]);
        return result[0];
    }

    @Test
    public void redirectAnswering200IsTakenAndAFailingOneKeepsTheVideo() throws Exception {
        league.server.route("/v/ok", redirect("http://videos.example/final.mp4"));
        league.server.route("/final.mp4", ex -> LeagueServer.send(ex, 200, "video/mp4", ""));
        // HttpClient has no scheme registered for "nosuch", so the follow-up request fails and the
        // task falls back to its input.
        league.server.route("/v/bad", redirect("nosuch://videos.example/final.mp4"));
        assertEquals("http://videos.example/final.mp4", resolve("http://videos.example/v/ok"));
        assertEquals("http://videos.example/v/bad", resolve("http://videos.example/v/bad"));
    }
}
