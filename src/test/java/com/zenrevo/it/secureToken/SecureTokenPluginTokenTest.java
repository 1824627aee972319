/*
 * Exercises the plug-in's token and product-key actions through a CordovaHost with no portal,
 * seeding storage directly. It uses addInverterToken, EncodeDecode.encode of a token and its
 * expiry file, and the shared-preference entry that names the logged-in user. Tokens are answered
 * only while their stored expiry lies ahead. Inverter-token fetches are served from
 * EmbeddedHttpAsyncTask's mock table, and the decoration test sends a real request to a TestServer
 * to inspect the added headers. The mock switch is a static flag, so tearDown turns it off for
 * later tests.
 */
package com.zenrevo.it.secureToken;

import static com.zenrevo.it.testing.CordovaHost.json;
import static com.zenrevo.it.testing.CordovaHost.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenrevo.it.security.EncodeDecode;
import com.zenrevo.it.testing.CordovaHost;
import com.zenrevo.it.testing.HttpTasks;
import com.zenrevo.it.testing.TestServer;
import com.zenrevo.it.util.EmbeddedHttpAsyncTask;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/** Token and product-key actions through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class SecureTokenPluginTokenTest {
    private static final String FUTURE = "2099-01-01T00:00:00Z";
    private static final String PAST = "2001-01-01T00:00:00Z";

    private CordovaHost host;

    @Before
    public void setUp() {
        host = new CordovaHost();
    }

    @After
    public void tearDown() {
        EmbeddedHttpAsyncTask.MockEnabled = false;
    }

    private PluginResult call(String action, String args) {
        return host.call(action, args);
    }

    private void logIn(String user) {
        // commit() writes synchronously, so the user is in place before the next plug-in call
        // reads it.
        host.activity.getSharedPreferences("in", 0).edit().putString("logged_in_user", user).commit();
    }

    @Test
    public void storedTokensAreAnsweredWhileTheirExpiryIsAhead() throws Exception {
        assertTrue(ok(call("addInverterToken", "[\"bob\",\"inv-1\",\"" + FUTURE + "\"]")));
        assertEquals("inv-1", json(call("getInverterToken", "[\"bob\"]")).getString("token"));

        // The AV token is kept as two encoded files under the user's name: the token, and its
        // expiry with a _t suffix. Asking for "BOB" still finds them, so lookups are
        // case-insensitive.
        EncodeDecode.encode(host.activity, "av-1", "bob", "bob.av_token");
        EncodeDecode.encode(host.activity, FUTURE, "bob", "bob.av_token_t");
        assertEquals("av-1", json(call("getAVAccessToken", "[\"BOB\"]")).getString("token"));
    }

    @Test
    public void tokensPastTheirExpiryOrMissingAreExpired() throws Exception {
        call("addInverterToken", "[\"bob\",\"inv-1\",\"" + PAST + "\"]");
        // PAST is 2001, so the stored token is reported as EXPIRED rather than returned.
        PluginResult past = call("getInverterToken", "[\"bob\"]");
        assertFalse(ok(past));
        assertEquals("EXPIRED", json(past).getString("ERR"));

        // A user with no stored token gets the same EXPIRED error, not a separate not-found
        // answer.
        PluginResult missing = call("getAVAccessToken", "[\"bob\"]");
        assertFalse(ok(missing));
        assertEquals("EXPIRED", json(missing).getString("ERR"));

        // An empty token is refused even with a future expiry.
        assertFalse(ok(call("addInverterToken", "[\"bob\",\"\",\"" + FUTURE + "\"]")));
    }

    @Test
    public void theNowExpiryOfNobodyLoggedInIsPastEastOfUtc() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // Rome is ahead of UTC. The check is that, for a null user, the current-time expiry still
        // counts as past in that zone. The default zone is JVM-wide, so finally always restores
        // it.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        try {
            PluginResult result = call("getAVAccessToken", "[null]");
            assertFalse(ok(result));
            assertEquals("EXPIRED", json(result).getString("ERR"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void obtainInverterAccessTokenStoresTheTokenForTheLoggedInUser() throws Exception {
        // Two mocked routes on one host: the first user's token request answers 200 with inv-9,
        // and the second user's answers 403 with an error body.
        HttpTasks.mock("[{\"method\":\"GET\",\"endpoint\":\"/ums/v1/users/bob/token?auds=inv\","
                + "\"hosts\":[\"m.solarportal.example\"],\"matchPartialUrl\":false,\"statusCode\":200,"
                + "\"responseHeaders\":{},\"response\":{\"token\":\"inv-9\",\"exp\":\"" + FUTURE + "\"}},"
                + "{\"method\":\"GET\",\"endpoint\":\"/ums/v1/users/eve/token?auds=inv\","
                + "\"hosts\":[\"m.solarportal.example\"],\"matchPartialUrl\":false,\"statusCode\":403,"
                + "\"responseHeaders\":{},\"response\":{\"ERR\":\"Forbidden\"}}]");
        logIn("bob");

        // The action takes no arguments and acts for the user written by logIn.
        PluginResult result = call("obtainInverterAccessToken", "[]");

        assertTrue(ok(result));
        assertEquals(FUTURE, json(result).getString("exp"));
        // The fetched token is stored, not returned; only exp comes back.
        assertFalse(json(result).has("token"));
        assertEquals("inv-9", json(call("getInverterToken", "[\"bob\"]")).getString("token"));

        logIn("eve");
        PluginResult refused = call("obtainInverterAccessToken", "[]");
        assertFalse(ok(refused));
        // The portal's 403 status is passed through in the result.
        assertEquals(403, json(refused).getInt("status"));
    }

    private String productKey(String inverter, boolean manual) throws Exception {
        return json(call("getProductKey", "[\"" + inverter + "\"," + manual + "]")).getString("pk");
    }

    private String listed(boolean manual) {
        // Returns the raw JSON array text, so tests can compare its exact contents.
        return call("listInvertersWithPKAvailable", "[" + manual + "]").getMessage();
    }

    @Test
    public void productKeysAreKeptApartByTheFlag() throws Exception {
        // The boolean flag picks a separate store. inv1 gets pk-a under false and pk-b under true,
        // and neither overwrites the other.
        assertTrue(ok(call("addOrModifyProductKey", "[\"inv1\",\"pk-a\",false]")));
        call("addOrModifyProductKey", "[\"inv1\",\"pk-b\",true]");
        call("addOrModifyProductKey", "[\"inv2\",\"pk-2\",false]");

        assertEquals("pk-a", productKey("inv1", false));
        assertEquals("pk-b", productKey("inv1", true));
        assertTrue(json(call("isProductKeyAvailable", "[\"inv2\",false]")).getBoolean("pk_available"));
        assertFalse(json(call("isProductKeyAvailable", "[\"inv2\",true]")).getBoolean("pk_available"));
        // The false store lists inv1 and inv2; the true store lists only inv1.
        assertEquals(2, new JSONArray(listed(false)).length());
        assertEquals("[\"inv1\"]", listed(true));

        call("deleteInverterPK", "[\"inv1\",false]");
        // A deleted or missing key reads as an empty string, not an error, and the other store's
        // key for inv1 is untouched.
        assertEquals("", productKey("inv1", false));
        assertEquals("pk-b", productKey("inv1", true));
        assertEquals("[\"inv2\"]", listed(false));

        // deleteAllInvertersPK(true) clears only the true store, so inv2's false key survives.
        call("deleteAllInvertersPK", "[true]");
        assertEquals("", productKey("inv1", true));
        assertEquals("[]", listed(true));
        assertEquals("pk-2", productKey("inv2", false));

        call("deleteAllInvertersPK", "[false]");
        assertEquals("", productKey("inv2", false));
        assertEquals("[]", listed(false));
    }

    @Test
    public void decorationsPutTheStoredKeyAndTokenOnARequest() throws Exception {
        logIn("bob");
        call("addInverterToken", "[\"bob\",\"inv-1\",\"" + FUTURE + "\"]");
        call("addOrModifyProductKey", "[\"inv1\",\"pk1\",false]");
        try (TestServer server = new TestServer(request -> new TestServer.Response(200, "{}"))) {
            // Both decorations are attached to one task before it runs. The product key comes from
            // inv1 in the false store. With null as its second argument, the token decoration
            // still uses the logged-in user's inverter token.
            EmbeddedHttpAsyncTask task = new EmbeddedHttpAsyncTask(host.activity, "cb", "DECORATED");
            new ProductKeyDecoration(host.activity, "inv1").setProductKeyDecorator(task);
            new TokenDecoration(host.activity, null).setTokenDecorator(task);

            // Runs the task as a GET to the TestServer and returns the result Intent that carries
            // the DECORATED action given to the task.
            Intent answer = HttpTasks.run(host.activity, task,
                    EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, server.url("/x"), null, "GET"), "DECORATED");

            assertEquals(200, answer.getIntExtra(EmbeddedHttpAsyncTask.HTTP_STATUS_CODE_RESPONSE, 0));
            // The product key travels in the x-authorize-pk header and the inverter token as a
            // Bearer Authorization header.
            assertEquals("pk1", server.requests.get(0).headers.getFirst("x-authorize-pk"));
            assertEquals("Bearer inv-1", server.requests.get(0).authorization);
        }
    }
}
