/*
 * Runs the plug-in in client mode, where tokens and product keys are read from the identity app's
 * TokensProvider through a content URI instead of local files. setUp registers that provider under
 * its authority and inserts three rows for one user, keyed by audience. They are an unexpired av
 * token, an expired inv token, and a product key whose audience is its file name. It then
 * initializes SecureTokenServer on the host's activity with false. Writes and deletes answer
 * success but never reach the provider.
 */
package com.zenrevo.it.security;

import static com.zenrevo.it.testing.CordovaHost.json;
import static com.zenrevo.it.testing.CordovaHost.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zenrevo.it.secureToken.SecureTokenServer;
import com.zenrevo.it.testing.CordovaHost;

import identityprovider.TokensProvider;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** Client mode: tokens and product keys come from the identity app's provider. */
@RunWith(RobolectricTestRunner.class)
public class ClientModeTest {
    private static final Uri USERS = Uri.parse("content://com.zenrevo.it.digitalIdentity.tokens/users");

    private CordovaHost host;

    @Before
    public void setUp() {
        host = new CordovaHost();
        // The provider must be registered before row() inserts, or the resolver has nothing to
        // deliver them to.
        Robolectric.setupContentProvider(TokensProvider.class, "com.zenrevo.it.digitalIdentity.tokens");
        row("av", "av-c", "2099-01-01T00:00:00Z");
        row("inv", "inv-c", "2001-01-01T00:00:00Z");
        // Product keys have no expiry, so that column is left null.
        row("inv1.KFP", "pk-c", null);
        SecureTokenServer.getInstance(null).initialize(host.activity, false);
    }

    private void row(String audience, String value, String expiration) {
        ContentValues values = new ContentValues();
        values.put("name", "bob");
        values.put("audience", audience);
        values.put("value", value);
        values.put("expiration", expiration);
        host.activity.getContentResolver().insert(USERS, values);
    }

    private int rows() {
        try (Cursor cursor = host.activity.getContentResolver().query(USERS, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void tokensComeFromTheProviderWhileUnexpired() throws Exception {
        PluginResult av = host.call("getAVAccessToken", "[\"bob\"]");
        assertTrue(ok(av));
        assertEquals("av-c", json(av).getString("token"));

        PluginResult inv = host.call("getInverterToken", "[\"bob\"]");
        assertFalse(ok(inv));
        assertEquals("EXPIRED", json(inv).getString("ERR"));
    }

    @Test
    public void anAudienceBuiltAtRuntimeReadsTheColumnAskedFor() {
        String av = new StringBuilder("a").append('v').toString();
        // Both arguments are built at runtime and are distinct objects from any literal. The read
        // must therefore compare by value to return the av row's exp column.
        assertEquals("2099-01-01T00:00:00Z", EncodeDecodeClient.decodeRequest(host.activity, "bob", av, new String("exp")));
    }

    @Test
    public void withoutTheIdentityAppNoTokenIsFound() throws Exception {
        // Registering null for the authority removes the provider, as when the identity app is
        // absent. The lookup then answers EXPIRED instead of failing.
        ShadowContentResolver.registerProviderInternal("com.zenrevo.it.digitalIdentity.tokens", null);

        PluginResult av = host.call("getAVAccessToken", "[\"bob\"]");
        assertFalse(ok(av));
        assertEquals("EXPIRED", json(av).getString("ERR"));
    }

    @Test
    public void productKeysAreReadByTheirFileNameAsAudience() throws Exception {
        assertEquals("pk-c", json(host.call("getProductKey", "[\"inv1\",false]")).getString("pk"));
        // inv2 has no row, so its key reads as empty.
        assertEquals("", json(host.call("getProductKey", "[\"inv2\",false]")).getString("pk"));
    }

    @Test
    public void writesAndDeletesSucceedWithoutChangingTheProvider() throws Exception {
        assertTrue(ok(host.call("addInverterToken", "[\"bob\",\"inv-new\",\"2099-01-01T00:00:00Z\"]")));
        assertTrue(ok(host.call("addOrModifyProductKey", "[\"inv1\",\"pk-new\",false]")));
        assertTrue(ok(host.call("setNewUserPassword", "[\"bob\",\"pw\"]")));
        host.call("deleteAllInvertersPK", "[false]");

        // The provider still holds the three rows from setUp, and the old values are served: pk-c
        // and the expired inverter token.
        assertEquals(3, rows());
        assertEquals("pk-c", json(host.call("getProductKey", "[\"inv1\",false]")).getString("pk"));
        assertEquals("EXPIRED", json(host.call("getInverterToken", "[\"bob\"]")).getString("ERR"));
    }
}
