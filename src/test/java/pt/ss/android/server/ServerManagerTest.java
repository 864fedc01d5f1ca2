package pt.ss.android.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import leagueserver.LeagueServer;
import leagueserver.LeagueServerRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerTest {

    @Rule public LeagueServerRule league = new LeagueServerRule();

    @Test
    public void postJsonSendsJsonAndReturnsTheAnswer() throws Exception {
        // The handler echoes the request's Content-type header, a space and the body, so one
        // string shows what postJSON sent.
        league.server.route("/echo", ex -> LeagueServer.send(ex, 200, "application/json; charset=UTF-8",
                ex.getRequestHeaders().getFirst("Content-type") + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8")));
        String answer = ServerManager.postJSON("http://127.0.0.1:" + league.server.getPort() + "/echo",
                Collections.<String, Object>singletonMap("equipa", "Açores"));
        // The header is plain application/json, and the map becomes compact JSON with "Açores"
        // sent as UTF-8 bytes rather than escaped.
        assertEquals("application/json {\"equipa\":\"Açores\"}", answer);
    }

    @Test
    public void bytesComeOnlyWithStatus200() throws Exception {
        league.server.route("/bytes", ex -> LeagueServer.send(ex, 200, "application/octet-stream", new byte[] {1, 2, 3}));
        String base = "http://127.0.0.1:" + league.server.getPort();
        assertArrayEquals(new byte[] {1, 2, 3}, ServerManager.getBytesFromServer(base + "/bytes"));
        // A path without a route gets null back rather than an exception.
        assertNull(ServerManager.getBytesFromServer(base + "/nada"));
    }
}
