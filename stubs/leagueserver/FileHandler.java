package leagueserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the plain web hosts the app reads files from (the news feed, video feeds, images,
 * scoreboard pages, live streams); not the real sites. {@code http://host/path} answers the file
 * {@code files/<host>/<path>} of the data folder (for a folder, its {@code index.*} file) with a
 * Content-Type from its extension; text files get their {@link SampleData} dates filled in.
 * Requests to the image service's host go to {@link ImageServiceHandler}. 404 for anything not
 * stored.
 */
public class FileHandler implements HttpHandler {

    private final File filesDir;
    private final ImageServiceHandler imageService;

    public FileHandler(LeagueServer server) {
        filesDir = new File(server.getDataDir(), "files");
        imageService = new ImageServiceHandler(filesDir);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = host(exchange);
        if (ImageServiceHandler.HOST.equals(host)) {
            imageService.handle(exchange);
            return;
        }
        File file = find(filesDir, host, LeagueServer.path(exchange));
        if (file == null) {
            LeagueServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        String type = contentType(file.getName());
        if (type.startsWith("image/") || type.startsWith("video/") || type.equals("application/octet-stream")) {
            LeagueServer.send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            LeagueServer.send(exchange, 200, type + "; charset=utf-8", SampleData.read(file).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The request's host, from its whole URL or else from the Host header, without the port. */
    static String host(HttpExchange exchange) {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
        }
        return host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
    }

    /** The file stored for host and path, null when there is none. */
    static File find(File filesDir, String host, String path) {
        if (host == null || host.isEmpty() || path == null || path.contains("..")) {
            return null;
        }
        File file = new File(new File(filesDir, host), path);
        if (file.isDirectory()) {
            File[] index = file.listFiles((dir, name) -> name.startsWith("index."));
            if (index == null || index.length == 0) {
                return null;
            }
            Arrays.sort(index);
            file = index[0];
        }
        return file.isFile() ? file : null;
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "xml":
            case "rss": return "application/rss+xml";
            case "json": return "application/json";
            case "html":
            case "htm": return "text/html";
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }
}
