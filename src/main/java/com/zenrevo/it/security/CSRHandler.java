/*
 * Produces PKCS#10 certificate signing requests as PEM text with SpongyCastle, and reads PEM
 * request files from the device Download folder. createCSR fills in default subject values and
 * delegates to generateCSRFile, which signs with SHA256withRSA and adds critical basic-constraints
 * and key-usage extensions. csrToString and the deprecated generateCSRFromKeyPair send the PEM
 * form only to the log. createCSR catches generation errors, so its callers get null instead of an
 * exception.
 */
package com.zenrevo.it.security;

import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.openssl.PEMWriter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.bc.BcRSAContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.io.pem.PemObject;

public class CSRHandler {

    private static String LOG_TAG = "CSR Handler";

    /**
     * A null host name or org is replaced by a fixed default, and key usage is fixed to
     * digitalSignature; the result is null if generation throws.
     */
    public static String createCSR(PrivateKey pvtKey, PublicKey pubKey, String hn, String org){

        String csr = null;
        String hostName;
        String issuer;
        if (hn == null){
            hostName = "jdoe.user.example";
        }
        else {
            hostName = hn;
        }

        if (org == null){
            issuer = "ExampleOrg";
        }
        else {
            issuer = org;
        }

        try {
            csr = generateCSRFile(pvtKey, pubKey, new KeyUsage(KeyUsage.digitalSignature),
                    hostName, issuer);
        } catch (OperatorCreationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, String.valueOf(csr));
        return csr;
    }


    public static String generateCSRFile(PrivateKey pvtKey, PublicKey pubKey,
                                         KeyUsage extension, String hostname,
                                         String org) throws IOException, OperatorCreationException {

        // The subject is joined by plain concatenation and then parsed by X500Name, so a comma or
        // equals sign inside hostname or org changes the parsed name; e.g. host h and org O1 give
        // "CN=h, O=O1".
        String subject = "CN="+hostname+", O="+org;
        Log.d("PROVA!!!!!", "FORMAT: " + pvtKey.getFormat()+ "algorithm: " + pvtKey.getAlgorithm() + "getEncoded: " + pubKey.getEncoded());

        // BcRSAContentSignerBuilder takes a lightweight-API key parameter, so the private key's
        // encoded bytes are parsed into one here.
        AsymmetricKeyParameter asp  = PrivateKeyFactory.createKey(pvtKey.getEncoded());

        // The signature and digest identifiers have to agree, which is why SHA-256 pairs with
        // SHA256WITHRSA.
        AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256WITHRSA");
        AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256");
        ContentSigner sigGen = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(asp);
        PKCS10CertificationRequestBuilder csrBuilder = new JcaPKCS10CertificationRequestBuilder(new X500Name(subject), pubKey);

        ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
        // Both extensions are critical; BasicConstraints(false) marks a non-CA end entity, and the
        // extensionRequest attribute is how a PKCS#10 request asks the CA to copy extensions into
        // the issued certificate.
        extensionsGenerator.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        extensionsGenerator.addExtension(Extension.keyUsage, true, extension);
        csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,extensionsGenerator.generate());
        // Building the request is the step that signs it with sigGen.
        PKCS10CertificationRequest csr = csrBuilder.build(sigGen);
        String csrStr = null;
        try {
            // The label yields the BEGIN and END CERTIFICATE REQUEST armour lines around base64 of
            // the DER bytes.
            PemObject pemOb = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
            StringWriter str = new StringWriter();
            PEMWriter pemWrt = new PEMWriter(str);
            pemWrt.writeObject(pemOb);
            // PEMWriter is a buffered writer, so it must be closed before the StringWriter is read
            // or the text may be incomplete.
            pemWrt.close();
            str.close();
            Log.d("CSR STRING:", String.valueOf(str));
            // An IOException while writing PEM leaves csrStr null, which is then returned.
            csrStr = String.valueOf(str);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return csrStr;

    }



    @Deprecated
    public PKCS10CertificationRequest generateCSRFromKeyPair(KeyPair keyPair) throws OperatorCreationException {     // TODO outdated

        PKCS10CertificationRequestBuilder csrBuilder = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=Requested Test Certificate"), keyPair.getPublic());

        JcaContentSignerBuilder csrBuilder_sha512 = new JcaContentSignerBuilder("SHA512withRSA");
        Log.d(LOG_TAG, "PRIVATE KEY: " +  ((RSAKey)keyPair.getPrivate()).getModulus().bitLength() + " bit");
        ContentSigner csrContentSigner = csrBuilder_sha512.build(keyPair.getPrivate());
        PKCS10CertificationRequest csr = csrBuilder.build(csrContentSigner);
        csrToString(csr);
        
        return csr;
    }

    /**
     * Logs the PEM text only; nothing is returned, and IO errors are printed.
     */
    public static void csrToString(PKCS10CertificationRequest csr){
        try {
            PemObject pemOb = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
            StringWriter str = new StringWriter();
            PEMWriter pemWrt = new PEMWriter(str);
            pemWrt.writeObject(pemOb);
            pemWrt.close();
            str.close();
            Log.d(LOG_TAG, String.valueOf(str));
        }
        catch( IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole named file under the external Download folder into a string using the
     * platform default charset. The array is sized from File.length, and readFully throws
     * EOFException if fewer bytes arrive; all IO failures propagate to the caller.
     */
    public static String getCSRFromFile(String filename) throws Exception{
        File myFile = new File(Environment.getExternalStorageDirectory()+"/Download/"+filename);
        FileInputStream fIn = new FileInputStream(myFile);
        DataInputStream inputStream = new DataInputStream(fIn);
        byte[] bytes = new byte[(int) myFile.length()];
        inputStream.readFully(bytes);
        inputStream.close();
        String str = new String(bytes);
        Log.d(LOG_TAG, str);
        return str;
    }
}
