/*
 * Runs the Vexis sign-in through Page, with the browser's part done against VexisStub, and checks
 * the ana-native-vexis-status events the page gets: after a full sign-in, after a redirect that
 * arrives as the starting intent of a cold start, after a wrong state, an error or a stale
 * attempt, after restoring or damaging the stored session, after ackConnection and after sign-out.
 */
package ru.lanvelor.cycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.VexisStub;

@RunWith(RobolectricTestRunner.class)
public class VexisTest {
    private static final String STATUS = "ana-native-vexis-status";

    @Test public void signInEndsAuthenticatedWithPendingConnection() throws Exception {
        JSONObject status = Page.open().signIn();
        assertTrue(status.getBoolean("authenticated"));
        assertEquals(VexisStub.SUBJECT, status.getString("subject"));
        // pendingConnection stays true after sign-in until ackConnection, as
        // ackConnectionStoresPendingFalse shows.
        assertTrue(status.getBoolean("pendingConnection"));
        assertEquals("", status.getString("error"));
    }

    @Test public void redirectAsTheStartingIntentSignsInAfterAColdStart() throws Exception {
        Page page = Page.open();
        String redirect = Page.browse(page.startSignIn());
        // restart clears AnaVexis's instance field, so a new instance handles the redirect through
        // acceptCallback(getIntent()) in onCreate and must find the attempt startSignIn saved.
        page = Page.restart(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        assertTrue(page.until(STATUS, status -> !status.optBoolean("busy")).getBoolean("authenticated"));
    }

    @Test public void signInRejectsWrongStateErrorAndExpiredAttempt() throws Exception {
        Page page = Page.open();
        String state = page.startSignIn().getQueryParameter("state");
        String iss = "&iss=" + Uri.encode(VexisStub.ISSUER);
        page.deliver("ru.lanvelor.cycle:/oauth2redirect?code=abc&state=wrong" + iss);
        // A redirect whose state doesn't match must be dropped without any script reaching the
        // page, while an error with the right state ends the attempt with an error status.
        assertTrue(page.quiet());
        page.deliver("ru.lanvelor.cycle:/oauth2redirect?error=access_denied&state="
                + Uri.encode(state) + iss);
        JSONObject status = page.next(STATUS);
        assertFalse(status.getBoolean("authenticated"));
        assertEquals("Вход в Vexis прерван.", status.getString("error"));

        String redirect = Page.browse(page.startSignIn());
        // Moves the second attempt 11 minutes into the past, so its redirect is expected to be
        // refused as expired.
        age(page.vexis(), 11 * 60_000);
        page.deliver(redirect);
        status = page.next(STATUS);
        assertFalse(status.getBoolean("authenticated"));
        assertEquals("Время входа истекло. Попробуй снова.", status.getString("error"));
    }

    /** Moves the saved login attempt back in time; the app reads the wall clock, which tests can't. */
    private static void age(AnaVexis vexis, long millis) throws Exception {
        // The private field vault, its get and put methods and the login entry's at time in
        // milliseconds are reached by name, so renaming them in AnaVexis breaks this test only at
        // run time.
        Field field = AnaVexis.class.getDeclaredField("vault");
        field.setAccessible(true);
        Object vault = field.get(vexis);
        Method get = vault.getClass().getDeclaredMethod("get", String.class);
        Method put = vault.getClass().getDeclaredMethod("put", String.class, JSONObject.class);
        get.setAccessible(true);
        put.setAccessible(true);
        JSONObject saved = (JSONObject) get.invoke(vault, "login");
        put.invoke(vault, "login", saved.put("at", saved.getLong("at") - millis));
    }

    @Test public void restoreReadsTheSessionBackAndWipesADamagedOne() throws Exception {
        Page.open().signIn();
        Page page = Page.restart(new Intent(Intent.ACTION_MAIN));
        page.vexis().status();
        JSONObject status = page.next(STATUS);
        assertTrue(status.getBoolean("authenticated"));
        assertEquals(VexisStub.SUBJECT, status.getString("subject"));

        // The preference file and the session key must match what AnaVexis writes.
        SharedPreferences stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("ana-vexis-account-v1", Context.MODE_PRIVATE);
        byte[] sealed = Base64.decode(stored.getString("session", null), Base64.NO_WRAP);
        // Flips the lowest bit of the stored value's last byte; that one change is expected to
        // make restore fail and remove the key.
        sealed[sealed.length - 1] ^= 1;
        // commit writes at once, so the next restart reads the altered value.
        stored.edit().putString("session", Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
        page = Page.restart(new Intent(Intent.ACTION_MAIN));
        page.vexis().status();
        status = page.next(STATUS);
        assertFalse(status.getBoolean("authenticated"));
        assertEquals("Сохранённый вход недоступен. Войди снова.", status.getString("error"));
        assertFalse(stored.contains("session"));
    }

    @Test public void ackConnectionStoresPendingFalse() throws Exception {
        Page page = Page.open();
        page.signIn();
        page.vexis().ackConnection();
        assertFalse(page.next(STATUS).getBoolean("pendingConnection"));
        page = Page.restart(new Intent(Intent.ACTION_MAIN));
        page.vexis().status();
        JSONObject status = page.next(STATUS);
        assertTrue(status.getBoolean("authenticated"));
        assertFalse(status.getBoolean("pendingConnection"));
    }

    @Test public void signOutClearsAtOnceAndRevokesAtTheServer() throws Exception {
        Page page = Page.open();
        page.signIn();
        assertEquals(1, VexisStub.live());
        page.vexis().signOut();
        assertFalse(page.next(STATUS).getBoolean("authenticated"));
        // Sign-out must clear the page's status at once, but the server revocation is awaited on
        // other threads, so the test polls live() for up to 20 s.
        Page.waitFor(() -> VexisStub.live() == 0);
    }
}
