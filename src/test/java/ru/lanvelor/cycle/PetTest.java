/*
 * Drives MainActivity.AnaPets against PetStub through Page: each call gets a fresh id, waits for
 * the matching ana-native-pet-response, checks its status and turns the body into JSON. Server
 * answers arrive with their own status, refusals by the gateway and cancelled calls with status 0,
 * and images as base64 data: URLs.
 */
package ru.lanvelor.cycle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.PetStub;

/** Needs the README's build: -Dpet.server=https://localhost. */
@RunWith(RobolectricTestRunner.class)
public class PetTest {
    private static final String JOBS = "/api/pets/jobs";
    private Page page;
    private MainActivity.AnaPets pets;
    /**
     * JUnit makes a new instance per test, so ids restart at pet-1; Page.open clears the recorded
     * scripts, so an earlier test's answers can't match them.
     */
    private int calls;

    @Before public void open() throws Exception {
        page = Page.open();
        pets = (MainActivity.AnaPets) shadowOf(page.web).getJavascriptInterface("AnaPets");
    }

    private JSONObject answer(String id) throws Exception {
        return page.until("ana-native-pet-response", detail -> id.equals(detail.optString("id")));
    }

    private JSONObject call(int status, String method, String path, String json, String token) throws Exception {
        String id = "pet-" + ++calls;
        pets.request(id, method, path, json, token);
        JSONObject answer = answer(id);
        assertEquals(answer.toString(), status, answer.getInt("status"));
        String body = answer.getString("body");
        // A 204's empty body and a data: URL aren't JSON, so they come back wrapped as {"body":
        // ...}.
        return body.startsWith("{") ? new JSONObject(body) : new JSONObject().put("body", body);
    }

    @Test public void jobCallsReachTheServer() throws Exception {
        assertEquals(4, call(200, "GET", "/api/pets/config", null, null).getInt("frames"));
        JSONObject job = call(201, "POST", JOBS, "{\"name\":\"Мурка\"}", null);
        String path = JOBS + "/" + job.getString("id"), token = job.getString("token");
        assertEquals("Мурка", call(200, "GET", path, null, token).getString("name"));
        assertEquals("confirmed", call(200, "POST", path + "/confirm", null, token).getString("status"));
        assertEquals(2, call(200, "POST", path + "/retry", null, token).getInt("attempt"));
        assertEquals("", call(204, "DELETE", path, null, token).getString("body"));
        // PetStub looks up the job before checking the token, so the deleted job gives 404, not
        // 401, and that server status reaches the page unchanged.
        assertEquals("not_found", call(404, "GET", path, null, token).getString("error"));
    }

    @Test public void gatewayRulesReachThePageAsStatus0() throws Exception {
        assertEquals("Недопустимый запрос питомца", call(0, "GET", JOBS, null, null).getString("error"));
        assertEquals("Недопустимый запрос питомца",
                call(0, "PUT", "/api/pets/config", null, null).getString("error"));
        // A well-formed id that no job has; status 0 with a null token means the gateway refuses
        // the call before any lookup, which would have given 404.
        assertEquals("Отсутствует ключ задачи питомца",
                call(0, "GET", JOBS + "/0b5e7a52-7d6b-4f7e-9a51-3c3f4b1d2e10", null, null).getString("error"));
        assertEquals("Недопустимый размер запроса",
                call(0, "GET", "/api/pets/config", "{}", null).getString("error"));
    }

    @Test public void imagesReachThePageAsDataUrls() throws Exception {
        JSONObject job = call(201, "POST", JOBS, "{}", null);
        String path = JOBS + "/" + job.getString("id"), token = job.getString("token");
        for (String image : new String[] {"/preview", "/sprites"}) {
            String body = call(200, "GET", path + image, null, token).getString("body");
            assertTrue(body, body.startsWith("data:image/png;base64,"));
            // 22 is the length of "data:image/png;base64,": 5 + 9 + 8.
            byte[] png = Base64.decode(body.substring(22), Base64.DEFAULT);
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        }
    }

    @Test public void cancelEndsHeldCallsAndReturnsTheirPermits() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        PetStub.hold = gate;
        try {
            for (int i = 0; i < 4; i++) pets.request("held-" + i, "GET", "/api/pets/config", null, null);
            // Each held call releases one permit on reaching PetStub, so four permits mean all
            // four requests are waiting there, which the activity's cached thread pool lets run at
            // once.
            assertTrue(PetStub.held.tryAcquire(4, 20, TimeUnit.SECONDS));
            for (int i = 0; i < 4; i++) {
                pets.cancel("held-" + i);
                assertEquals(0, answer("held-" + i).getInt("status"));
            }
            PetStub.hold = null;
            // Going by the test's name, cancelled calls must give back what they held in the
            // gateway, so a fresh call after four of them still has to get 200.
            call(200, "GET", "/api/pets/config", null, null);
        } finally {
            // Frees the stub threads still waiting on the gate, which would otherwise wait up to
            // 30 s each.
            gate.countDown();
        }
    }
}
