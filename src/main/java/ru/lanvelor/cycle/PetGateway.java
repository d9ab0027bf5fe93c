/*
 * Forwards a fixed set of pet-job API calls to one configured HTTPS origin, checking method, path,
 * token and body size before any connection opens. request() takes one of four permits, opens the
 * connection, registers it under the caller's id so cancel() or close() can disconnect it, and
 * arms a 180-second timer. A one-shot release unregisters the connection, disconnects it and
 * returns the permit; it runs when the returned reply is closed, on any failure before the reply
 * exists, or when the timer fires. readJson() drains such a reply into bytes.
 */
package ru.lanvelor.cycle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

final class PetGateway {
    static final int MAX_JSON = 512 * 1024;
    /**
     * Only POST may send a body; other methods must send none.
     */
    static final int MAX_BODY = 17 * 1024 * 1024;
    /**
     * matches() must cover the whole path, so this accepts exactly one job path whose last segment
     * has UUID-shaped hex groups 8-4-4-4-12, with nothing after it.
     */
    private static final Pattern JOB = Pattern.compile("/api/pets/jobs/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{43}");
    private final String origin;
    /**
     * A repeated id replaces the earlier entry, so cancel() then reaches only the newest
     * connection.
     */
    private final Map<String, HttpsURLConnection> active = new ConcurrentHashMap<>();
    /**
     * At most four requests hold a connection at once. A permit is held from request() until the
     * reply's release runs.
     */
    private final Semaphore slots = new Semaphore(4);
    private final ScheduledExecutorService deadline = Executors.newSingleThreadScheduledExecutor();

    PetGateway(String configured) { origin = validatedOrigin(configured); }

