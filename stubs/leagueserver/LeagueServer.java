package leagueserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the league's back office and the other fixed hosts the app calls (stages,
 * rankings, gallery, news and video feeds, images, push subscriptions, back-office messages,
 * ads and reports). It is not the real service: a small HTTP server on 127.0.0.1 that does
 * that work on the files of a data folder. The app's fixed {@code http://} URLs reach it
 * through the JVM's {@code http.proxyHost}/{@code http.proxyPort} ({@link #useAsProxy()}),
 * so every request arrives as a proxy request whose URI is the whole URL.
 */
public class LeagueServer {

    private final HttpServer server;
    private final File dataDir;
    private final Map<String, HttpHandler> routes = new LinkedHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private LeagueServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::dispatch);
        // Routes: path prefix (after "//" is folded to "/") -> handler. Longest prefix wins.
        route("/api/NotificationAppleSubscriptions/Get", new PushSubscriptionHandler());
        route("/Messaging/findMessage", new MessagesHandler(this));
        route("/api/MobileStages/GetAllStagesByYear", new StagesHandler(this));
        route("/api/Ranking/GetRanking", new RankingsHandler(this));
        route(GalleryHandler.PREFIX, new GalleryHandler(this));
        route("/", new FileHandler(this));
        route("/mediaplayer/", new MediaPlayerHandler(this));
    }

    /** Starts a server on a free port of 127.0.0.1 serving the given data folder. */
    public static LeagueServer start(File dataDir) throws IOException {
        LeagueServer s = new LeagueServer(dataDir);
        s.server.start();
        return s;
    }

    public void route(String pathPrefix, HttpHandler handler) {
        routes.put(pathPrefix, handler);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public File getDataDir() {
        return dataDir;
    }

    /** Every request's whole URL, in the order they came. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Sends this JVM's plain http requests to this server. */
    public LeagueServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.setProperty("http.nonProxyHosts", "");
        return this;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** The request's path with a doubled leading slash folded. */
    public static String path(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path == null || path.isEmpty() ? "/" : path.replaceAll("^/+", "/");
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String path = path(exchange);
        String best = null;
        for (String prefix : routes.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        try {
            if (best == null) {
                send(exchange, 404, "text/plain", "not found");
            } else {
                routes.get(best).handle(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
