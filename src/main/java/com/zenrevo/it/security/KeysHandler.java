/*
 * Turns PEM text into private keys, and keys or certificates back into PEM text, using
 * SpongyCastle's parser, converter and writer. Reading always looks in a fixed Download folder on
 * external storage and parses only the first PEM object. That object may be an unencrypted key
 * pair (PKCS#1 "RSA PRIVATE KEY") or a bare PKCS#8 key, and either becomes a JCA PrivateKey. Both
 * writers share one helper that wraps DER bytes in a PemObject and renders it through a
 * StringWriter.
 */
package com.zenrevo.it.security;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.openssl.PEMKeyPair;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.PEMWriter;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.spongycastle.util.io.pem.PemObject;

/**
 * Loads private keys from PEM files and writes keys and certificates as PEM text.
 */
public class KeysHandler
{
    private static String LOG_TAG = "Keys Handler";

    /**
     * Reads a PEM private key ("PRIVATE KEY" or "RSA PRIVATE KEY") from the Download folder on
     * external storage. Returns null when the file holds no private key.
     */
    public static PrivateKey getPrivateKeyFromFile(String filename) throws Exception{
        // The path is built by plain concatenation, so filename is taken relative to Download. A
        // missing file makes FileReader throw before any parsing happens.
        File myFile = new File(Environment.getExternalStorageDirectory() + "/Download/" + filename);
        PEMParser parser = new PEMParser(new FileReader(myFile));
        // Only the first PEM block is read and anything after it is ignored. A file with no PEM
        // block gives null, which falls through to the null return below.
        Object pem = parser.readObject();
        parser.close();
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        // A PKCS#1 "RSA PRIVATE KEY" block parses as a PEMKeyPair. Only its private part is
        // converted, and the result carries the PKCS#8 encoding.
        if (pem instanceof PEMKeyPair) {
            return converter.getPrivateKey(((PEMKeyPair) pem).getPrivateKeyInfo());
        }
        if (pem instanceof PrivateKeyInfo) {
            return converter.getPrivateKey((PrivateKeyInfo) pem);
        }
        // Any other object, such as a certificate, ends here, and the caller gets null rather than
        // an exception.
        Log.d(LOG_TAG, "No private key in " + filename);
        return null;
    }

    /**
     * The key's PKCS#8 encoding as a PEM "PRIVATE KEY".
     */
    public static String privateKeyToString(PrivateKey key) throws IOException{
        return toPem(new PemObject("PRIVATE KEY", key.getEncoded()));
    }

    public static String certificateToString(X509Certificate cert) throws IOException, CertificateEncodingException{
        return toPem(new PemObject("CERTIFICATE", cert.getEncoded()));
    }

    /**
     * Closing the PEMWriter flushes its buffered output into str. Reading str before the close
     * could give partial or empty text.
     */
    private static String toPem(PemObject pemOb) throws IOException{
        StringWriter str = new StringWriter();
        PEMWriter pemWrt = new PEMWriter(str);
        pemWrt.writeObject(pemOb);
        pemWrt.close();
        str.close();
        return String.valueOf(str);
    }
}
