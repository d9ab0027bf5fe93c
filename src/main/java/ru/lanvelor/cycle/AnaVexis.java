/*
 * Connects a web page to native Vexis sign-in and to a fixed set of Ana API calls, sent on its
 * behalf with the stored access token. The JavaScript entry points only post work to the main
 * thread, and network calls run on one worker thread. Results return to the page as events through
 * the attached MainActivity. Session state lives in the fields and, encrypted, in Vault. Two
 * counters keep results in step: generation changes on sign-out and on each new login, and
 * viewGeneration changes when an activity attaches. Sign-in runs in order: openLogin, then
 * acceptCallback, then the exchange on the worker, then finishLogin.
 */
package ru.lanvelor.cycle;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/** Owns all Android VexisID state; it never exposes tokens to the page. */
public final class AnaVexis {
    private static final String ORIGIN = "https://app.example";
    private static final String SETTINGS = "/settings.html?panel=account";
    private static final String IMPORT = "/api/sync/import";
    private static final String LOGIN = "login";
    private static final String SESSION = "session";
    /**
     * 10 × 60 × 1000 = 600,000 ms; acceptCallback rejects a saved login attempt older than this.
     */
    private static final long LOGIN_WINDOW = 10L * 60L * 1000L;
    /**
     * 1024 × 1024 = 1,048,576 bytes; the upload cap for every path except IMPORT, which gets 4 MiB
     * for both upload and response.
     */
    private static final int MAX_REQUEST_BYTES = 1024 * 1024;
    private static final int MAX_IMPORT_BYTES = 4 * 1024 * 1024;
    private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;
    /**
     * A non-empty connection token must be exactly 43 characters from this set, or sync answers
     * 403.
     */
    private static final Pattern BEARER = Pattern.compile("[A-Za-z0-9_-]{43}");
    /**
     * Created lazily by get and kept across activity recreation.
     */
    private static AnaVexis instance;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread with a 12-slot queue, so at most 13 tasks are in flight; every execute call
     * handles RejectedExecutionException.
     */
    private final ThreadPoolExecutor network = new ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(12));
    private final VexisLogin login = new VexisLogin("YOUR_CLIENT_ID", "ru.lanvelor.cycle");
    private final Vault vault;

    /**
     * The attached activity, or null; events emitted while it is null are dropped.
     */
    private MainActivity activity;
    /**
     * Volatile because sync reads it on the worker thread while the main thread replaces it.
     */
    private volatile VexisLogin.Session session;
    /**
     * Each request and login captures this value; if it has moved by the time the result arrives,
     * the result is discarded or rewritten to 401.
     */
    private volatile long generation;
    /**
     * Only read and changed on the main thread; a response whose captured value no longer matches
     * is dropped.
     */
    private long viewGeneration;
    /**
     * True while a code exchange runs; it blocks new logins and callbacks until finishLogin or
     * invalidate clears it.
     */
    private boolean exchanging;
    private String error = "";
    /**
     * Stored alongside the session; a fresh login sets it, and ackConnection clears it.
     */
    private boolean pendingConnection;

    /**
     * Restores a saved session. Any decrypt failure or missing field wipes the stored entry and
     * leaves an error message, so the page shows a signed-out state.
     */
    private AnaVexis(Context context) {
        vault = new Vault(context);
        try {
            JSONObject stored = vault.get(SESSION);
            if (stored != null) {
                session = new VexisLogin.Session(
                        stored.getString("access"), stored.getString("refresh"),
                        stored.getLong("expires"), stored.getString("subject"),
                        stored.getString("account"));
                // optBoolean gives false when an older entry lacks the field.
                pendingConnection = stored.optBoolean("pendingConnection");
            }
        } catch (Exception ex) {
            vault.remove(SESSION);
            error = "Сохранённый вход недоступен. Войди снова.";
        }
    }

    static AnaVexis get(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        if (instance == null) instance = new AnaVexis(context.getApplicationContext());
        return instance;
    }

    /**
     * Bumping viewGeneration makes complete drop responses to requests that the previous view
     * made.
     */
    void attach(MainActivity value) { activity = value; viewGeneration++; }
    /**
     * Clears the field only for the same activity, so a late detach from an old activity leaves a
     * newer one attached.
     */
    void detach(MainActivity value) { if (activity == value) activity = null; }

    /**
     * WebView calls these on a background thread; posting moves all state changes onto the main
     * thread.
     */
    @JavascriptInterface public void status() { ui.post(this::emitStatus); }

    @JavascriptInterface public void signIn() { ui.post(this::openLogin); }

    @JavascriptInterface public void signOut() {
        // Local state is cleared and reported first; revoking the refresh token on the server is
        // best effort afterwards.
        ui.post(() -> {
            VexisLogin.Session old = invalidate();
            error = "";
            emitStatus();
            if (old != null) {
                try { network.execute(() -> revoke(old.refresh)); }
                catch (RejectedExecutionException rejected) { /* Local sign-out remains final. */ }
            }
        });
    }

    /**
     * Rewrites the stored session with pendingConnection false; does nothing when signed out or
     * already acknowledged.
     */
    @JavascriptInterface public void ackConnection() {
        ui.post(() -> {
            synchronized (this) {
                if (session == null || !pendingConnection) return;
                try { saveSession(session, false); }
                catch (Exception ex) { error = "Не удалось сохранить состояние входа."; }
            }
            emitStatus();
        });
    }

    @JavascriptInterface public void openPage(String pathAndQuery) {
        // Only the exact settings path is accepted; anything else is ignored without a reply.
        if (!SETTINGS.equals(pathAndQuery)) return;
        ui.post(() -> {
            MainActivity current = activity;
            if (current == null) return;
            try {
                current.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + SETTINGS))
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException ex) {
                error = "Не найден браузер для страницы Ana.";
                emitStatus();
            }
        });
    }

    @JavascriptInterface public void request(String id, String method, String pathAndQuery,
            String body, String connectionToken) {
        // A null or over-long id gets no reply at all, because complete needs an id to address.
        if (id == null || id.length() > 100) return;
        ui.post(() -> {
            // Captured on the main thread before queuing, which ties the request to the session
            // and view current at that moment.
            long requestGeneration = generation;
            long requestViewGeneration = viewGeneration;
            try {
                network.execute(() -> sync(id, method, pathAndQuery, body, connectionToken,
                        requestGeneration, requestViewGeneration));
            } catch (RejectedExecutionException overloaded) {
                // On the main thread complete delivers inline, so the page gets 503 at once when
                // the queue is full.
                complete(id, 503, failure("Дождись завершения синхронизации."),
                        requestGeneration, requestViewGeneration);
            }
        });
    }

    private void openLogin() {
        // Skipped without an activity to launch from, or while an exchange is still running.
        if (activity == null || exchanging) return;
        try {
            String state = login.randomValue(), verifier = login.randomValue();
            // A fresh state and verifier, timestamped, are stored before the browser opens so that
            // acceptCallback can check the redirect.
            vault.put(LOGIN, new JSONObject().put("state", state)
                    .put("verifier", verifier).put("at", System.currentTimeMillis()));
            error = "";
            login.open(activity, state, verifier);
        } catch (Exception ex) {
            vault.remove(LOGIN);
            error = "Не удалось открыть вход в Vexis.";
            emitStatus();
        }
    }

    void acceptCallback(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (!login.isRedirect(uri) || exchanging) return;
        JSONObject saved;
        try { saved = vault.get(LOGIN); } catch (Exception ex) { vault.remove(LOGIN); return; }
        if (saved == null) return;
        // optLong gives 0 when "at" is missing, which makes age huge and counts as expired; a
        // negative age from a clock change is also rejected.
        long age = System.currentTimeMillis() - saved.optLong("at");
        if (age < 0 || age > LOGIN_WINDOW) {
            vault.remove(LOGIN);
            error = "Время входа истекло. Попробуй снова.";
            emitStatus();
            return;
        }
        String state = uri.getQueryParameter("state");
        // The state must appear exactly once and match the saved bytes (MessageDigest.isEqual). A
        // mismatch returns before the saved attempt is removed, so a stray callback does not
        // cancel the real one.
        if (state == null || uri.getQueryParameters("state").size() != 1
                || !MessageDigest.isEqual(saved.optString("state").getBytes(StandardCharsets.UTF_8),
                state.getBytes(StandardCharsets.UTF_8))) return;
        String issuer = uri.getQueryParameter("iss");
        // A missing iss is accepted; a present one must match exactly.
        if (issuer != null && !VexisLogin.ISSUER.equals(issuer)) return;
        // Removed before the exchange, so each saved verifier is used for one code only.
        vault.remove(LOGIN);
        String code = uri.getQueryParameter("code");
        if (uri.getQueryParameter("error") != null || code == null || code.isEmpty()
                || uri.getQueryParameters("code").size() != 1) {
            error = "Вход в Vexis прерван.";
        emitStatus();
        return;
    }
    // If the user signs out during the exchange, generation moves and finishLogin discards the
    // result.
    long loginGeneration = generation;
    exchanging = true;
    error = "";
    emitStatus();
    try {
        network.execute(() -> {
            try {
                VexisLogin.Session exchanged = login.exchange(code, saved.optString("verifier"));
                finishLogin(loginGeneration, exchanged, "");
            } catch (Exception ex) {
                finishLogin(loginGeneration, null, "Не удалось завершить вход в Vexis.");
            }
        });
    } catch (RejectedExecutionException overloaded) {
        // finishLogin posts to the main thread, so exchanging is cleared and the message shown
        // even when the task never queued.
        finishLogin(loginGeneration, null, "Дождись завершения синхронизации и повтори вход.");
    }
}

