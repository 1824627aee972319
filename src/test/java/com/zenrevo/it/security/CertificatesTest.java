/*
 * Covers CSR creation, certificate parsing and chain building, KeysHandler's PEM round trips and
 * the encrypted identity setup. All of it runs on one RSA 2048 key pair and a one-day self-signed
 * certificate made once per class. File readers look in the Download folder of Robolectric's
 * external storage, so download() writes fixtures there first. pem() builds PEM text with
 * 64-character base64 lines and \n endings. Because of that, exact string equality checks the
 * formatting as well as the content.
 */
package com.zenrevo.it.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import androidkeystore.AndroidKeyStoreProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.util.io.pem.PemReader;

/** CSRs, certificates, PEM keys and the fake identity, on keys and certificates the test makes. */
@RunWith(RobolectricTestRunner.class)
public class CertificatesTest {
    private static KeyPair keys;
    private static X509Certificate certificate;

    @BeforeClass
    public static void makeKeys() throws Exception {
        // Key generation is slow, so it runs once in @BeforeClass. Every test then shares the
        // static key pair and certificate read-only.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=asmith");
        // Issuer and subject are the same name, and the certificate is signed with its own private
        // key. It is valid from now until 86400000 ms, one day, later.
        certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    private static String pem(String type, byte[] der) {
        // A MIME encoder with line length 64 and a \n separator wraps the body the way PEM
        // expects. No separator follows the last line, hence the explicit \n before END.
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static void download(String name, String text) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Download");
        // mkdirs creates Download when a fresh environment lacks it and does nothing when it
        // already exists.
        folder.mkdirs();
        try (FileWriter writer = new FileWriter(new File(folder, name))) {
            writer.write(text);
        }
    }

    private static PKCS10CertificationRequest parse(String pem) throws Exception {
        // Takes the first PEM block's DER content and decodes it as a PKCS#10 request.
        return new PKCS10CertificationRequest(new PemReader(new StringReader(pem)).readPemObject().getContent());
    }

    @Test
    public void createCsrGivesASignedRequestWithItsExtensions() throws Exception {
        // createCSR returns PEM text whose subject has the host name as CN and the organisation as
        // O.
        String text = CSRHandler.createCSR(keys.getPrivate(), keys.getPublic(), "inverter.local", "Acme");

        assertTrue(text.startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
        PKCS10CertificationRequest csr = parse(text);
        assertEquals(new X500Name("CN=inverter.local, O=Acme"), csr.getSubject());
        assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption, csr.getSignatureAlgorithm().getAlgorithm());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(keys.getPublic())));
        // The extensions sit in the PKCS#9 extensionRequest attribute, whose first value holds
        // them. Basic constraints must be marked critical, and key usage must ask for
        // digitalSignature only.
        Extensions requested = Extensions.getInstance(
                csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
        assertTrue(requested.getExtension(Extension.basicConstraints).isCritical());
        assertEquals(new KeyUsage(KeyUsage.digitalSignature), KeyUsage.fromExtensions(requested));

        // A null host and a null organisation fall back to a fixed default subject.
        assertEquals(new X500Name("CN=jdoe.user.example, O=ExampleOrg"),
                parse(CSRHandler.createCSR(keys.getPrivate(), keys.getPublic(), null, null)).getSubject());
    }

