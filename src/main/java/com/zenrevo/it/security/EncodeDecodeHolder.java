/*
 * Gives callers one set of static entry points whose behaviour depends on a flag passed with every
 * call, so the same caller code works against either storage. The class is abstract and holds only
 * static synchronized methods, which all lock the same class.
 */
package com.zenrevo.it.security;

import android.content.Context;

/**
 * serverMode selects local keystore-encrypted files (true) or the token content provider
 * (false). With serverMode false, writes and deletes do nothing and report success.
 */
public abstract class EncodeDecodeHolder {
    public static synchronized boolean encode(boolean serverMode, Context context, String id, String shareName, String output_filename) {
        if(serverMode)
            return EncodeDecode.encode(context, id, shareName, output_filename);
        else
            return true;
    }

    /**
     * In provider mode the file name is mapped to an audience and column. Names containing
     * .av_token_t or .inv_token_t ask for expiration, other .av_token and .inv_token names ask for
     * value, and any other name is used as the audience itself.
     */
    public static synchronized String decode(boolean serverMode, Context context, String shareName, String output_filename) {
        if(serverMode)
            return EncodeDecode.decode(context, shareName, output_filename);
        else {
            if (output_filename.contains(".av_token") || output_filename.contains(".inv_token")) {
                // The _t checks must come first because a name containing .av_token_t also
                // contains .av_token; e.g. "x.av_token_t" gives audience av and column exp.
                if (output_filename.contains(".av_token_t"))
                    return EncodeDecodeClient.decodeRequest(context, shareName, "av", "exp");
                else if (output_filename.contains(".inv_token_t"))
                    return EncodeDecodeClient.decodeRequest(context, shareName, "inv", "exp");
                if (output_filename.contains(".av_token"))
                    return EncodeDecodeClient.decodeRequest(context, shareName, "av", "value");
                else if (output_filename.contains(".inv_token"))
                    return EncodeDecodeClient.decodeRequest(context, shareName, "inv", "value");
                return "not supported";
            }
            // e.g. a file name "foo" queries audience foo for its value.
            return EncodeDecodeClient.decodeRequest(context, shareName, output_filename, "value");
        }
    }

    /**
     * With serverMode false, no key is touched and true is returned.
     */
    public static synchronized boolean deleteSecretKey(boolean serverMode, String shareName) {
        if(serverMode)
            return EncodeDecode.deleteSecretKey(shareName);
        else
            return true;
    }

    /**
     * In provider mode nothing is deleted.
     */
    public static synchronized void deleteFile(boolean serverMode, Context context, String filename) {
        if(serverMode)
            EncodeDecode.deleteFile(context, filename);
    }

}
