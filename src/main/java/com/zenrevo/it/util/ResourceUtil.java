/*
 * Looks up string resources by name at runtime, and reads or writes a whole text stream.
 */
package com.zenrevo.it.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class ResourceUtil {

    public static String getLabel(Context context, String name)
    {
        // getIdentifier returns 0 when the app package has no string with this name. getString(0)
        // then throws Resources.NotFoundException, and getLabel passes that exception on to the
        // caller.
        int labelId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getResources().getString(labelId);
    }

    public static String getLabel(Context context, String name, Object ... args)
    {
        int labelId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // args fill the format specifiers in the resource text, such as "%1$s".
        return context.getResources().getString(labelId, args);
    }

    public static String getResource(Context context, String resourceName)
    {
        int resourceId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        String resource = null;

        // Unlike getLabel, a missing resource here is logged and yields null.
        try {
            resource =  context.getResources().getString(resourceId);
        } catch (Exception ex){
            android.util.Log.d("ResourceUtil", "Resource " + resourceName + " not found! " + ex.getMessage());
        }

        return resource;
    }

    public static String readFromStream(InputStream for_read) {
        StringBuilder str_build = new StringBuilder();
        // readLine drops line breaks and none are added back, so "a\nb" is read as "ab". The
        // reader uses the default charset and closes the given stream.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(for_read))) {
            String s;
            while ((s = r.readLine())!=null) {
                str_build.append(s);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // On an error, any text already read is discarded and "" is returned.
            return "";
        }
        return str_build.toString();
    }

    public static void writeToStream(OutputStream for_write, String writeData) {
        // The text is written as UTF-8. Closing the writer also closes the caller's stream, and
        // errors are only printed.
        try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(for_write, StandardCharsets.UTF_8))) {
            w.write(writeData);
            w.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
