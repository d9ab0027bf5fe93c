/*
 * Runs an OpenID Connect authorization-code login with PKCE against one fixed issuer. open builds
 * the authorize URL and launches a browser, preferring one with Custom Tabs support, and
 * isRedirect recognizes the app-scheme callback. exchange and refresh post form bodies to the
 * token endpoint and turn the JSON reply into a Session, while revoke ends a refresh token. All
 * HTTP goes through send, which caps the response size. The caller must keep the state and
 * verifier it passed to open and hand the same verifier to exchange; randomValue can supply both.
 */
package ru.lanvelor.cycle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONObject;

final class VexisLogin {
    static final String ISSUER = "https://id.login.example/realms/main";
    /**
     * Thrown only when the token endpoint answers with error invalid_grant, so callers can tell a
     * dead code or refresh token apart from other failures.
     */
    static final class Expired extends IOException {}

    /**
     * URL-safe alphabet, no '=' padding and no line breaks, so encoded values fit a query
     * parameter and match the base64url form PKCE expects.
     */
    private static final int URL64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private static final String OIDC = ISSUER + "/protocol/openid-connect/";
    private static final String FORM_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
    /**
     * 1 << 20 is 1,048,576 bytes, the body cap for token and revoke replies.
     */
    private static final int MAX_TOKEN_BYTES = 1 << 20;
    private static final String REDIRECT_PATH = "/oauth2redirect";
    private static final String CUSTOM_TABS_SERVICE =
            "android.support.customtabs.action.CustomTabsService";
    private static final String CUSTOM_TABS_SESSION =
            "android.support.customtabs.extra.SESSION";

    private final String client;
    private final String scheme;
    private final String redirect;
    private final SecureRandom random = new SecureRandom();

    VexisLogin(String client, String scheme) {
        this.client = client;
        this.scheme = scheme;
        // For scheme "myapp" this gives "myapp:/oauth2redirect"; the same string is sent in both
        // the authorize request and the code exchange, and the server compares them.
        redirect = scheme + ":" + REDIRECT_PATH;
    }

    boolean isRedirect(Uri uri) {
        return uri != null && uri.isHierarchical() && scheme.equals(uri.getScheme()) &&
                uri.getAuthority() == null && REDIRECT_PATH.equals(uri.getPath()) &&
                uri.getFragment() == null;
    }

    /**
     * 32 random bytes encode to 43 characters without padding, which is the shortest length PKCE
     * allows for a verifier.
     */
    String randomValue() {
        byte[] value = new byte[32];
        random.nextBytes(value);
        return Base64.encodeToString(value, URL64);
    }