private void finishLogin(long requestGeneration, VexisLogin.Session exchanged, String message) {
    ui.post(() -> {
        synchronized (this) {
            // A stale result is dropped; invalidate has already cleared exchanging in that case.
            if (generation != requestGeneration) return;
            exchanging = false;
            error = message;
            if (exchanged != null) {
                try {
                    // A new login is saved as pending, and generation is then bumped so that
                    // in-flight requests from before get 401.
                    saveSession(exchanged, true);
                    generation++;
                } catch (Exception ex) {
                    error = "Не удалось сохранить вход на устройстве.";
                }
            }
        }
        emitStatus();
    });
}

private static boolean allowed(String method, String pathAndQuery) {
    // Allow-list check. The path must be relative, with no authority or fragment. Only GET may
    // carry a query, and raw paths must match exactly. Example: GET "/api/sync/changes?since=5"
    // passes, POST of the same string fails on the query, and "//host/x" fails on its authority.
    if (pathAndQuery == null || pathAndQuery.length() > 2048) return false;
    URI value;
    try { value = URI.create(pathAndQuery); } catch (IllegalArgumentException ex) {
        return false;
    }
        if (value.isAbsolute() || value.getRawAuthority() != null || value.getRawFragment() != null
                || value.getRawPath() == null) return false;
        if ("GET".equals(method)) {
            return "/api/sync/changes".equals(value.getRawPath())
                    || "/api/calendar/days".equals(value.getRawPath())
                    || "/api/calendar/prediction".equals(value.getRawPath());
        }
        // Every non-GET path is checked without a query, so IMPORT.equals(pathAndQuery) in sync
        // matches the import call exactly.
        if (value.getRawQuery() != null) return false;
        if ("PATCH".equals(method)) return "/api/account".equals(value.getRawPath());
        return "POST".equals(method) && ("/api/auth/vexis".equals(value.getRawPath())
                || "/api/auth/refresh".equals(value.getRawPath())
                || "/api/sync/operations".equals(value.getRawPath())
                || IMPORT.equals(value.getRawPath())
                || "/api/calendar/boundary".equals(value.getRawPath()));
    }

    private void sync(String id, String method, String pathAndQuery, String body,
                      String connectionToken, long requestGeneration, long requestViewGeneration) {
        // Runs on the worker thread. The checks run in order: allow-list, token format, session
        // and generation, then size, before any token is used.
        if (!allowed(method, pathAndQuery)) {
            complete(id, 403, failure("Недопустимый запрос Ana."), requestGeneration, requestViewGeneration);
        return;
    }
    if (connectionToken != null && !connectionToken.isEmpty()
            && !BEARER.matcher(connectionToken).matches()) {
        complete(id, 403, failure("Недопустимый запрос Ana."), requestGeneration, requestViewGeneration);
        return;
    }
    VexisLogin.Session current = session;
    if (generation != requestGeneration || current == null) {
        complete(id, 401, failure("Войди через Vexis."), requestGeneration, requestViewGeneration);
        return;
    }
    int limit = IMPORT.equals(pathAndQuery) ? MAX_IMPORT_BYTES : MAX_REQUEST_BYTES;
    byte[] upload = null;
    if (!"GET".equals(method) && body != null && !body.isEmpty()) {
        // The character count is checked first to avoid encoding huge strings, then the UTF-8
        // size. Example: 600,000 Cyrillic characters pass the 1,048,576 character check but encode
        // to 1,200,000 bytes and get 413.
        upload = body.length() <= limit ? body.getBytes(StandardCharsets.UTF_8) : null;
        if (upload == null || upload.length > limit) {
            complete(id, 413, failure("Пакет записей Ana слишком большой."),
                    requestGeneration, requestViewGeneration);
            return;
        }
    }
    try {
        // Refreshes when within 30,000 ms of expiry. The new tokens are stored under the lock only
        // if no sign-out or new login happened during the refresh, and pendingConnection is kept.
        if (System.currentTimeMillis() >= current.expires - 30_000) {
            current = login.refresh(current);
            synchronized (this) {
                if (generation != requestGeneration) throw new VexisLogin.Expired();
                saveSession(current, pendingConnection);
            }
        }
        // Checked again just before sending, since a sign-out may have happened since the first
        // check.
        if (generation != requestGeneration) throw new VexisLogin.Expired();
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Ana-Android-Authorization", "Bearer " + current.access);
        headers.put("X-Ana-Client", "native-vexis");
        // The access token goes in a custom header, the connection token is passed only when
        // non-empty, and the response cap is 4 MiB for import and 8 MiB otherwise.
        VexisLogin.Reply reply = VexisLogin.send(ORIGIN + pathAndQuery, method,
                "application/json", upload, connectionToken == null || connectionToken.isEmpty()
                        ? null : connectionToken,
                IMPORT.equals(pathAndQuery) ? MAX_IMPORT_BYTES : MAX_RESPONSE_BYTES, headers);
        complete(id, reply.status, reply.body, requestGeneration, requestViewGeneration);
    } catch (VexisLogin.Expired expired) {
        // The 401 is delivered first. Only if the session is still the one the request used is it
        // wiped and the signed-out status emitted; otherwise a newer session stays untouched.
        ui.post(() -> {
            complete(id, 401, failure("Сеанс Vexis закончился."),
                    requestGeneration, requestViewGeneration);
        if (generation != requestGeneration) return;
        invalidate();
        error = "Сеанс Vexis закончился. Войди снова.";
        emitStatus();
    });
    } catch (Exception ex) {
        // Status 0 tells the page that no HTTP reply arrived.
        complete(id, 0, failure("Не удалось связаться с сервером Ana."),
                requestGeneration, requestViewGeneration);
    }
}

