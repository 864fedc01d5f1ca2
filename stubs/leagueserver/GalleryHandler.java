package leagueserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the league gallery service
 * ({@code GET http://surf.league.example//api/LigaMocheGallery/GetDays/<nodeId>}); not the real
 * service. Answers the JSON list of {@code F6Media} ({@code images}: {@code id},
 * {@code thumbnailUrl}, {@code imageUrl}, {@code mobileImage}) stored in
 * {@code gallery/<nodeId>.json} of the data folder; 404 for an unknown node.
 */
public class GalleryHandler implements HttpHandler {

    static final String PREFIX = "/api/LigaMocheGallery/GetDays/";

    private final File galleryDir;

    public GalleryHandler(LeagueServer server) {
        galleryDir = new File(server.getDataDir(), "gallery");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String nodeId = LeagueServer.path(exchange).substring(PREFIX.length());
        File file = new File(galleryDir, new File(nodeId).getName() + ".json");
        if (nodeId.isEmpty() || !file.isFile()) {
            LeagueServer.send(exchange, 404, "text/plain", "no gallery");
        } else {
            LeagueServer.send(exchange, 200, "application/json; charset=utf-8", SampleData.read(file));
        }
    }
}
