/*
 * Tests WiFiHandler and NetworkBinder against Robolectric's WifiManager and ConnectivityManager.
 * Profiles are added or enabled through WiFiHandler and read back from the WifiManager shadow, and
 * connectTo fakes the current Wi-Fi connection in both managers. Mock mode is checked to keep its
 * own SSID without touching the system. bind drives NetworkBinder by firing onAvailable on every
 * registered callback, and RecordingConnectivityManager replaces the standard shadow for this
 * class so the request and timeout passed to requestNetwork can be checked.
 */
package com.zenrevo.it.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenrevo.it.util.binder.NetworkBinder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** Wi-Fi profiles and state on Robolectric's WifiManager and ConnectivityManager, and network binding. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WiFiHandlerTest.RecordingConnectivityManager.class)
public class WiFiHandlerTest {

    /** Robolectric's ConnectivityManager, keeping the last network request and its timeout. */
    @Implements(ConnectivityManager.class)
    public static class RecordingConnectivityManager extends ShadowConnectivityManager {
        /**
         * Static because Robolectric creates the shadow itself; bind clears lastRequest before
         * each call so a stale request is not taken for a new one.
         */
        static NetworkRequest lastRequest;
        static int lastTimeoutMs;

        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback, int timeoutMs) {
            lastRequest = request;
            lastTimeoutMs = timeoutMs;
            // Calls through so the callback is still registered and bind can fire it.
            super.requestNetwork(request, callback, timeoutMs);
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    private final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    @After
    public void tearDown() {
        // Restores the static mock flag and SSID, which would otherwise carry into later tests.
        WiFiHandler.MockEnabled = false;
        WiFiHandler.MockConnectedSsid = "";
    }

    /**
     * WifiManager keeps SSIDs in double quotes, so callers pass them quoted; gives null when no
     * profile has that SSID.
     */
    private WifiConfiguration saved(String quotedSsid) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (config.SSID.equals(quotedSsid)) {
                return config;
            }
        }
        return null;
    }

    private void connectTo(String ssid, NetworkInfo.DetailedState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        // The last argument marks the network connected only for the CONNECTED state, which
        // isWifiConnected is checked against.
        NetworkInfo network = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED);
        // Robolectric's NetworkInfo leaves the type name unset; the system gives "WIFI".
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        // Clearing first leaves a single network, id 7, so each call replaces the previous fake
        // connection.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(7), network);
    }

    @Test
    public void connectToWifiAddsAQuotedProfileWithTheNextPriority() {
        WifiConfiguration other = new WifiConfiguration();
        other.SSID = "\"Other\"";
        // Priority 5 is the highest saved so far, so the new profile is expected at 6.
        other.priority = 5;
        wifi.addNetwork(other);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
            }
        };

        // Passing a receiver is expected to register it for supplicant state changes, checked
        // below.
        int id = WiFiHandler.connectToWifi("Home", "secret", context, receiver);

        WifiConfiguration home = saved("\"Home\"");
        assertEquals(id, home.networkId);
        assertEquals("\"secret\"", home.preSharedKey);
        assertEquals(6, home.priority);
        assertEquals(id, shadowOf(wifi).getLastEnabledNetwork().first.intValue());
        assertTrue(shadowOf(context).hasReceiverForIntent(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)));

        // A second call for the same SSID updates the existing profile: the id is kept, the key
        // changes, priority rises to 7 because Home itself now holds 6, and only two profiles
        // exist.
        assertEquals(id, WiFiHandler.connectToWifi("Home", "changed", context, null));
        assertEquals("\"changed\"", saved("\"Home\"").preSharedKey);
        assertEquals(7, saved("\"Home\"").priority);
        assertEquals(2, wifi.getConfiguredNetworks().size());
    }

    @Test
    public void connectToWifiBySsidEnablesTheSavedProfile() {
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        // The profile exists before the call, so connectToWifiBySSID only has to find it by its
        // quoted SSID and enable it.
        int id = wifi.addNetwork(home);

        assertTrue(WiFiHandler.connectToWifiBySSID("Home", context));
        assertEquals(id, shadowOf(wifi).getLastEnabledNetwork().first.intValue());
    }

    @Test
    public void theCurrentConnectionIsReadFromTheSystem() {
        connectTo("Home", NetworkInfo.DetailedState.CONNECTED);

        assertEquals("Home", WiFiHandler.getSsidAlreadyAssociated(context));
        assertTrue(WiFiHandler.ssidAlreadyAssociated(context, "Home"));
        assertFalse(WiFiHandler.ssidAlreadyAssociated(context, "Other"));
        assertTrue(WiFiHandler.isWifiConnected(context));

        // Same SSID but DISCONNECTED: the connection info still names Home, yet isWifiConnected
        // must be false.
        connectTo("Home", NetworkInfo.DetailedState.DISCONNECTED);
        assertFalse(WiFiHandler.isWifiConnected(context));
    }

    @Test
    public void mockModeRecordsTheSsidWithoutTouchingTheSystem() {
        // Before any mocked connect, mock mode reports no connection and no SSID, whatever the
        // system state.
        WiFiHandler.MockEnabled = true;
        assertFalse(WiFiHandler.isWifiConnected(context));
        assertNull(WiFiHandler.getSsidAlreadyAssociated(context));

        // The mocked connect returns MOCKED_CONNECTION_CONF_ID and records Lab for the reads
        // below; no profile reaches the WifiManager.
        assertEquals(WiFiHandler.MOCKED_CONNECTION_CONF_ID, WiFiHandler.connectToWifi("Lab", "pw", context, null));

        assertEquals("Lab", WiFiHandler.getSsidAlreadyAssociated(context));
        assertTrue(WiFiHandler.ssidAlreadyAssociated(context, "Lab"));
        assertTrue(WiFiHandler.isWifiConnected(context));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    /**
     * Every callback registered so far is handed a new Network whose id is the type's ordinal plus
     * 10, so each type gets a distinct network; the list is copied because callbacks are
     * unregistered while the loop runs.
     */
    private Network bind(NetworkBinder.NetworkType type, List<Network> delivered) {
        RecordingConnectivityManager.lastRequest = null;
        NetworkBinder.bindNetwork(context, type, delivered::add);
        Network network = ShadowNetwork.newInstance(type.ordinal() + 10);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(network);
        }
        return network;
    }

    @Test
    public void bindNetworkBindsTheProcessToTheRequestedTransport() {
        List<Network> delivered = new ArrayList<>();

        // For Default no network request is made, and the consumer is handed null.
        bind(NetworkBinder.NetworkType.Default, delivered);
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));
        assertNull(RecordingConnectivityManager.lastRequest);

        Network wifiNetwork = bind(NetworkBinder.NetworkType.Wifi, delivered);
        assertTrue(RecordingConnectivityManager.lastRequest.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        // The request must carry a timeout above zero.
        assertTrue(RecordingConnectivityManager.lastTimeoutMs > 0);
        assertSame(wifiNetwork, delivered.get(1));
        // The delivered network is also bound to the whole process.
        assertSame(wifiNetwork, connectivity.getBoundNetworkForProcess());

        Network cellular = bind(NetworkBinder.NetworkType.Cellular, delivered);
        assertTrue(RecordingConnectivityManager.lastRequest.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        assertSame(cellular, connectivity.getBoundNetworkForProcess());
        // Once a network has been delivered every callback is unregistered, so none is left
        // waiting.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }
}