    /**
     * The challenge is base64url(SHA-256(verifier)) with method S256, and the server checks it
     * against the verifier later sent by exchange. prompt=login asks the server to authenticate
     * again even if a session exists.
     */
    void open(Activity activity, String state, String verifier) throws GeneralSecurityException {
        byte[] challenge = MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII));
        Uri uri = Uri.parse(OIDC + "auth").buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", client)
                .appendQueryParameter("redirect_uri", redirect)
                .appendQueryParameter("scope", "openid profile")
                .appendQueryParameter("prompt", "login")
                .appendQueryParameter("state", state)
                .appendQueryParameter("code_challenge", Base64.encodeToString(challenge, URL64))
                .appendQueryParameter("code_challenge_method", "S256")
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE);
        String browser = customTabsPackage(activity.getPackageManager(), intent);
        // When no package with Custom Tabs support is found, the intent stays implicit and goes to
        // whatever handles the URL.
        if (browser != null) {
            Bundle options = new Bundle();
            // A null session binder under the session extra marks the intent as a Custom Tabs
            // request without binding to the service.
            options.putBinder(CUSTOM_TABS_SESSION, null);
            // Show the page title in the Custom Tab toolbar.
            options.putInt("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
            intent.setPackage(browser).putExtras(options);
        }
        // If the chosen package cannot start the intent, it retries once with a fresh intent that
        // has no package or extras; with no chosen package the exception goes up to the caller.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (browser == null) throw e;
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        }
    }

    /**
     * Tries the default handler for the URL first, then scans every matching activity in the order
     * returned and picks the first whose package has the Custom Tabs service; returns null if none
     * does.
     */
    private static String customTabsPackage(PackageManager manager, Intent web) {
        ResolveInfo defaultBrowser = manager.resolveActivity(web,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (defaultBrowser != null && defaultBrowser.activityInfo != null) {
            String packageName = defaultBrowser.activityInfo.packageName;
            if (supportsCustomTabs(manager, packageName)) return packageName;
        }
        for (ResolveInfo browser : manager.queryIntentActivities(web,
                PackageManager.MATCH_DEFAULT_ONLY)) {
            if (browser.activityInfo == null) continue;
            String packageName = browser.activityInfo.packageName;
            if (supportsCustomTabs(manager, packageName)) return packageName;
        }
        return null;
    }

    // A package supports Custom Tabs when it exposes the Custom Tabs service.
    private static boolean supportsCustomTabs(PackageManager manager, String packageName) {
        return manager.resolveService(new Intent(CUSTOM_TABS_SERVICE).setPackage(packageName),
                0) != null;
    }

    /**
     * The verifier must be the one whose challenge went to open, and redirect_uri must match the
     * authorize request.
     */
    Session exchange(String code, String verifier) throws Exception {
        return tokenExchange(form("grant_type", "authorization_code",
                "client_id", client, "redirect_uri", redirect, "code", code,
                "code_verifier", verifier), null);
    }

    /**
     * Passing old lets the result keep the old refresh token and account name when the server
     * omits them, and enforces that the subject has not changed.
     */
    Session refresh(Session old) throws Exception {
        return tokenExchange(form("grant_type", "refresh_token", "client_id", client,
                "refresh_token", old.refresh), old);
    }

    void revoke(String refresh) throws IOException {
        Reply reply = send(OIDC + "revoke", "POST", FORM_TYPE,
                form("client_id", client, "token", refresh,
                        "token_type_hint", "refresh_token"), null, MAX_TOKEN_BYTES);
        // Only 200 and 204 count as success; the body is read but not used.
        if (reply.status != 200 && reply.status != 204) throw new IOException("Отзыв токена отклонён");
    }

    private Session tokenExchange(byte[] request, Session old) throws Exception {
        Reply response = send(OIDC + "token", "POST", FORM_TYPE, request, null,
                MAX_TOKEN_BYTES);
        // The body is parsed before the status check so that an error reply's "error" field can be
        // read.
        JSONObject tokens = new JSONObject(response.body);
        if (response.status != 200) {
            if ("invalid_grant".equals(tokens.optString("error"))) throw new Expired();
            throw new IOException("Запрос токена отклонён");
        }
        String access = tokens.getString("access_token");
        // On a first exchange the fallback is empty, which fails the check below if the server
        // sends no refresh token.
        String refresh = tokens.optString("refresh_token", old == null ? "" : old.refresh);
        long expires = tokens.getLong("expires_in");
        // expires_in must be 1 to 86400 seconds, at most one day.
        if (refresh.isEmpty() || expires <= 0 || expires > 86400)
            throw new IOException("Нет срока сессии");
        // The -1 limit keeps trailing empty parts, so "a.b." yields three parts while "a.b" yields
        // two and is rejected.
        String[] parts = access.split("\\.", -1);
        if (parts.length != 3) throw new IOException("Неизвестный формат сессии");
        // Claims are read from the access token's payload part.
        JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], URL64),
                StandardCharsets.UTF_8));
        String subject = claims.getString("sub");
        // iss must equal ISSUER exactly, and during a refresh the sub must match the old session's
        // subject.
        if (!ISSUER.equals(claims.optString("iss")) || subject.isEmpty() ||
                (old != null && !old.subject.equals(subject)))
            throw new IOException("Аккаунт не совпал");
        String account = claims.optString("preferred_username",
                old == null ? "" : old.account);
        // expires becomes an absolute time in milliseconds, for example expires_in 300 gives now +
        // 300000.
        return new Session(access, refresh, System.currentTimeMillis() + expires * 1000,
                subject, account);
    }

    /**
     * Takes name, value pairs in order. An odd count throws an index exception on the last name,
     * and form("a", "x y") gives "a=x%20y".
     */
    private static byte[] form(String... values) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i += 2) {
            if (i > 0) out.append('&');
            out.append(Uri.encode(values[i])).append('=').append(Uri.encode(values[i + 1]));
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    static Reply send(String url, String method, String contentType, byte[] data,
                      String bearer, int limit) throws IOException {
        return send(url, method, contentType, data, bearer, limit, null);
    }

    static Reply send(String url, String method, String contentType, byte[] data,
                      String bearer, int limit, Map<String, String> headers)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply comes back as its status.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
            // Extra headers are set after Accept and Authorization, so one with the same name
            // replaces them.
            if (headers != null) headers.forEach(connection::setRequestProperty);
            if (data != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Fixed-length mode sends Content-Length instead of chunked encoding.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above read the error stream, which may be null; the reply then
            // has an empty body.
            InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (input == null) return new Reply(status, "");
            try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The cap is checked before each chunk is kept. With limit 1,048,576 and
                    // 1,045,000 bytes buffered, a further 8,192-byte read throws.
                    if (out.size() + read > limit) throw new IOException("Ответ слишком большой");
                    out.write(buffer, 0, read);
                }
                return new Reply(status, new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every path, including the size-limit exception and the early empty reply.
            connection.disconnect();
        }
    }

    static final class Reply {
        final int status; final String body;
        Reply(int status, String body) { this.status = status; this.body = body; }
    }

    /**
     * expires is absolute epoch milliseconds; subject is the sub claim, and account is
     * preferred_username, carried over from the old session or empty.
     */
    static final class Session {
        final String access; final String refresh; final long expires;
        final String subject; final String account;
        Session(String access, String refresh, long expires, String subject, String account) {
            this.access = access; this.refresh = refresh; this.expires = expires;
            this.subject = subject; this.account = account;
        }
    }
}
