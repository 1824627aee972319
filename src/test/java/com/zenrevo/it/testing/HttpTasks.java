/*
 * Test helpers for EmbeddedHttpAsyncTask: run registers a receiver for the task's result action,
 * starts the task, idles the main looper until a broadcast arrives and returns it, while mock
 * writes a mock-data file and clears the handler's cached entries so the next task reads the new
 * file.
 */
package com.zenrevo.it.testing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.zenrevo.it.util.EmbeddedHttpAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/** Runs EmbeddedHttpAsyncTasks and catches their result broadcasts. */
public class HttpTasks {

    /** Executes the task and returns the broadcast it sends to action. */
    public static Intent run(Context context, EmbeddedHttpAsyncTask task, JSONObject body, String action) {
        // Set by onReceive while idleUntil runs the looper; the wait ends at the first non-null
        // value.
        final AtomicReference<Intent> received = new AtomicReference<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.set(intent);
            }
        };
        context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        task.execute(body);
        CordovaHost.idleUntil(() -> received.get() != null, "No broadcast to " + action);
        // Unregistered after the wait so this receiver cannot catch a broadcast meant for a later
        // call.
        context.unregisterReceiver(receiver);
        return received.get();
    }

    /** Writes mocked-data.json to external storage and turns mock mode on, as a fresh process reads it. */
    public static void mock(String json) throws IOException {
        try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "mocked-data.json"))) {
            writer.write(json);
        }
        // Clearing ms_jsonArray makes the mock handler load the file just written instead of
        // keeping entries from an earlier test.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(HttpTasks.class.getClassLoader(),
                "com.zenrevo.it.util.EmbeddedHttpMockHandler"), "ms_jsonArray", null);
        EmbeddedHttpAsyncTask.MockEnabled = true;
    }
}
