/*
 * Shows the Ana page in a WebView and hands it the native bridges. AnaVexis is attached while the
 * activity lives, and every intent that reaches the activity, the starting one and each new one,
 * goes to acceptCallback, which keeps only the sign-in redirect. AnaPets runs the page's pet calls
 * through one PetGateway, closed with the activity. Events go back to the page as CustomEvents
 * dispatched on window.
 */
package ru.lanvelor.cycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String PAGE = "https://app.example/";
    private WebView web;
    private AnaVexis vexis;
    private final PetGateway pets = new PetGateway(PetConfig.SERVER_URL);
    private final ExecutorService petCalls = Executors.newCachedThreadPool();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        vexis = AnaVexis.get(this);
        web.addJavascriptInterface(vexis, "AnaVexis");
        web.addJavascriptInterface(new AnaPets(), "AnaPets");
        setContentView(web);
        vexis.attach(this);
        web.loadUrl(PAGE);
        vexis.acceptCallback(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        vexis.acceptCallback(intent);
    }

    @Override protected void onDestroy() {
        vexis.detach(this);
        pets.close();
        petCalls.shutdown();
        web.destroy();
        super.onDestroy();
    }

    void sendVexisEvent(String event, JSONObject detail) {
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(event)
                + ", {detail: " + detail + "}));", null);
    }

    /**
     * The page's pet calls. Each runs off the main thread and answers with ana-native-pet-response
     * {id, status, body}: JSON as text, an image as a data: URL, a failure as status 0 with
     * {"error": message}.
     */
    final class AnaPets {
        @JavascriptInterface public void request(String id, String method, String path, String json,
                                                 String token) {
            petCalls.execute(() -> {
                int status;
                String body;
                try (PetGateway.Reply reply = pets.request(id, method, path, json, token)) {
                    status = reply.status;
                    if (reply.contentType.startsWith("image/")) {
                        ByteArrayOutputStream image = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int count; (count = reply.stream.read(buffer)) != -1; ) image.write(buffer, 0, count);
                        body = "data:" + reply.contentType + ";base64,"
                                + Base64.encodeToString(image.toByteArray(), Base64.NO_WRAP);
                    } else {
                        body = new String(PetGateway.readJson(reply), StandardCharsets.UTF_8);
                    }
                } catch (Exception failure) {
                    status = 0;
                    body = AnaVexis.failure(failure.getMessage());
                }
                int answered = status;
                String text = body;
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    try {
                        sendVexisEvent("ana-native-pet-response", new JSONObject().put("id", id)
                                .put("status", answered).put("body", text));
                    } catch (JSONException ex) {
                        throw new IllegalStateException(ex);
                    }
                });
            });
        }

        @JavascriptInterface public void cancel(String id) { pets.cancel(id); }
    }
}
