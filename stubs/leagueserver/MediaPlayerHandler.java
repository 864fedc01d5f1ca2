package leagueserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the media player's outside services: the VAST ad service, its tracking pixels, the
 * view report service and the video host's redirector and files. It is not the real service. Under
 * {@code /mediaplayer/}, on any host:
 * <ul>
 * <li>{@code vast?cpid=C} answers {@code ads/vast_C.xml} of the data folder ({@code ads/vast_default.xml}
 * for an empty cpid), an ad-less VAST document when none is stored;</li>
 * <li>{@code track...} and {@code report...} answer 200 with no body (the server's request log
 * records them);</li>
 * <li>{@code video/ID/...} redirects (302) to {@code /mediaplayer/media/ID.mp4} on the same host when
 * that file is stored, 404 otherwise;</li>
 * <li>{@code media/NAME} answers the file {@code ads/media/NAME}, 404 when not stored.</li>
 * </ul>
 */
public class MediaPlayerHandler implements HttpHandler {

    private static final String PREFIX = "/mediaplayer/";

    private final File adsDir;

    public MediaPlayerHandler(LeagueServer server) {
        adsDir = new File(server.getDataDir(), "ads");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = LeagueServer.path(exchange).substring(PREFIX.length());
        if (path.equals("vast")) {
            String cpid = MessagesHandler.query(exchange, "cpid");
            File vast = new File(adsDir, "vast_" + (cpid == null || cpid.isEmpty() ? "default" : new File(cpid).getName()) + ".xml");
            if (vast.isFile()) {
                LeagueServer.send(exchange, 200, "text/xml", Files.readAllBytes(vast.toPath()));
            } else {
                LeagueServer.send(exchange, 200, "text/xml", "<VAST version=\"3.0\"/>");
            }
        } else if (path.startsWith("track") || path.startsWith("report")) {
            LeagueServer.send(exchange, 200, "text/plain", "");
        } else if (path.startsWith("video/")) {
            String id = path.split("/")[1];
            if (media(id + ".mp4") != null) {
                exchange.getResponseHeaders().set("Location", "http://" + FileHandler.host(exchange) + PREFIX + "media/" + id + ".mp4");
                LeagueServer.send(exchange, 302, "text/plain", "");
            } else {
                LeagueServer.send(exchange, 404, "text/plain", "not found");
            }
        } else if (path.startsWith("media/") && media(path.substring("media/".length())) != null) {
            LeagueServer.send(exchange, 200, "video/mp4", Files.readAllBytes(media(path.substring("media/".length())).toPath()));
        } else {
            LeagueServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    /** The stored media file of that name, null when there is none. */
    private File media(String name) {
        File file = new File(new File(adsDir, "media"), name);
        return name.contains("..") || !file.isFile() ? null : file;
    }
}
