package leagueserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the back office's messaging service ({@code GET <bo_messaging_url>?deviceId=<ANDROID_ID>}).
 * It is not the real service: it answers the messages stored for that device id, one JSON object
 * per file in {@code messages/<deviceId>/} of the data folder (in name order), in the
 * {@code findMessageResponse.findMessageResult{number, messageList}} shape: a list when there are
 * several messages, the object itself when there is one, no list when there are none.
 */
public class MessagesHandler implements HttpHandler {

    private final File messagesDir;

    public MessagesHandler(LeagueServer server) {
        messagesDir = new File(server.getDataDir(), "messages");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String deviceId = query(exchange, "deviceId");
        List<String> messages = new ArrayList<>();
        File[] files = deviceId == null ? null : new File(messagesDir, new File(deviceId).getName()).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                messages.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim());
            }
        }
        String result = "\"number\": \"" + messages.size() + "\"";
        if (messages.size() == 1) {
            result += ", \"messageList\": " + messages.get(0);
        } else if (messages.size() > 1) {
            result += ", \"messageList\": [" + String.join(", ", messages) + "]";
        }
        LeagueServer.send(exchange, 200, "application/json",
                "{\"findMessageResponse\": {\"findMessageResult\": {" + result + "}}}");
    }

    /** The decoded value of a query parameter of the request, null when absent. */
    static String query(HttpExchange exchange, String name) throws UnsupportedEncodingException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }
}
