package leagueserver;

import org.junit.rules.ExternalResource;

import java.io.File;

/** Starts the league server stand-in on the sample data in stubs/data and points http at it. */
public class LeagueServerRule extends ExternalResource {

    public LeagueServer server;

    @Override
    protected void before() throws Throwable {
        server = LeagueServer.start(new File("stubs/data")).useAsProxy();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