static String failure(String message) {
    // JSONObject.quote escapes the message, so the result is always a valid {"error": "…"} object.
    return "{\"error\":" + JSONObject.quote(message) + "}";
}

private void revoke(String refreshToken) {
    // IOExceptions are ignored; local sign-out does not depend on the server.
    try { login.revoke(refreshToken); } catch (IOException ignored) {}
}

/**
 * Clears memory and storage together under the lock, including any pending login attempt. It
 * returns the old session so the caller can revoke its refresh token.
 */
private synchronized VexisLogin.Session invalidate() {
    VexisLogin.Session previous = session;
    generation++;
    exchanging = false;
    session = null;
    pendingConnection = false;
    vault.remove(LOGIN);
    vault.remove(SESSION);
    return previous;
}

private synchronized void saveSession(VexisLogin.Session value, boolean pendingValue)
        throws Exception {
    // Storage is written first; the fields change only after put succeeds, so memory never holds a
    // session that was not saved.
    vault.put(SESSION, new JSONObject().put("access", value.access).put("refresh", value.refresh)
                .put("expires", value.expires).put("subject", value.subject)
                .put("account", value.account).put("pendingConnection", pendingValue));
    pendingConnection = pendingValue;
    session = value;
}

/**
 * pendingConnection is reported only while authenticated, so the page never sees a pending
 * connection without a session.
 */
