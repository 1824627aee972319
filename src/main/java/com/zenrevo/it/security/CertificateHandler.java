/*
 * Loads X.509 certificates from text or from files in the Download folder, and makes a
 * one-certificate chain signed by a given key pair. Parsing goes through the platform
 * CertificateFactory, while generation uses SpongyCastle's X509V3CertificateGenerator under
 * provider name SC. The string parser and the chain generator print errors and leave null in their
 * results, while the file readers throw to the caller.
 */
package com.zenrevo.it.security;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.spongycastle.asn1.x509.X509Name;
import org.spongycastle.x509.X509V3CertificateGenerator;

public class CertificateHandler
{
    private static String LOG_TAG = "Certificate Handler";

    // ***** get objects from string/file					*************************************

    public static Certificate getCertificateFromString(String cert){
        ByteArrayInputStream streamInfo = new ByteArrayInputStream(cert.getBytes());
        Certificate c = null;
        try
        {
            c = CertificateFactory.getInstance("X.509").generateCertificate(streamInfo);
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }
        return c;
    }

    public static Certificate getCertificateFromFile(String filename) throws Exception{
        File myFile = new File(Environment.getExternalStorageDirectory() + "/Download/" + filename);
        // The certificate comes from this first stream; the second read of the same file only
        // feeds the log.
        Certificate c = CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(myFile));
        FileInputStream fIn = new FileInputStream(myFile);
        DataInputStream inputStream = new DataInputStream(fIn);
        byte[] bytes = new byte[(int) myFile.length()];
        inputStream.readFully(bytes);
        inputStream.close();
        String str = new String(bytes);
        Log.d(LOG_TAG, str);
        return c;
    }

    /**
     * Returns the file text with the BEGIN marker and the END marker removed, still base64 and not
     * decoded. The BEGIN marker is only removed when followed by CRLF, so a file with LF line
     * endings keeps it.
     */
    public byte[] getCAbytes(String filename) throws Exception{
        File myFile = new File(Environment.getExternalStorageDirectory() + "/Download/" + filename);
        FileInputStream fIn = new FileInputStream(myFile);
        DataInputStream inputStream = new DataInputStream(fIn);
        byte[] bytes = new byte[(int) myFile.length()];
        inputStream.readFully(bytes);
        inputStream.close();
        String str = new String(bytes);
        Log.d(LOG_TAG, str);
        return str.replace("-----BEGIN CERTIFICATE-----\r\n", "")
                .replace("-----END CERTIFICATE-----", "").getBytes();
    }

    /**
     * Issuer and subject names come from separate arguments while the key pair both signs and is
     * certified. The serial number is the same constant on every call.
     */
    public static Certificate[] generateCertificateChain (KeyPair keys, String issuer, String subject){

        X509Certificate[] chain = new X509Certificate[1];               // can be more than 1 -> certificate chain of command
        X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
        cert.setSerialNumber(new BigInteger("123456789"));
        cert.setIssuerDN(new X509Name("CN=" + issuer));

        cert.setNotBefore(new Date());                // time from which certificate is valid
        // One year as 365 × 24 × 60 × 60 × 1000 = 31,536,000,000 ms; the L suffix makes the
        // product a long, since it exceeds the int range.
        cert.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000)); // time after which certificate is not valid: a year on
        cert.setSubjectDN(new X509Name("DN=" + subject));
        cert.setPublicKey(keys.getPublic());
        cert.setSignatureAlgorithm("SHA256WithRSA");

        try {
            // The SC provider has to be registered with java.security.Security first, otherwise
            // NoSuchProviderException is printed and chain[0] stays null.
            chain[0] = cert.generateX509Certificate(keys.getPrivate(), "SC"); // SC -> SpongyCastle
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return chain;
    }
}
