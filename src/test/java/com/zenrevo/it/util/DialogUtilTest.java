/*
 * Tests DialogUtil's alert, alertWithOpenSettings and alertWithOpenURL on a Robolectric activity.
 * Each test opens a dialog, fetches it with shown after idling the main looper, presses a button
 * or cancels, idles again, then checks the intents collected by receiver and the activities the
 * activity was asked to start. The receiver unregisters itself on every delivery, so each dialog
 * call must pass it again for a later press to be counted.
 */
package com.zenrevo.it.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.zenrevo.it.testing.CordovaHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Dialogs whose buttons broadcast alertButtonPressed to the given receiver. */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own activity and an empty
     * responses list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Intent> responses = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            responses.add(intent);
            // As RemoteConfigService's receiver does: each dialog registers it again.
            context.unregisterReceiver(this);
        }
    };

    /**
     * The action is not kept: the tests expect the broadcast to carry ALERT_BUTTON_PRESSED with
     * this intent's extras, here ssid=Home.
     */
    private static Intent withExtra() {
        return new Intent("ignored").putExtra("ssid", "Home");
    }

    private static AlertDialog shown() {
        // Idles first so the dialog posted to the main looper is showing before the latest one is
        // fetched.
        CordovaHost.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click delivers the broadcast the button sent, so responses is current
        // when the test reads it.
        CordovaHost.idle();
    }

    @Test
    public void alertBroadcastsTheGivenExtrasWhenPressedOrCancelled() {
        DialogUtil.alert("Message", "Title", "Close", activity, receiver, withExtra());
        AlertDialog dialog = shown();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(DialogUtil.ALERT_BUTTON_PRESSED, responses.get(0).getAction());
        assertEquals("Home", responses.get(0).getStringExtra("ssid"));

        // With a null receiver and null extras, cancelling this second dialog must not add a
        // response, so the count stays at 1.
        DialogUtil.alert("Again", "Title", "Close", activity, null, null);
        shown().cancel();
        CordovaHost.idle();
        assertEquals(1, responses.size());
    }

    @Test
    public void alertWithOpenSettingsOpensWifiSettings() {
        DialogUtil.alertWithOpenSettings("Message", "Title", "Close", activity, receiver, null);
        AlertDialog dialog = shown();
        assertEquals("Open Wi-Fi settings", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // The neutral button opens Wi-Fi settings and broadcasts nothing; a response is expected
        // only once the second dialog is cancelled.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, responses.size());

        DialogUtil.alertWithOpenSettings("Message", "Title", "Close", activity, receiver, null);
        shown().cancel();
        CordovaHost.idle();
        assertEquals(DialogUtil.ALERT_BUTTON_PRESSED, responses.get(0).getAction());
    }

    @Test
    public void alertWithOpenUrlBroadcastsThenOpensTheUrl() {
        DialogUtil.alertWithOpenURL("Message", "Title", "Later", "Open", "https://example.org/x", activity, receiver, withExtra());
        AlertDialog dialog = shown();

        // Here the neutral button both broadcasts the extras and starts a view of the URL.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Home", responses.get(0).getStringExtra("ssid"));
        assertEquals("https://example.org/x", shadowOf(activity).getNextStartedActivity().getDataString());

        DialogUtil.alertWithOpenURL("Message", "Title", "Later", "Open", "https://example.org/x", activity, receiver, null);
        // The positive button only broadcasts: a second response arrives and no activity is
        // started.
        press(shown(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, responses.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
