/*
 * Drives the AnaVexis bridge's request calls through Page against the stubs and checks each answer
 * by status and body, read from the ana-native-vexis-response event with the matching id. The
 * cases cover signed-in calls reaching AnaStub, refused paths and tokens, signed-out calls, an
 * oversized body, a refresh before a token near expiry is used, and a revoked session that signs
 * the page out.
 */
package ru.lanvelor.cycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.VexisStub;

@RunWith(RobolectricTestRunner.class)
public class AnaTest {
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ";

    private static JSONObject response(Page page, String id) throws Exception {
        // Page.until consumes every recorded script up to the match, so later waits only see what
        // was dispatched after this response.
        return page.until("ana-native-vexis-response", detail -> id.equals(detail.optString("id")));
    }

    private static void assertReply(JSONObject response, int status, String body) throws Exception {
        assertEquals(status, response.getInt("status"));
        assertEquals(new JSONObject(body).toString(), new JSONObject(response.getString("body")).toString());
    }

    @Test public void signedInCallsReachTheServer() throws Exception {
        Page page = Page.open();
        page.signIn();
        page.vexis().request("1", "POST", "/api/sync/operations", "{\"operations\":[{\"day\":1}]}", TOKEN);
        assertReply(response(page, "1"), 200, "{\"operations\":[{\"day\":1}]}");
        // AnaStub keys stored bodies by raw path without the query, so this looks up
        // /api/sync/changes, where nothing was written, and gets {}.
        page.vexis().request("2", "GET", "/api/sync/changes?since=1", null, "");
        assertReply(response(page, "2"), 200, "{}");
    }

    @Test public void offListPathAndBadTokenGive403() throws Exception {
        Page page = Page.open();
        // The page is not signed in, yet 403 is expected rather than 401, so the method and path
        // check must come before the sign-in check; at 147 the five-character token is refused,
        // while an empty one passes at 139.
        page.vexis().request("1", "DELETE", "/api/sync/operations", null, "");
        assertReply(response(page, "1"), 403, "{\"error\":\"Недопустимый запрос Ana.\"}");
        page.vexis().request("2", "GET", "/api/sync/changes", null, "short");
        assertReply(response(page, "2"), 403, "{\"error\":\"Недопустимый запрос Ana.\"}");
    }

    @Test public void signedOutGives401() throws Exception {
        Page page = Page.open();
        page.vexis().request("1", "GET", "/api/calendar/days", null, "");
        assertReply(response(page, "1"), 401, "{\"error\":\"Войди через Vexis.\"}");
    }

    @Test public void oversizedBodyGives413() throws Exception {
        Page page = Page.open();
        page.signIn();
        // 1 << 20 x's plus the 8 characters around them make a 1,048,584-character body.
        page.vexis().request("1", "POST", "/api/sync/operations", "{\"a\":\"" + "x".repeat(1 << 20) + "\"}", "");
        assertReply(response(page, "1"), 413, "{\"error\":\"Пакет записей Ana слишком большой.\"}");
    }

    @Test public void tokenNearExpiryIsRefreshedFirst() throws Exception {
        Page page = Page.open();
        VexisStub.expiresIn = 20;
        page.signIn();
        page.vexis().request("1", "POST", "/api/calendar/boundary", "{\"day\":3}", "");
        assertReply(response(page, "1"), 200, "{\"day\":3}");
        assertEquals(1, VexisStub.refreshes());
    }

    @Test public void deadRefreshTokenSignsOut() throws Exception {
        Page page = Page.open();
        VexisStub.expiresIn = 20;
        page.signIn();
        VexisStub.revokeAll();
        page.vexis().request("1", "GET", "/api/calendar/prediction", null, "");
        assertReply(response(page, "1"), 401, "{\"error\":\"Сеанс Vexis закончился.\"}");
        // Read after the response wait, so this status event must be dispatched after the 401
        // answer.
        JSONObject status = page.next("ana-native-vexis-status");
        assertFalse(status.getBoolean("authenticated"));
        assertEquals("Сеанс Vexis закончился. Войди снова.", status.getString("error"));
    }
}
