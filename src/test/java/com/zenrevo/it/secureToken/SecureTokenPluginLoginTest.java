/*
 * Drives the secure-token plug-in's login, EULA approval, logout and password actions through a
 * CordovaHost, against a local TestServer that plays the user portal. The handler answers by
 * method, path and Authorization header. One credential pair gets 200 with a fresh numbered token,
 * another gets 409 with a token that can only approve the EULA, and everything else gets 401 or
 * 403. Tests read results as JSON, check which token files exist in the activity's files folder,
 * and count portal requests to see what the plug-in actually sent.
 */
package com.zenrevo.it.secureToken;

import static com.zenrevo.it.testing.CordovaHost.json;
import static com.zenrevo.it.testing.CordovaHost.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.zenrevo.it.testing.CordovaHost;
import com.zenrevo.it.testing.TestServer;
import com.zenrevo.it.util.Callback;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login, EULA, logout and passwords through Cordova's PluginManager against a portal on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SecureTokenPluginLoginTest {
    private static final String EXP = "2099-01-01T00:00:00Z";

    /**
     * Counts successful logins so each issued token is distinct: the first is av-1 and the second
     * av-2. This shows whether a login really reached the portal.
     */
    private final AtomicInteger issued = new AtomicInteger();
    private TestServer portal;
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        portal = new TestServer(request -> {
            // Only a GET on this exact path counts as a login. Credentials are matched as the
            // whole Basic header string.
            if (request.method.equals("GET") && request.uri.equals("/ums/v1/login")) {
                if (basic("bob", "pw").equals(request.authorization)) {
                    return new TestServer.Response(200, token("av-" + issued.incrementAndGet()));
                }
                if (basic("eve", "pw").equals(request.authorization)) {
                    // The 409 answer still carries a token, and the EULA test uses it as the
                    // bearer for its PUT.
                    return new TestServer.Response(409, token("av-eve"));
                }
                return new TestServer.Response(401, "{\"ERR\":\"Unauthorized\"}");
            }
            // The PUT must carry the full path and query string and the token issued by the 409
            // login. Anything else falls through to 403.
            if (request.method.equals("PUT") && request.uri.equals("/ums/v1/eulas/relig/1.0/eve?acceptAgreement=true")
                    && "Bearer av-eve".equals(request.authorization)) {
                return new TestServer.Response(200, token("av-accepted"));
            }
            return new TestServer.Response(403, "{}");
        });
        host = new CordovaHost();
    }

    @After
    public void tearDown() {
        portal.close();
    }

    private static String basic(String user, String password) {
        // NO_WRAP leaves no trailing newline, so the string compares equal to the header the
        // request carries.
        return "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    private static String token(String token) {
        // Builds the portal's token body. exp is always the fixed EXP, so tests can compare it
        // exactly.
        return "{\"token\":\"" + token + "\",\"exp\":\"" + EXP + "\",\"auds\":\"av\"}";
    }

    private PluginResult login(String user, String password) {
        // user and password are spliced in raw, so callers pass JSON literals: quoted strings or
        // null.
        return host.call("login", "[" + user + "," + password + ",\"" + portal.url("/ums/v1/login") + "\"]");
    }

    private String avToken(String user) throws Exception {
        return json(host.call("getAVAccessToken", "[\"" + user + "\"]")).optString("token");
    }

    /** SecureTokenServer's isLogged and getLoggedUser, as its Java callers see them. */
    private String loggedUser() throws Exception {
        final StringBuilder answers = new StringBuilder();
        // Both answers append to one buffer in call order, giving the logged state first and then
        // the user, for example "{'logged': true} {'loggedUser': 'bob'}".
        Callback collect = new Callback() {
            public void success(PluginResult r) {
                answers.append(r.getDataAsJSONObject().optString("data")).append(' ');
            }

            public void error(PluginResult r) {
            }
        };
        SecureTokenServer.getInstance(null).isLogged(collect);
        SecureTokenServer.getInstance(null).getLoggedUser(collect);
        return answers.toString().trim();
    }

    private boolean stored(String file) {
        return new File(host.activity.getFilesDir(), file).exists();
    }

    @Test
    public void loginStoresTheTokenAndAnswersWithoutIt() throws Exception {
        // The name is sent as "Bob", but the token is later read under "bob". The stored user name
        // must therefore be lower-cased.
        PluginResult result = login("\"Bob\"", "\"pw\"");

        assertTrue(ok(result));
        JSONObject answer = json(result);
        assertEquals(200, answer.getInt("status"));
        assertEquals(EXP, answer.getJSONObject("data").getString("exp"));
        // The answer keeps exp but leaves out the token, which is only reachable through
        // getAVAccessToken.
        assertFalse(answer.getJSONObject("data").has("token"));
        assertEquals("av-1", avToken("bob"));
        assertEquals("{'logged': true} {'loggedUser': 'bob'}", loggedUser());
    }

    @Test
    public void loginAnswersEachStatusOfThePortal() throws Exception {
        // A 409 is reported as a failure, yet its token is still stored so the EULA can be
        // approved.
        PluginResult eula = login("\"eve\"", "\"pw\"");
        assertFalse(ok(eula));
        assertEquals(409, json(eula).getInt("status"));
        assertEquals("av-eve", avToken("eve"));

        PluginResult refused = login("\"bob\"", "\"wrong\"");
        assertFalse(ok(refused));
        assertEquals(401, json(refused).getInt("status"));
        assertEquals("Unauthorized", json(refused).getJSONObject("data").getString("ERR"));
    }

    @Test
    public void loginsArrivingDuringALoginShareItsResult() throws Exception {
        // exec starts both calls without waiting for either. The second call arrives while the
        // first is pending, must get the identical answer, and must not send a second request.
        String first = host.exec("login", "[\"bob\",\"pw\",\"" + portal.url("/ums/v1/login") + "\"]");
        String second = host.exec("login", "[\"bob\",\"pw\",\"" + portal.url("/ums/v1/login") + "\"]");

        assertEquals(json(host.await(first)).toString(), json(host.await(second)).toString());
        assertTrue(ok(host.await(second)));
        assertEquals(1, portal.requests.size());
    }

    @Test
    public void loginWithoutCredentialsUsesTheStoredOnes() throws Exception {
        // With nothing stored, null credentials fail before any request is sent.
        PluginResult noUser = login("null", "null");
        assertFalse(ok(noUser));
        assertEquals("No username set", json(noUser).getJSONObject("data").getString("ERR"));

        assertTrue(ok(login("\"bob\"", "\"pw\"")));
        // The second login with nulls reuses the stored name and password. Request 1 carries the
        // same Basic header, and the portal issues av-2.
        assertTrue(ok(login("null", "null")));
        assertEquals(2, portal.requests.size());
        assertEquals(basic("bob", "pw"), portal.requests.get(1).authorization);
        assertEquals("av-2", avToken("bob"));
    }

    @Test
    public void approveEulaPutsWithTheAvTokenAndStoresTheNewOne() throws Exception {
        login("\"eve\"", "\"pw\"");

        // The base URL ends in /eulas/. The handler only accepts the agreement, version, user and
        // query it matches, so the plug-in must build exactly that path.
        PluginResult result = host.call("approveEula", "[\"relig\",\"1.0\",\"" + portal.url("/ums/v1/eulas/") + "\"]");

        assertTrue(ok(result));
        assertEquals("PUT", portal.requests.get(1).method);
        assertEquals("av-accepted", avToken("eve"));
    }

    @Test
    public void logoutKeepsOrDropsPasswordsAndUser() throws Exception {
        login("\"bob\"", "\"pw\"");
        host.call("addOrModifyProductKey", "[\"inv1\",\"pk1\",false]");

        // logout(true) removes only the AV token file. It keeps the password file, the product
        // keys and the logged user.
        assertTrue(ok(host.call("logout", "[true]")));
        assertFalse(stored("bob.av_token"));
        assertTrue(stored("bob.av_token_p"));
        assertTrue(stored("inv1.KFP"));
        assertTrue(loggedUser().contains("bob"));

        // logout(false) also removes the saved password, the product keys and the logged user.
        host.call("logout", "[false]");
        assertFalse(stored("bob.av_token_p"));
        assertFalse(stored("inv1.KFP"));
        assertEquals("{'logged': false} {'loggedUser': ''}", loggedUser());
    }

    @Test
    public void setNewUserPasswordIsUsedByTheNextLogin() throws Exception {
        // An empty password is refused.
        assertFalse(ok(host.call("setNewUserPassword", "[\"bob\",\"\"]")));
        assertTrue(ok(host.call("setNewUserPassword", "[\"Bob\",\"pw\"]")));

        // The password set for "Bob" is found under "bob". A null password at login falls back to
        // it.
        assertTrue(ok(login("\"bob\"", "null")));
        assertEquals(basic("bob", "pw"), portal.requests.get(0).authorization);
    }
}
