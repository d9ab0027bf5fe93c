/*
 * Stand-in for the Vexis sign-in server (realm "main" of https://id.login.example), a sign-in
 * service that is not rebuilt here. auth plays the browser's signed-in user: it checks the client,
 * the redirect and the S256 challenge and answers 302 to the redirect with a fresh code, the state
 * and iss. token exchanges a code, checking the verifier against its challenge, or a live refresh
 * token (which it replaces) for a JWT-shaped access token, a new refresh token and expires_in.
 * Unknown or revoked grants get 400 invalid_grant; revoke ends a refresh token.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class VexisStub {
    public static final String ISSUER = "https://id.login.example/realms/main";
    /** The user signed in at the browser. */
    public static final String SUBJECT = "5f0c2a9e-7d41-4b8e-9c3a-2e6f1d8b4a70";
    public static final String USER = "anna";
    private static final String CLIENT = "YOUR_CLIENT_ID";
    private static final String REDIRECT = "ru.lanvelor.cycle:/oauth2redirect";
    private static final String BASE = "/realms/main/protocol/openid-connect/";

    /** Seconds an access token lives; a test shortens it to make the app refresh first. */
    public static volatile long expiresIn = 300;
    /** code → its S256 challenge; refresh token → subject; access token → subject and expiry. */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private static final Map<String, Access> accessTokens = new ConcurrentHashMap<>();

    private static final AtomicInteger refreshes = new AtomicInteger();

    private record Access(String subject, long expires) {}

    static void clear() {
        expiresIn = 300;
        codes.clear();
        refreshTokens.clear();
        accessTokens.clear();
        refreshes.set(0);
    }

    /** How many refresh tokens are live. */
    public static int live() { return refreshTokens.size(); }

    /** How many refresh tokens were exchanged. */
    public static int refreshes() { return refreshes.get(); }

    /** Revokes every refresh token, as a sign-out elsewhere or an administrator would. */
    public static void revokeAll() { refreshTokens.clear(); }

    /** The subject of a live access token, or null. */
    static String subject(String access) {
        Access value = access == null ? null : accessTokens.get(access);
        return value == null || System.currentTimeMillis() >= value.expires ? null : value.subject;
    }

    static void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
        if ("GET".equals(method) && (BASE + "auth").equals(path)) {
            auth(exchange, StubServer.decode(exchange.getRequestURI().getRawQuery()));
            return;
        }
        if (!"POST".equals(method) || !path.startsWith(BASE)) {
            StubServer.error(exchange, 404, "not_found");
            return;
        }
        Map<String, String> form = StubServer.decode(
                new String(StubServer.body(exchange), StandardCharsets.UTF_8));
        if (!CLIENT.equals(form.get("client_id"))) {
            StubServer.error(exchange, 401, "invalid_client");
        } else if ((BASE + "token").equals(path)) {
            token(exchange, form);
        } else if ((BASE + "revoke").equals(path)) {
            refreshTokens.remove(String.valueOf(form.get("token")));
            StubServer.send(exchange, 200, null, new byte[0]);
        } else {
            StubServer.error(exchange, 404, "not_found");
        }
    }

    private static void auth(HttpExchange exchange, Map<String, String> query) throws Exception {
        String state = query.get("state"), challenge = query.get("code_challenge");
        if (!"code".equals(query.get("response_type")) || !CLIENT.equals(query.get("client_id"))
                || !REDIRECT.equals(query.get("redirect_uri")) || state == null || challenge == null
                || !"S256".equals(query.get("code_challenge_method"))) {
            StubServer.error(exchange, 400, "invalid_request");
            return;
        }
        String code = StubServer.random(32);
        codes.put(code, challenge);
        exchange.getResponseHeaders().set("Location", REDIRECT + "?code=" + code + "&state="
                + URLEncoder.encode(state, StandardCharsets.UTF_8) + "&iss="
                + URLEncoder.encode(ISSUER, StandardCharsets.UTF_8));
        StubServer.send(exchange, 302, null, new byte[0]);
    }

    private static void token(HttpExchange exchange, Map<String, String> form) throws Exception {
        String subject = null;
        if ("authorization_code".equals(form.get("grant_type"))) {
            String challenge = codes.remove(String.valueOf(form.get("code")));
            String verifier = form.get("code_verifier");
            if (challenge != null && verifier != null && REDIRECT.equals(form.get("redirect_uri"))
                    && challenge.equals(StubServer.base64(MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII))))) subject = SUBJECT;
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            subject = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (subject != null) refreshes.incrementAndGet();
        } else {
            StubServer.error(exchange, 400, "unsupported_grant_type");
            return;
        }
        if (subject == null) {
            StubServer.error(exchange, 400, "invalid_grant");
            return;
        }
        long now = System.currentTimeMillis(), lifetime = expiresIn;
        String claims = new JSONObject().put("iss", ISSUER).put("sub", subject)
                .put("preferred_username", USER).put("iat", now / 1000)
                .put("exp", now / 1000 + lifetime).toString();
        String access = StubServer.base64("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + StubServer.base64(claims.getBytes(StandardCharsets.UTF_8)) + "." + StubServer.random(32);
        String refresh = StubServer.random(32);
        accessTokens.put(access, new Access(subject, now + lifetime * 1000));
        refreshTokens.put(refresh, subject);
        StubServer.json(exchange, 200, new JSONObject().put("access_token", access)
                .put("refresh_token", refresh).put("token_type", "Bearer").put("expires_in", lifetime));
    }
}
