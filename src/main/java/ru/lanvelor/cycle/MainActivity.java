/*
 * Shows the Ana page in a WebView and hands it the native bridges. AnaVexis is attached while the
 * activity lives, and every intent that reaches the activity, the starting one and each new one,
 * goes to acceptCallback, which keeps only the sign-in redirect. Events go back to the page as
 * CustomEvents dispatched on window.
 */
package ru.lanvelor.cycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String PAGE = "https://app.example/";
    private WebView web;
    private AnaVexis vexis;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        vexis = AnaVexis.get(this);
        web.addJavascriptInterface(vexis, "AnaVexis");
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
        web.destroy();
        super.onDestroy();
    }

    void sendVexisEvent(String event, JSONObject detail) {
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(event)
                + ", {detail: " + detail + "}));", null);
    }
}
