package leagueserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the back office's stages service
 * ({@code GET http://stages.example/api/MobileStages/GetAllStagesByYear?year=Y}); not the real
 * service. Answers the JSON list of {@code Stage}s stored in {@code stages/<year>.json} of the
 * data folder (or {@code stages/Y.json} for this year, see {@link SampleData}), with its dates
 * filled in; an empty list for a year with no stages.
 */
public class StagesHandler implements HttpHandler {

    private final File stagesDir;

    public StagesHandler(LeagueServer server) {
        stagesDir = new File(server.getDataDir(), "stages");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = SampleData.findByYear(stagesDir, SampleData.query(exchange, "year"), ".json");
        LeagueServer.send(exchange, 200, "application/json; charset=utf-8", file == null ? "[]" : SampleData.read(file));
    }
}
