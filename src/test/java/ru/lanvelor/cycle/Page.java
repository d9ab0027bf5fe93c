package ru.lanvelor.cycle;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import stub.AndroidKeyStoreStub;

/** The page's side of the app in tests: starts MainActivity, calls its bridges, reads its events. */
final class Page {
    private static final List<String> scripts = new CopyOnWriteArrayList<>();

    /** Keeps every script the app evaluates, in order; robolectric.properties installs it. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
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

    /** A cold start: a new AnaVexis reads the stored session back, as after the process restarts. */
    static Page open(Intent intent) throws Exception {
        AndroidKeyStoreStub.install();
        Field instance = AnaVexis.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        scripts.clear();
        return new Page(intent);
    }

    static Page open() throws Exception {
        return open(new Intent(Intent.ACTION_MAIN));
    }

    AnaVexis vexis() { return (AnaVexis) shadowOf(web).getJavascriptInterface("AnaVexis"); }

    /** The next event of that name whose detail matches, waiting for the app's threads. */
    JSONObject until(String event, Predicate<JSONObject> match) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (; seen < scripts.size(); seen++) {
                String script = scripts.get(seen);
                int name = script.indexOf("CustomEvent(") + 12, detail = script.indexOf(", {detail: ");
                JSONObject value = new JSONObject(script.substring(detail + 11, script.length() - 4));
                if (event.equals(new JSONArray("[" + script.substring(name, detail) + "]").getString(0))
                        && match.test(value)) {
                    seen++;
                    return value;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + event);
        return null;
    }

    JSONObject next(String event) throws Exception { return until(event, detail -> true); }
}
