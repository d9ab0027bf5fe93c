/*
 * Stand-in for the Ana API server (https://app.example), a whole server that is not rebuilt here.
 * It answers 401 unless X-Ana-Android-Authorization carries a live access token that VexisStub
 * issued, keeps per subject the last JSON written to each path (POST or PATCH), and answers a GET
 * with what is stored for its path, or {} when nothing is.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class AnaStub {
    /** subject → path → last JSON written there. */
    private static final Map<String, Map<String, String>> stored = new ConcurrentHashMap<>();

    static void clear() { stored.clear(); }

    static void handle(HttpExchange exchange) throws Exception {
        String bearer = exchange.getRequestHeaders().getFirst("X-Ana-Android-Authorization");
        String subject = bearer == null || !bearer.startsWith("Bearer ") ? null
                : VexisStub.subject(bearer.substring(7));
        if (subject == null) {
            StubServer.error(exchange, 401, "unauthorized");
            return;
        }
        Map<String, String> paths = stored.computeIfAbsent(subject, key -> new ConcurrentHashMap<>());
        String path = exchange.getRequestURI().getRawPath(), method = exchange.getRequestMethod();
        String body = "{}";
        if ("POST".equals(method) || "PATCH".equals(method)) {
            body = new String(StubServer.body(exchange), StandardCharsets.UTF_8);
            try {
                new JSONObject(body);
            } catch (JSONException notJson) {
                StubServer.error(exchange, 400, "invalid_json");
                return;
            }
            paths.put(path, body);
        } else if ("GET".equals(method)) {
            body = paths.getOrDefault(path, body);
        } else {
            StubServer.error(exchange, 405, "method_not_allowed");
            return;
        }
        StubServer.send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }
}
