/*
 * Exercises the shared MyHttpClient on the rule's server. getInstance returns the very same object
 * for two configurations built from the same context and timeout. getHttpClient(true) follows a
 * 301 from /old to /new and yields the final body, while a client built with false hands back the
 * 301 itself. That second client also registers an extra scheme name passed in as an array.
 */
package pt.sapo.mobile.android.sapokit.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import leagueserver.LeagueServer;
import leagueserver.LeagueServerRule;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyHttpClientTest {

    @Rule public LeagueServerRule league = new LeagueServerRule();

    @Test
    public void followsRedirectsOnlyWhenAskedAndTakesExtraSchemes() throws Exception {
        league.server.route("/old", ex -> {
            ex.getResponseHeaders().add("Location", "http://news.example/new");
            LeagueServer.send(ex, 301, "text/plain", "");
        });
        league.server.route("/new", ex -> LeagueServer.send(ex, 200, "text/plain", "nova"));
        Context context = RuntimeEnvironment.getApplication();
        MyHttpClient pool = MyHttpClient.getInstance(HttpClientConfigurationV2.getInstance(context, 6000));
        // assertSame proves that a second lookup with equal settings reuses the first instance
        // rather than building a new one.
        assertSame(pool, MyHttpClient.getInstance(HttpClientConfigurationV2.getInstance(context, 6000)));

        HttpResponse followed = pool.getHttpClient(true).execute(new HttpGet("http://news.example/old"));
        assertEquals("nova", EntityUtils.toString(followed.getEntity()));
        // false turns redirect following off, and "rtsp" is added to this client's scheme
        // registry.
        HttpClient direct = pool.getHttpClient(new String[] {"rtsp"}, false);
        HttpResponse moved = direct.execute(new HttpGet("http://news.example/old"));
        assertEquals(301, moved.getStatusLine().getStatusCode());
        // Consuming the entity of the unfollowed response releases its connection back to the
        // connection manager.
        EntityUtils.consume(moved.getEntity());
        // The extra scheme is only checked for presence in the registry; no request uses it.
        assertNotNull(direct.getConnectionManager().getSchemeRegistry().get("rtsp"));
    }
}
