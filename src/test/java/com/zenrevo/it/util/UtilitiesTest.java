/*
 * Tests three utility classes: Log forwarding every level, with and without a Throwable, to an
 * installed RemoteLog; JsonUtils conversion to a map, validation and key-value search; and
 * ResourceUtil reading string resources and reading and writing streams.
 */
package com.zenrevo.it.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log routing, JsonUtils and ResourceUtil. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aRemoteLoggerReceivesEveryLevel() {
        final List<String> lines = new ArrayList<>();
        // Plain calls record their level letter and message, and calls with a Throwable add a !
        // after the letter, so the joined list shows which overload Log picked for each call.
        Log.setRemoteLogger(new Log.RemoteLog() {
            public void e(String tag, String message, Throwable exception) { lines.add("e! " + message); }
            public void i(String tag, String message, Throwable exception) { lines.add("i! " + message); }
            public void d(String tag, String message, Throwable exception) { lines.add("d! " + message); }
            public void v(String tag, String message, Throwable exception) { lines.add("v! " + message); }
            public void e(String tag, String message) { lines.add("e " + message); }
            public void i(String tag, String message) { lines.add("i " + message); }
            public void v(String tag, String message) { lines.add("v " + message); }
            public void d(String tag, String message) { lines.add("d " + message); }
        });
        try {
            Throwable error = new Throwable();
            Log.d("T", "1");
            Log.i("T", "2");
            Log.v("T", "3");
            Log.e("T", "4");
            Log.d("T", "5", error);
            Log.i("T", "6", error);
            Log.v("T", "7", error);
            Log.e("T", "8", error);
            // Installing a remote logger turns remote logging on, as isLoggingRemotly reports.
            assertTrue(Log.isLoggingRemotly());
            assertEquals("[d 1, i 2, v 3, e 4, d! 5, i! 6, v! 7, e! 8]", lines.toString());
        } finally {
            // Reset in finally so later tests stop logging into this test's list even when an
            // assertion fails.
            Log.logRemotly = false;
        }
    }

    @Test
    public void jsonUtilsConvertCheckAndFind() throws Exception {
        // Values come back as strings, so the number 1 becomes "1".
        HashMap<String, String> map = JsonUtils.joToHashmap(new JSONObject("{\"a\":1,\"b\":\"x\"}"));
        assertEquals("1", map.get("a"));
        assertEquals("x", map.get("b"));
        // A null object gives an empty map rather than an exception.
        assertTrue(JsonUtils.joToHashmap(null).isEmpty());

        // null counts as valid JSON here, and so does an array.
        assertTrue(JsonUtils.checkJsonString(null));
        assertTrue(JsonUtils.checkJsonString("[1,2]"));
        assertTrue(JsonUtils.checkJsonString("{\"a\":1}"));
        assertFalse(JsonUtils.checkJsonString("abc"));

        String room = "{\"Name\":\"Living Room\"}";
        // With the last argument true the key and the whole value must match, ignoring case; with
        // false the value only has to contain the text, as ROOM in Living Room shows, while the
        // key still ignores case.
        assertTrue(JsonUtils.findKeyValueInJsonString(room, "name", "living room", true));
        assertFalse(JsonUtils.findKeyValueInJsonString(room, "name", "room", true));
        assertTrue(JsonUtils.findKeyValueInJsonString(room, "NAME", "ROOM", false));
        assertFalse(JsonUtils.findKeyValueInJsonString(room, "other", "room", false));
        // Text that is not JSON gives false rather than throwing.
        assertFalse(JsonUtils.findKeyValueInJsonString("not json", "name", "room", false));
    }

    @Test
    public void resourceUtilReadsLabelsAndStreams() {
        assertEquals("OK", ResourceUtil.getLabel(context, "ok"));
        // The second argument fills a placeholder in the label, so the result contains Home.
        assertTrue(ResourceUtil.getLabel(context, "remove_wifi_configuration", "Home").contains("Home"));
        assertEquals("Alert", ResourceUtil.getResource(context, "alert"));
        // A name with no string resource gives null.
        assertNull(ResourceUtil.getResource(context, "missing_label"));

        // Line breaks are dropped while reading, so the two lines a and b come back as ab.
        assertEquals("ab", ResourceUtil.readFromStream(new ByteArrayInputStream("a\nb".getBytes())));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The text is written as UTF-8, so the two-byte é decodes back unchanged.
        ResourceUtil.writeToStream(out, "é");
        assertEquals("é", new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
