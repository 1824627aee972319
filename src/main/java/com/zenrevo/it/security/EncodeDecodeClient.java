/*
 * Queries the token content provider for a single column of the first row whose audience matches,
 * returning its string or an empty string.
 */
package com.zenrevo.it.security;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

/**
 * Reads token values by audience from the content provider at the authority
 * com.zenrevo.it.digitalIdentity.tokens.
 */
public class EncodeDecodeClient {
    public static final String TAG = "CIPHER_CLIENT";

    /**
     * For audience inv or av, columnSelected exp selects expiration and value selects value; any
     * other column name leaves an empty projection, so projection[0] throws
     * ArrayIndexOutOfBoundsException. Every other audience always reads value.
     */
    public static String decodeRequest(Context context, String shareName, String audience, String columnSelected){
        Uri mUri = Uri.parse("content://" + "com.zenrevo.it.digitalIdentity.tokens" + "/users");
        // Returns null when no provider serves this authority; nothing is found then.
        ContentProviderClient cr = context.getContentResolver().acquireContentProviderClient(mUri);
        if (cr == null) {
            return "";
        }
        Cursor c = null;

        String[] projectionAlias = new String[]{"name", "audience", "value", "expiration"};

        String [] projection = new String[]{"name", "audience", "value"};
        String[] selectionArgs = new String[]{};
        if ("inv".equals(audience) || "av".equals(audience)){
            projection = new String[0];
            if("exp".equals(columnSelected)) {
                projection = new String[]{"expiration"};
            }
            else if("value".equals(columnSelected))
                projection = new String[]{"value"};
        }
        else {
            projection = new String[1];
            projection[0] = "value";
        }

        // The audience is bound through selectionArgs to the ? placeholder rather than being
        // spliced into the where text.
        String selection = "audience" + "=?";
        selectionArgs = new String[]{audience};            // information that has to match the 'where' command in SQL


        //-------QUERY-----------------------------------------
        try {
            // A RemoteException leaves c null, which yields the empty result.
            c = cr.query(mUri, projection, selection, selectionArgs, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        //---------FETCH DATI-----------------------------------
        String value = "";
        // Only the first row is read, so when several rows share the audience the provider's first
        // one wins.
        if (c != null && c.getCount() > 0 && c.moveToFirst()) {
            int indexCol = c.getColumnIndex(projection[0]);
            value = c.getString(indexCol);
        }
        return value;
    }
}
