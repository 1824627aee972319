/*
 * Stores strings encrypted in app-private files and reads them back with per-name AES keys held in
 * the Android keystore. encode creates the alias shareName + "SecretKey" on first use, then writes
 * a random IV followed by AES/CBC/PKCS7 ciphertext. decode reads that IV from the front of the
 * same file and decrypts the rest under the same alias, so both calls need matching shareName and
 * file name. Deleting the key leaves earlier files undecryptable. Every public method is static
 * synchronized, so calls on this class run one at a time.
 */
package com.zenrevo.it.security;

import android.app.Activity;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class EncodeDecode {
    public static final String TAG = "CIPHER";

    /**
     * Returns false for a null or empty id and for any exception after that, and true once the IV
     * and ciphertext have been written.
     */
    public static synchronized boolean encode(Context context, String id, String shareName, String output_filename) {
        if (id == null || id.length() == 0) {
            return false;
        }
        Log.d(TAG, "length " + id.length());

        try {
            KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            // The before and after counts only feed a log line showing whether a key was created.
            int before = mKeyStore.size();
            // Create new key if needed
            if(!mKeyStore.containsAlias(shareName + "SecretKey")) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // 256-bit AES restricted to CBC with PKCS7 padding.
                // setRandomizedEncryptionRequired(false) is what lets init accept a
                // caller-supplied IV in encrypt mode, which the keystore otherwise refuses.
                keyGenerator.init(new KeyGenParameterSpec.Builder(shareName + "SecretKey", KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationValidityDurationSeconds(-1)
                .setRandomizedEncryptionRequired(false)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(false)
                .build());
                keyGenerator.generateKey();
            }
            int after = mKeyStore.size();
            Log.v(TAG, "Before = " + before + " After = " + after);


            Log.d(TAG, "TO STORE!!! " + id.length());

            SecretKey secretKey = (SecretKey) mKeyStore.getKey(shareName + "SecretKey", null);
            Cipher inCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            Log.d("DIMENSIONE DEL BLOCCO! ","IN "+inCipher.getBlockSize());
            // The IV is one block long, 16 bytes for AES, and freshly random on each encode.
            IvParameterSpec iv = createIV(inCipher.getBlockSize());
            inCipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);

            // writePrefFile returns null on FileNotFoundException; the following write then throws
            // NullPointerException, caught below to return false.
            FileOutputStream fos_enc = writePrefFile(context, output_filename);

            Log.d("FOS::::: ",fos_enc.toString());

            // The IV is stored in clear ahead of the ciphertext
            fos_enc.write(iv.getIV());
            // Ciphertext goes to the same stream right after the IV, giving the layout decode
            // expects.
            CipherOutputStream cipherOutputStream = new CipherOutputStream(fos_enc, inCipher);
            byte[] bytes = id.getBytes("UTF-8");
            Log.d(TAG, "ENCODED!!! " + bytes.length);
            cipherOutputStream.write(bytes);
            try
            {
                // Closing runs the final cipher step that writes the last padded block; e.g. a
                // 20-byte id becomes 32 bytes of ciphertext after the 16-byte IV, 48 bytes in all.
                cipherOutputStream.close();
                fos_enc.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // A failure while closing is printed but the method still reports true.
            return true;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;

        }
    }

    /**
     * Returns an empty string on any failure, such as a missing key, a missing file or bad
     * padding.
     */
    public static synchronized String decode(Context context, String shareName, String output_filename) {
        String str = "";
        try {

            KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            SecretKey secretKey = (SecretKey) mKeyStore.getKey(shareName + "SecretKey", null);
            if (secretKey == null) {
                // A missing key is turned into an exception so it follows the common failure path
                // that returns an empty string.
                throw new RuntimeException("secretKey is null");
            }

            Cipher outCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            Log.d("DIMENSIONE DEL BLOCCO! ","OUT "+outCipher.getBlockSize());
            FileInputStream fis_enc = readPrefFile(context, output_filename);
            DataInputStream inputStream = new DataInputStream(fis_enc);
            // readIV consumes exactly the block-size bytes encode placed first. DataInputStream
            // does no buffering, so the cipher stream on fis_enc then starts exactly at the
            // ciphertext.
            outCipher.init(Cipher.DECRYPT_MODE, secretKey, readIV(outCipher.getBlockSize(), inputStream));

            CipherInputStream cipherInputStream = new CipherInputStream(fis_enc, outCipher);
            // Sized to the whole file, IV included, which is always larger than the plaintext
            // because the plaintext lacks both the IV and the padding.
            byte[] roundTrippedBytes = new byte[(int) fis_enc.getChannel().size()];
            int index = 0;
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                roundTrippedBytes[index] = (byte)nextByte;
                index++;
            }

            // Only the index bytes actually decrypted are turned into text, not the whole buffer.
            str = new String(roundTrippedBytes, 0, index, "UTF-8");

            Log.d(TAG, "round tripped string length = " + str.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * True only when the alias existed and was deleted; false when it is absent or the keystore
     * throws.
     */
    public static synchronized boolean deleteSecretKey(String shareName) {
        try {
            KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);

            if(mKeyStore.containsAlias(shareName + "SecretKey")) {
                mKeyStore.deleteEntry(shareName + "SecretKey");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static synchronized void deleteFile(Context context, String filename) {
        context.deleteFile(filename);
        Log.d(TAG, "deleted file: " + filename);
    }

    private static IvParameterSpec createIV(int blockSize) {
        byte[] iv = new byte[blockSize];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    /**
     * Loops because read may return fewer bytes than asked; e.g. with block size 16, reads of 10
     * then 6 fill it. An early end of stream throws.
     */
    private static IvParameterSpec readIV(int blockSize, InputStream in) throws IOException {

        byte[] iv = new byte[blockSize];
        int len = 0;

        while (len < blockSize) {
            int rb = in.read(iv, len, blockSize - len);
            if (rb == -1) {
                throw new IOException("Too few bytes for IV in input stream");
            }
            len += rb;
        }

        return new IvParameterSpec(iv);
    }

    /**
     * Returns null instead of throwing when the file is absent; decode then fails on the null
     * stream and returns an empty string.
     */
    private static FileInputStream readPrefFile(Context context, String fileName) {
        try {
            Log.d(TAG, "get " + fileName);
            return context.openFileInput(fileName);     // takes name, NOT relative path
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static FileOutputStream writePrefFile(Context context, String fileName) {
        try {
            Log.d(TAG, "set " + fileName);
            // MODE_PRIVATE replaces any existing file of that name, so a new encode overwrites the
            // previous IV and ciphertext.
            return context.openFileOutput(fileName, Context.MODE_PRIVATE);  // takes name, NOT relative path
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Loads a private key, a user certificate and a CA certificate from the Download folder and
     * encodes each into its own file. The two user entries share one key alias and the CA entry
     * uses another. The first exception stops the remaining steps and is only printed.
     */
    public static void fillupFakeIdentity(Activity context){
        try {
            PrivateKey priv = KeysHandler.getPrivateKeyFromFile("asmith.user.example.key");
            if (priv!=null)
                Log.d(TAG, "private key not null");
            else
                Log.d(TAG, "private Key null");
            encode(context, KeysHandler.privateKeyToString(priv), "asmith", "asmith.pk");

            Certificate cert = CertificateHandler.getCertificateFromFile("asmith.user.example.crt");
            encode(context, KeysHandler.certificateToString((X509Certificate)cert), "asmith", "asmith.cert");

            Certificate ca = CertificateHandler.getCertificateFromFile("ca_auroravision.crt");

            if (cert!=null)
                Log.d(TAG, "certificate not null");
            else
                Log.d(TAG, "certificate Key null");
            Log.d("PROVA!!!!!", "FORMAT: " + priv.getFormat()+ "algorithm: " + priv.getAlgorithm() + "getEncoded: " + priv.getEncoded());
            encode(context, KeysHandler.certificateToString((X509Certificate)ca), "auroravision", "auroravision" + ".cert");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
