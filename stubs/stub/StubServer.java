/*
 * The one HTTPS stand-in server, in-process on 127.0.0.1:443, for the hosts the app calls:
 * id.login.example (Vexis sign-in, VexisStub), app.example (Ana API, AnaStub) and localhost (pet
 * server, PetStub). stubs/hosts maps the names to 127.0.0.1 and
 * stubs/stub.p12 holds its key and certificate (SAN for the names), which the test JVM trusts.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;

    /** Starts the server once, and forgets what the stand-ins were told before. */
    public static synchronized void start() throws Exception {
        VexisStub.clear();
        AnaStub.clear();
        PetStub.clear();
        if (server != null) return;
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stub.p12")) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        // Under Robolectric this is the default provider's (Conscrypt); SunJSSE fails there.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (exchange) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "");
                if ("id.login.example".equals(host)) VexisStub.handle(exchange);
                else if ("app.example".equals(host)) AnaStub.handle(exchange);
                else if ("localhost".equals(host)) PetStub.handle(exchange);
                else error(exchange, 404, "unknown host");
            } catch (IOException hungUp) {
                // The client went away first, as a cancelled call does.
            } catch (Exception failure) {
                failure.printStackTrace();
            }
        });
        server.start();
    }

    static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return base64(value);
    }

    /** base64url without padding, as tokens and PKCE use it. */
    static String base64(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** Decodes a query string or a form body; a repeated name keeps its last value. */
    static Map<String, String> decode(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    static void error(HttpExchange exchange, int status, String error) throws Exception {
        json(exchange, status, new JSONObject().put("error", error));
    }

    static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