private synchronized void emitStatus() {
    VexisLogin.Session current = session;
    try {
        emit("ana-native-vexis-status", new JSONObject()
                .put("authenticated", current != null).put("busy", exchanging)
                    .put("subject", current == null ? "" : current.subject)
                    .put("error", error).put("pendingConnection",
                    current != null && pendingConnection));
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void complete(String id, int status, String body, long requestGeneration,
                          long requestViewGeneration) {
        // Drops the response if the view changed. If generation changed, it sends 401 with an
        // account-changed message instead of the server data: a request captured at 4 and answered
        // after sign-out moves generation to 5 never reaches the page with the old body.
        Runnable deliver = () -> {
            if (viewGeneration != requestViewGeneration) return;
            boolean current = generation == requestGeneration;
            try {
                emit("ana-native-vexis-response", new JSONObject().put("id", id)
                        .put("status", current ? status : 401).put("body", current
                                ? body : failure("Аккаунт Vexis сменился.")));
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
        };
        // Inline delivery on the main thread keeps the order with the caller's next steps, such as
        // the 401 before the signed-out status.
        if (Looper.myLooper() == Looper.getMainLooper()) deliver.run(); else ui.post(deliver);
    }

    private void emit(String event, JSONObject detail) {
        MainActivity current = activity;
        if (current != null) current.sendVexisEvent(event, detail);
    }

    /**
     * Stores JSON values in private preferences, each held as Base64 of a 12-byte IV followed by
     * the AES-GCM ciphertext with its 128-bit tag.
     */
    private static final class Vault {
        private static final String ALIAS = "ana-vexis-account-v1";
        private static final int IV_BYTES = 12;
        private final SharedPreferences preferences;

        Vault(Context context) {
            preferences = context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE);
        }

        JSONObject get(String key) throws Exception {
            String encoded = preferences.getString(key, null);
            if (encoded == null) return null;
            byte[] payload = Base64.decode(encoded, Base64.NO_WRAP);
            // A payload of 12 bytes or fewer has no room for ciphertext and is rejected before
            // decryption.
            if (payload.length <= IV_BYTES) throw new GeneralSecurityException("Повреждённая сессия");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOf(payload, IV_BYTES)));
            // The preference key is bound as AAD, so a value copied under another key fails
            // authentication.
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            return new JSONObject(new String(cipher.doFinal(payload, IV_BYTES,
                    payload.length - IV_BYTES), StandardCharsets.UTF_8));
        }

        void put(String key, JSONObject value) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            // The cipher picks the IV; anything other than 12 bytes would break the fixed layout
            // that get reads.
            byte[] iv = cipher.getIV();
            if (iv.length != IV_BYTES) throw new GeneralSecurityException("Неверный формат ключа");
            byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
            // copyOf allocates the full buffer with the IV in front; the ciphertext is then copied
            // in after it.
            byte[] payload = Arrays.copyOf(iv, IV_BYTES + encrypted.length);
            System.arraycopy(encrypted, 0, payload, IV_BYTES, encrypted.length);
            // commit writes synchronously, so a failed write surfaces as an IOException to the
            // caller.
            if (!preferences.edit().putString(key, Base64.encodeToString(payload, Base64.NO_WRAP)).commit()) {
                throw new IOException("Не удалось сохранить сессию");
            }
        }

        void remove(String key) { preferences.edit().remove(key).commit(); }

        /**
         * Synchronized so that concurrent first calls cannot both generate the key; the first call
         * creates a 256-bit AES-GCM key with no padding under ALIAS, and later calls reuse it.
         */
        private synchronized SecretKey key() throws Exception {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            SecretKey existing = (SecretKey) store.getKey(ALIAS, null);
            if (existing != null) return existing;
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build());
            return generator.generateKey();
        }
    }
}
