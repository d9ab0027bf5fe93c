/*
 * Checks that starting MainActivity loads the page with the AnaVexis bridge it registered, and
 * that openPage starts a browser only for the account panel of the settings page, on the page's
 * own origin.
 */
package ru.lanvelor.cycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startLoadsThePageWithTheBridgeAttached() throws Exception {
        Page page = Page.open();
        assertEquals("https://app.example/", shadowOf(page.web).getLastLoadedUrl());
        // The bridge on the WebView must be the same instance AnaVexis.get gives for the activity.
        assertSame(AnaVexis.get(page.controller.get()), page.vexis());
        page.vexis().status();
        JSONObject status = page.next("ana-native-vexis-status");
        assertFalse(status.getBoolean("authenticated"));
        assertFalse(status.getBoolean("busy"));
        assertEquals("", status.getString("subject"));
    }

    @Test public void openPageStartsABrowserOnlyForTheSettingsPage() throws Exception {
        Page page = Page.open();
        ShadowApplication app = shadowOf(page.controller.get().getApplication());
        page.vexis().openPage("/settings.html?panel=other");
        // Idles the main looper so a start posted to the main thread has happened before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getNextStartedActivity());
        page.vexis().openPage("/settings.html?panel=account");
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.example/settings.html?panel=account", browser.getDataString());
    }
}