    static String validatedOrigin(String value) {
        // Returns only scheme plus raw authority, and drops a lone "/" path. Any other path, a
        // query, fragment or userinfo, a non-https scheme, port 0 or a parse error gives "", which
        // configured() treats as unset. An absent port reads as -1 and passes the port checks.
        try { URI uri = new URI(value); return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null && (uri.getRawPath() == null || uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath())) && uri.getRawQuery() == null && uri.getRawFragment() == null && uri.getPort() != 0 && uri.getPort() <= 65535 ? uri.getScheme() + "://" + uri.getRawAuthority() : ""; } catch (Exception unavailable) { return ""; }
    }
    boolean configured() { return !origin.isEmpty(); }
    String origin() { return origin; }

    /**
     * Acts as a whitelist. For POST on a job path plus "/retry", the whole path fails JOB, but the
     * text before the last slash matches it, and "retry" is an allowed POST action. Any deeper
     * nesting fails because that prefix must itself be exactly a job path.
     */
    static boolean allowed(String method, String path) {
        if (path == null || method == null) return false;
        if ("GET".equals(method) && "/api/pets/config".equals(path)) return true;
        if ("POST".equals(method) && "/api/pets/jobs".equals(path)) return true;
        if (JOB.matcher(path).matches()) return "GET".equals(method) || "DELETE".equals(method);
        int slash = path.lastIndexOf('/');
        if (slash < 0 || !JOB.matcher(path.substring(0, slash)).matches()) return false;
        String action = path.substring(slash + 1);
        return ("GET".equals(method) && ("preview".equals(action) || "sprites".equals(action)))
            || ("POST".equals(method) && ("confirm".equals(action) || "retry".equals(action)));
    }

    static boolean requiresToken(String path) { return !"/api/pets/config".equals(path) && !"/api/pets/jobs".equals(path); }
    static boolean validToken(String token) { return token != null && TOKEN.matcher(token).matches(); }

    /**
     * Only disconnects. The permit is returned later, when the request's own release runs; its
     * remove(id, connection) then finds nothing to remove.
     */
    void cancel(String id) {
        HttpsURLConnection connection = active.remove(id);
        if (connection != null) connection.disconnect();
    }

    /**
     * ConcurrentHashMap allows removal while iterating its key set. shutdownNow drops pending
     * timers, so a reply that is still open keeps its permit until it is closed.
     */
    void close() {
        for (String id : active.keySet()) cancel(id);
        deadline.shutdownNow();
    }

    Reply request(String id, String method, String path, String json, String token) throws IOException {
        if (!configured()) throw new IOException("Сервер создания питомца не настроен в этой сборке");
        if (!allowed(method, path)) throw new IOException("Недопустимый запрос питомца");
        if (requiresToken(path) && !validToken(token)) throw new IOException("Отсутствует ключ задачи питомца");
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        // A null json becomes an empty body, so GET and DELETE pass only with no json.
        if (body.length > MAX_BODY || (!"POST".equals(method) && body.length != 0)) throw new IOException("Недопустимый размер запроса");
        if (Thread.currentThread().isInterrupted()) throw new IOException("Запрос отменён");
        // Fails at once instead of waiting. From here on, every exit must return this permit
        // exactly once.
        if (!slots.tryAcquire()) throw new IOException("Слишком много запросов питомца");
        HttpsURLConnection connection;
        // The release runnable does not exist yet, so a failure to open returns the permit
        // directly.
        try { connection = (HttpsURLConnection) URI.create(origin + path).toURL().openConnection(); }
        catch (IOException | RuntimeException failure) { slots.release(); throw failure; }
        // Redirects are not followed, so a 3xx status reaches the check below and becomes an
        // error.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(120_000);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Ana-Client", "native-pets");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Accept", "application/json, image/png, image/jpeg, image/webp");
        if (validToken(token)) connection.setRequestProperty("X-Pet-Token", token);
        // Registered before the body is written, so cancel() can interrupt a slow upload.
        active.put(id, connection);
        // The done flag makes release safe to call from the timer, from close and from the catch
        // block; only the first call acts.
        AtomicBoolean done = new AtomicBoolean(); Runnable release = () -> {
            if (done.compareAndSet(false, true)) { active.remove(id, connection); connection.disconnect(); slots.release(); }
        };
        ScheduledFuture<?> timeout;
        // If the scheduler rejects the task, for example after close(), the connection is released
        // before the exception propagates.
        try { timeout = deadline.schedule(release, 180, TimeUnit.SECONDS); } catch (RuntimeException failure) { release.run(); throw failure; }
        try {
            if (Thread.currentThread().isInterrupted()) throw new IOException("Запрос отменён");
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            // The request is sent here, and this call blocks until the status line arrives or the
            // read timeout expires.
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) throw new IOException("Сервер питомца перенаправил запрос. Проверь адрес сервера");
            String contentType = connection.getContentType();
            if (contentType == null) contentType = "application/octet-stream";
            else contentType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            int maximum;
            // Only successful preview or sprites calls may return images. An error status on those
            // paths must be JSON or 204.
            if (status < 300 && (path.endsWith("/preview") || path.endsWith("/sprites"))) {
                if (!"image/png".equals(contentType) && !"image/jpeg".equals(contentType) && !"image/webp".equals(contentType))
                    throw new IOException("Неожиданный формат изображения питомца");
                // Sprites may be up to 16 MiB (16777216 bytes), a preview up to 8 MiB.
                maximum = (path.endsWith("/sprites") ? 16 : 8) * 1024 * 1024;
            } else if ("application/json".equals(contentType) || status == 204) maximum = MAX_JSON;
            else throw new IOException("Сервер питомца вернул неожиданный ответ");
            // An unknown length reads as -1 and passes this check; the counting stream below still
            // enforces the limit.
            if (connection.getContentLengthLong() > maximum) throw new IOException("Ответ сервера питомца слишком большой");
            InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // An error status can have no error stream; an empty stream keeps the reply uniform.
            if (source == null) source = new ByteArrayInputStream(new byte[0]);
            // Caps the body at the limit and frees the connection slot once closed.
            InputStream bounded = new FilterInputStream(source) {
                private long count; private boolean closed;
                // Reads of -1 or 0 are ignored. Passing the limit closes the stream, which
                // releases the permit, before the exception is thrown.
                private void add(int read) throws IOException { if (read > 0 && (count += read) > maximum) { close(); throw new IOException("Ответ сервера питомца слишком большой"); } }
                @Override public int read() throws IOException { int value = in.read(); if (value >= 0) add(1); return value; }
                @Override public int read(byte[] values, int offset, int length) throws IOException { int read = in.read(values, offset, length); add(read); return read; }
                // The closed flag under synchronization makes a repeated close harmless. The
                // finally block cancels the timer and releases even if closing the socket stream
                // throws.
                @Override public synchronized void close() throws IOException { if (!closed) { closed = true; try { super.close(); } finally { timeout.cancel(false); release.run(); } } }
            };
            // The caller now owns the connection. Until it closes the Reply, the permit stays
            // held, up to the 180-second timer.
            return new Reply(status, contentType, bounded);
        } catch (IOException | RuntimeException failure) { timeout.cancel(false); release.run(); throw failure; }
    }

    static byte[] readJson(Reply reply) throws IOException {
        // This check comes before the try-with-resources, so a rejected reply is not closed here.
        if (!"application/json".equals(reply.contentType) && reply.status != 204) throw new IOException("Для файла используй локальную загрузку питомца");
        try (Reply response = reply; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = response.stream.read(buffer)) != -1; ) {
                // Checks before writing, so the collected bytes never exceed MAX_JSON.
                if (output.size() + count > MAX_JSON) throw new IOException("Ответ сервера слишком большой");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    static final class Reply implements AutoCloseable {
        final int status; final String contentType; final InputStream stream;
        Reply(int status, String contentType, InputStream stream) { this.status = status; this.contentType = contentType; this.stream = stream; }
        /**
         * For replies built by request(), closing the stream also cancels the timer and returns
         * the permit.
         */
        @Override public void close() throws IOException { stream.close(); }
    }
}