    @Test
    public void csrFromKeyPairAndFromFile() throws Exception {
        // generateCSRFromKeyPair returns a request object rather than text, with a fixed CN.
        PKCS10CertificationRequest csr = new CSRHandler().generateCSRFromKeyPair(keys);
        assertEquals(new X500Name("CN=Requested Test Certificate"), csr.getSubject());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(keys.getPublic())));

        String text = pem("CERTIFICATE REQUEST", csr.getEncoded());
        download("request.csr", text);
        // getCSRFromFile returns the file's text unchanged.
        assertEquals(text, CSRHandler.getCSRFromFile("request.csr"));
    }

    @Test
    public void certificatesFromTextAndFiles() throws Exception {
        String text = pem("CERTIFICATE", certificate.getEncoded());
        assertEquals(certificate, CertificateHandler.getCertificateFromString(text));
        // Text that holds no certificate yields null, not an exception.
        assertNull(CertificateHandler.getCertificateFromString("no certificate"));

        // The file is written with \r\n after the BEGIN and END lines, so reading from a file must
        // accept CRLF line ends.
        download("ca.crt", text.replace("-----\n", "-----\r\n"));
        assertEquals(certificate, CertificateHandler.getCertificateFromFile("ca.crt"));
        // getCAbytes must return only the base64 body, without the header lines. The MIME decoder
        // skips the line breaks and gives back the DER.
        byte[] body = new CertificateHandler().getCAbytes("ca.crt");
        assertArrayEquals(certificate.getEncoded(), Base64.getMimeDecoder().decode(body));
    }

    @Test
    public void certificateChainNeedsTheScProvider() throws Exception {
        // Without the SC provider registered, the chain comes back with a null first entry instead
        // of throwing.
        assertNull(CertificateHandler.generateCertificateChain(keys, "issuer", "subject")[0]);

        // Registers SpongyCastle under its SC name for this test only. finally removes it so other
        // tests meet the first case again.
        Security.addProvider(new BouncyCastleProvider());
        try {
            Certificate[] chain = CertificateHandler.generateCertificateChain(keys, "issuer", "subject");
            assertEquals(1, chain.length);
            X509Certificate generated = (X509Certificate) chain[0];
            // Verifying with the pair's own public key shows that the single certificate in the
            // chain is self-signed.
            generated.verify(keys.getPublic());
            assertEquals("CN=issuer", generated.getIssuerX500Principal().getName());
            assertEquals("SHA256WITHRSA", generated.getSigAlgName().toUpperCase());
            assertTrue(generated.getNotAfter().after(generated.getNotBefore()));
        } finally {
            Security.removeProvider("SC");
        }
    }

    @Test
    public void keysHandlerReadsAndWritesPem() throws Exception {
        // A PKCS#8 key read back and written out again must equal the input text exactly.
        String pkcs8 = pem("PRIVATE KEY", keys.getPrivate().getEncoded());
        download("user.key", pkcs8);
        assertEquals(pkcs8, KeysHandler.privateKeyToString(KeysHandler.getPrivateKeyFromFile("user.key")));

        // Unwraps the PKCS#8 structure to the bare PKCS#1 RSAPrivateKey DER to write an "RSA
        // PRIVATE KEY" file. Reading that file must give back the same PKCS#8 encoding.
        byte[] pkcs1 = PrivateKeyInfo.getInstance(keys.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
        download("user.rsa", pem("RSA PRIVATE KEY", pkcs1));
        assertArrayEquals(keys.getPrivate().getEncoded(), KeysHandler.getPrivateKeyFromFile("user.rsa").getEncoded());

        download("user.crt", pem("CERTIFICATE", certificate.getEncoded()));
        // A certificate file holds no key, so the reader returns null.
        assertNull(KeysHandler.getPrivateKeyFromFile("user.crt"));
        assertEquals(pem("CERTIFICATE", certificate.getEncoded()), KeysHandler.certificateToString(certificate));
    }

    @Test
    public void fillupFakeIdentityStoresKeyAndCertificatesEncrypted() throws Exception {
        // The AndroidKeyStore provider is installed before fillupFakeIdentity runs, because the
        // encoding step below depends on that keystore.
        AndroidKeyStoreProvider.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The three fixtures are a user key, a user certificate and a CA certificate, written
        // under the names fillupFakeIdentity reads.
        download("asmith.user.example.key", pem("PRIVATE KEY", keys.getPrivate().getEncoded()));
        download("asmith.user.example.crt", pem("CERTIFICATE", certificate.getEncoded()));
        download("ca_auroravision.crt", pem("CERTIFICATE", certificate.getEncoded()));

        EncodeDecode.fillupFakeIdentity(activity);

        // decode takes the alias and the file name and must return the original PEM text.
        assertEquals(pem("PRIVATE KEY", keys.getPrivate().getEncoded()), EncodeDecode.decode(activity, "asmith", "asmith.pk"));
        assertEquals(pem("CERTIFICATE", certificate.getEncoded()), EncodeDecode.decode(activity, "asmith", "asmith.cert"));
        assertEquals(pem("CERTIFICATE", certificate.getEncoded()), EncodeDecode.decode(activity, "auroravision", "auroravision.cert"));
        // ISO-8859-1 maps every byte to one char, so a plain "PRIVATE KEY" marker would show up in
        // the string. Its absence shows the file is not stored as PEM text.
        assertFalse(new String(java.nio.file.Files.readAllBytes(new File(activity.getFilesDir(), "asmith.pk").toPath()),
                StandardCharsets.ISO_8859_1).contains("PRIVATE KEY"));
        // A missing file decodes to an empty string.
        assertEquals("", EncodeDecode.decode(activity, "asmith", "missing.pk"));
        // deleteSecretKey reports true only when there was a key to delete, so the second call
        // returns false.
        assertTrue(EncodeDecode.deleteSecretKey("asmith"));
        assertFalse(EncodeDecode.deleteSecretKey("asmith"));
    }
}
