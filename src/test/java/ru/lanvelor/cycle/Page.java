package ru.lanvelor.cycle;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import stub.AndroidKeyStoreStub;
import stub.StubServer;

/** The page's side of the app in tests: starts MainActivity, calls its bridges, reads its events. */
final class Page {
    private static final List<Map.Entry<WebView, String>> scripts = new CopyOnWriteArrayList<>();

    /** Keeps every script the app evaluates, in order; robolectric.properties installs it. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        @RealObject private WebView self;

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(Map.entry(self, script));
            super.evaluateJavascript(script, callback);
        }
    }

    final ActivityController<MainActivity> controller;
    final WebView web;
    private int seen;

    private Page(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A test's first start, with the keystore in place and the stand-ins up and fresh. */
    static Page open() throws Exception {
        AndroidKeyStoreStub.install();
        StubServer.start();
        return restart(new Intent(Intent.ACTION_MAIN));
    }

    /** A cold start: a new AnaVexis reads the stored session back, as after the process restarts. */
    static Page restart(Intent intent) throws Exception {
        Field instance = AnaVexis.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        scripts.clear();
        return new Page(intent);
    }

    AnaVexis vexis() { return (AnaVexis) shadowOf(web).getJavascriptInterface("AnaVexis"); }

    /** Runs the main looper until the condition holds, waiting for the app's other threads. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The next event of that name whose detail matches, from this page's WebView only. */
    JSONObject until(String event, Predicate<JSONObject> match) throws Exception {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            for (; found[0] == null && seen < scripts.size(); seen++) {
                if (scripts.get(seen).getKey() != web) continue;
                String script = scripts.get(seen).getValue();
                int name = script.indexOf("CustomEvent(") + 12, detail = script.indexOf(", {detail: ");
                try {
                    JSONObject value = new JSONObject(script.substring(detail + 11, script.length() - 4));
                    if (event.equals(new JSONArray("[" + script.substring(name, detail) + "]")
                            .getString(0)) && match.test(value)) found[0] = value;
                } catch (Exception bad) {
                    throw new AssertionError(script, bad);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** True when the app sent the page nothing new. */
    boolean quiet() {
        shadowOf(Looper.getMainLooper()).idle();
        return scripts.subList(seen, scripts.size()).stream().noneMatch(entry -> entry.getKey() == web);
    }

    /** The page asks to sign in; gives the authorize URL the app opened in the browser. */
    Uri startSignIn() {
        vexis().signIn();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(controller.get().getApplication()).getNextStartedActivity().getData();
    }

    /** The browser's part: asks the sign-in stand-in's auth URL and gives back its redirect. */
    static String browse(Uri auth) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(auth.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    void deliver(String redirect) { controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))); }

    /** Signs in as the page and the browser do, and gives the status that ends it. */
    JSONObject signIn() throws Exception {
        deliver(browse(startSignIn()));
        return until("ana-native-vexis-status", status -> !status.optBoolean("busy"));
    }

    JSONObject next(String event) throws Exception { return until(event, detail -> true); }
}
