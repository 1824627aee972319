/*
 * Stands in for the Cordova host in Robolectric tests. The constructor optionally clears static
 * singletons, builds an activity and a PluginManager from the app's config.xml, and routes every
 * plugin result into a map keyed by callback id. exec sends an action to SecureTokenPlugin and
 * returns a fresh id, await idles the main looper until that id has a result, and call does both
 * in one step. The static idle and idleUntil are shared with other test helpers, so main-looper
 * work and background threads get time to finish.
 */
package com.zenrevo.it.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenrevo.it.remoteconfig.RemoteConfigService;
import com.zenrevo.it.secureToken.SecureTokenServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a Cordova app: the app's config.xml read by Cordova's ConfigXmlParser, a real
 * PluginManager over CordovaInterfaceImpl, started and resumed as the activity would, and a web
 * view whose sendPluginResult stands for the page receiving results.
 */
public class CordovaHost {
    public final AppCompatActivity activity;
    public final PluginManager pluginManager;
    /**
     * Written by the web view's sendPluginResult, possibly from a plugin's worker thread, and read
     * by await on the test thread, hence the concurrent map; a later result for the same id
     * replaces the earlier one.
     */
    private final Map<String, PluginResult> results = new ConcurrentHashMap<>();
    /**
     * Counted per host, so ids run SecureTokenPlugin1, SecureTokenPlugin2 and so on, and start
     * again at 1 for each new host.
     */
    private int nextCallbackId;

    public CordovaHost() {
        this(true);
    }

    /** With newProcess false, the app's activity is recreated in the process that already runs. */
    public CordovaHost(boolean newProcess) {
        // The singletons outlive a test in Robolectric's class loader; a new host is a new process.
        if (newProcess) {
            // Left alone when newProcess is false, so a recreated activity finds the same token
            // server and remote config instances as before.
            ReflectionHelpers.setStaticField(SecureTokenServer.class, "instance", null);
            ReflectionHelpers.setStaticField(RemoteConfigService.class, "instance", null);
            ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
        }
        AndroidKeyStoreProvider.install();

        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Only the two overrides matter: results land in the map instead of a page, and the
        // context handed to plugins is the Robolectric activity.
        CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.put(callbackId, result);
            }

            @Override
            public android.content.Context getContext() {
                return activity;
            }
        };
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
        // init sets up the plugin entries read above, and onResume(false) then delivers the resume
        // a foregrounded activity would, in that order.
        pluginManager.init();
        pluginManager.onResume(false);
    }

    /** Sends one action as cordova.exec would and returns its callback id. */
    public String exec(String action, String argsJson) {
        // The pre-increment makes the first id SecureTokenPlugin1.
        String callbackId = "SecureTokenPlugin" + (++nextCallbackId);
        pluginManager.exec("SecureTokenPlugin", action, callbackId, argsJson);
        return callbackId;
    }

    /** Runs the main looper until the page has the result of callbackId. */
    public PluginResult await(String callbackId) {
        // Throws AssertionError after about 15 s if no result ever arrives for this id.
        idleUntil(() -> results.containsKey(callbackId), "No result for " + callbackId);
        return results.get(callbackId);
    }

    public PluginResult call(String action, String argsJson) {
        return await(exec(action, argsJson));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background work goes on, until done holds; fails after 15 s. */
    public static void idleUntil(BooleanSupplier done, String failure) {
        // Wall-clock deadline, checked only between idle passes, so a slow pass can overrun it a
        // little.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(failure);
            }
            // Each pass runs what is queued on the main looper, then sleeps 10 ms so background
            // threads can post more before done is checked again.
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static boolean ok(PluginResult result) {
        // PluginResult keeps its status as an int, so it is compared with the enum's ordinal.
        return result.getStatus() == PluginResult.Status.OK.ordinal();
    }

    public static JSONObject json(PluginResult result) throws JSONException {
        return new JSONObject(result.getMessage());
    }
}
