package leagueserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the back office's rankings service
 * ({@code GET http://rankings.example/api/Ranking/GetRanking?year=Y&gender=G}); not the real
 * service. Answers the JSON list of {@code Ranking}s stored in {@code rankings/<year>_<gender>.json}
 * of the data folder, the year as sent (the weekly form too: {@code 2026W_M.json}) or relative to
 * this one ({@code YW_M.json}, see {@link SampleData}); 404 when none is stored.
 */
public class RankingsHandler implements HttpHandler {

    private final File rankingsDir;

    public RankingsHandler(LeagueServer server) {
        rankingsDir = new File(server.getDataDir(), "rankings");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String gender = SampleData.query(exchange, "gender");
        File file = gender == null ? null
                : SampleData.findByYear(rankingsDir, SampleData.query(exchange, "year"), "_" + gender + ".json");
        if (file == null) {
            LeagueServer.send(exchange, 404, "text/plain", "no ranking");
        } else {
            LeagueServer.send(exchange, 200, "application/json; charset=utf-8", SampleData.read(file));
        }
    }
}
