/*
 * Robolectric tests for the update prompt that the plug-in host shows on start and on resume,
 * driven by a fake Firebase Remote Config template. Each test publishes the version, link and
 * message keys, builds a CordovaHost and idles the looper so the fetch and the dialog run.
 * Assertions then read the shadow list of shown dialogs and the activity's started intents and
 * broadcasts. The template is static, shared state. Taken together, the cases make 2.0.20 the
 * installed version: only newer values prompt.
 */
package com.zenrevo.it.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenrevo.it.testing.CordovaHost;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The update check that the plug-in starts on every resume. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigServiceTest {
    private static final String STORE_URL = "https://store.example/app";

    @After
    public void tearDown() {
        // publishTemplate is static, so clearing it here keeps one test's values from reaching the
        // next.
        FirebaseRemoteConfig.publishTemplate(Collections.<String, String>emptyMap());
    }

    private static void publish(String version) {
        Map<String, String> template = new HashMap<>();
        template.put("android_current_version", version);
        template.put("android_update_url", STORE_URL);
        template.put("android_update_suggestion_message", "Version " + version + " is out");
        FirebaseRemoteConfig.publishTemplate(template);
    }

    /**
     * The template must be published before the host is built, because the check runs on start.
     * idle() drains the queued work, so any dialog exists by the time this returns.
     */
    private static CordovaHost startWith(String version) {
        publish(version);
        CordovaHost host = new CordovaHost();
        CordovaHost.idle();
        return host;
    }

    /**
     * This counts every dialog shown since the test began, not only the ones still open, so
     * repeated prompts add up.
     */
    private static int dialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void aNewerPublishedVersionOpensTheUpdateDialogOnce() {
        CordovaHost host = startWith("2.0.21");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        assertEquals("Version 2.0.21 is out", shadowOf(dialog).getMessage().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Go to Play Store", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // A resume while the dialog is already up must not stack a second one, so the count stays
        // at 1.
        host.pluginManager.onResume(false);
        CordovaHost.idle();
        assertEquals(1, dialogs());
    }

    @Test
    public void theButtonsLetALaterCheckOpenTheDialogAgain() {
        CordovaHost host = startWith("2.1.0");

        // Pressing "Later" must broadcast alertButtonPressed. After that, the next resume shows a
        // second dialog, so the count is 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CordovaHost.idle();
        assertTrue(shadowOf(host.activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "alertButtonPressed".equals(intent.getAction())));
        host.pluginManager.onResume(false);
        CordovaHost.idle();
        assertEquals(2, dialogs());

        // The neutral button must open STORE_URL with ACTION_VIEW. Afterwards no receiver for
        // alertButtonPressed may remain registered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        CordovaHost.idle();
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(STORE_URL, opened.getDataString());
        assertFalse(shadowOf(host.activity.getApplication()).hasReceiverForIntent(new Intent("alertButtonPressed")));
    }

    @Test
    public void aRecreatedActivityOpensTheNextDialog() {
        startWith("2.1.0");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CordovaHost.idle();

        // A new host built with false takes the place of the recreated activity. The dialog shown
        // after the earlier press must be attached to this new activity's context, which the check
        // unwraps from the dialog's ContextWrapper.
        CordovaHost recreated = new CordovaHost(false);
        CordovaHost.idle();
        assertSame(recreated.activity, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
    }

    @Test
    public void equalOlderOrMalformedVersionsOpenNoDialog() {
        // 2.0.20 is equal to the installed version, 1.9.30 and 2.0.19 are older, and 2.0 has too
        // few parts. None of them may leave any alert dialog behind.
        for (String version : new String[]{"2.0.20", "1.9.30", "2.0.19", "2.0"}) {
            startWith(version);
            assertNull(version, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void withinTheMinimumFetchIntervalTheFetchedValuesStay() {
        // The first fetch caches 2.0.20. Publishing 2.0.21 and resuming inside the minimum fetch
        // interval must keep the cached value, so no dialog appears.
        CordovaHost host = startWith("2.0.20");

        publish("2.0.21");
        host.pluginManager.onResume(false);
        CordovaHost.idle();

        assertEquals(0, dialogs());
    }
}
