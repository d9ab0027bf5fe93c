/*
 * Stand-in for the pet-creation server (https://localhost in the README's builds), a server that is
 * not rebuilt here. GET /api/pets/config tells the page what it takes; POST /api/pets/jobs makes a
 * job with a UUID and a 43-character token; the job's GET, DELETE, confirm and retry need that token
 * in X-Pet-Token, and preview and sprites answer small PNG images drawn for the job and its attempt.
 * While hold is set, every call waits for it before it is answered.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PetStub {
    private static final Pattern JOB = Pattern.compile("/api/pets/jobs/([0-9a-f-]{36})(?:/(\\w+))?");
    private static final int FRAMES = 4, SIZE = 32;
    /** id → the job's token and what the server tells of it. */
    private static final Map<String, Job> jobs = new ConcurrentHashMap<>();

    /** While set, calls wait for it (at most 30 s); each waiting call releases one permit of held. */
    public static volatile CountDownLatch hold;
    public static final Semaphore held = new Semaphore(0);

    private record Job(String token, JSONObject state) {}

    static void clear() {
        jobs.clear();
        hold = null;
        held.drainPermits();
    }

    static void handle(HttpExchange exchange) throws Exception {
        CountDownLatch gate = hold;
        if (gate != null) {
            held.release();
            gate.await(30, TimeUnit.SECONDS);
        }
        String path = exchange.getRequestURI().getRawPath(), method = exchange.getRequestMethod();
        if ("GET".equals(method) && "/api/pets/config".equals(path)) {
            StubServer.json(exchange, 200, new JSONObject().put("frames", FRAMES).put("size", SIZE)
                    .put("formats", new JSONArray().put("image/png")));
            return;
        }
        if ("POST".equals(method) && "/api/pets/jobs".equals(path)) {
            JSONObject request;
            try {
                request = new JSONObject(new String(StubServer.body(exchange), StandardCharsets.UTF_8));
            } catch (JSONException notJson) {
                StubServer.error(exchange, 400, "invalid_json");
                return;
            }
            String id = UUID.randomUUID().toString(), token = StubServer.random(32);
            JSONObject state = new JSONObject().put("id", id).put("name", request.optString("name"))
                    .put("status", "preview").put("attempt", 1);
            jobs.put(id, new Job(token, state));
            StubServer.json(exchange, 201, new JSONObject(state.toString()).put("token", token));
            return;
        }
        Matcher matcher = JOB.matcher(path);
        Job job = matcher.matches() ? jobs.get(matcher.group(1)) : null;
        if (job == null) {
            StubServer.error(exchange, 404, "not_found");
            return;
        }
        if (!job.token.equals(exchange.getRequestHeaders().getFirst("X-Pet-Token"))) {
            StubServer.error(exchange, 401, "invalid_token");
            return;
        }
        String action = method + " " + (matcher.group(2) == null ? "" : matcher.group(2));
        switch (action) {
            case "GET " -> StubServer.json(exchange, 200, job.state);
            case "DELETE " -> {
                jobs.remove(matcher.group(1));
                StubServer.send(exchange, 204, null, new byte[0]);
            }
            case "POST confirm" -> StubServer.json(exchange, 200, job.state.put("status", "confirmed"));
            case "POST retry" -> StubServer.json(exchange, 200, job.state.put("status", "preview")
                    .put("attempt", job.state.getInt("attempt") + 1));
            case "GET preview" -> StubServer.send(exchange, 200, "image/png", draw(job, 1));
            case "GET sprites" -> StubServer.send(exchange, 200, "image/png", draw(job, FRAMES));
            default -> StubServer.error(exchange, 404, "not_found");
        }
    }

    /** The pet: a square in the job's own colour, one step higher in each frame, on white. */
    private static byte[] draw(Job job, int frames) throws Exception {
        byte[] seed = MessageDigest.getInstance("SHA-256").digest((job.state.getString("id") + "/"
                + job.state.getInt("attempt")).getBytes(StandardCharsets.UTF_8));
        Color colour = new Color(seed[0] & 0x7f, seed[1] & 0x7f, seed[2] & 0x7f);
        BufferedImage image = new BufferedImage(SIZE * frames, SIZE, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < SIZE * frames; x++) {
            for (int y = 0; y < SIZE; y++) {
                int frame = x / SIZE, left = x % SIZE, top = y + frame * 2;
                boolean pet = left >= 8 && left < 24 && top >= 12 && top < 28;
                image.setRGB(x, y, pet ? colour.getRGB() : Color.WHITE.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
