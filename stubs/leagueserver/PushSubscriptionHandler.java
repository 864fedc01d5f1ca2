package leagueserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the back office's push subscription service
 * ({@code GET /api/NotificationAppleSubscriptions/Get?DeviceId=...&deviceType=Android}). It is not
 * the real service: the server's request log ({@link LeagueServer#getRequests()}) is its record of
 * the subscribed devices; it replies with the JSON string {@code "SUCCESS"}, or 400 with
 * {@code "ERROR"} when the device id is missing.
 */
public class PushSubscriptionHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String deviceId = MessagesHandler.query(exchange, "DeviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            LeagueServer.send(exchange, 400, "application/json", "\"ERROR\"");
            return;
        }
        LeagueServer.send(exchange, 200, "application/json", "\"SUCCESS\"");
    }
}
