/*
 * Loads an RSA PFX from DER or Base64, opens it with a password through the JDK PKCS12 KeyStore to
 * get the first private key entry and its chain, and builds a new PFX from one certificate and a
 * matching RSA key. load must precede decrypt. load clears earlier results, and the getters return
 * null until decrypt succeeds.
 */
package cfca.sadk.asn1.pkcs;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

/**
 * RSA密钥容器（PFX，PKCS#12），由JDK的PKCS12 KeyStore读写
 */
public class PKCS12 {

    /**
     * This is the alias of the single entry written by generatePfxData; decrypt does not rely on
     * it and scans every alias.
     */
    private static final String ALIAS = "1";

    private byte[] pfxData;
    private PrivateKey privateKey;
    private X509Cert[] certs;

    /**
     * @param data PFX的DER编码或其Base64文本
     */
    public void load(byte[] data) throws PKIException {
        if (data == null || data.length == 0) {
            throw new PKIException("PKCS12 load failure: empty data");
        }
        try {
            // A leading 0x30 byte (DER SEQUENCE) marks binary input. Anything else is read as
            // ASCII Base64, with all whitespace, line breaks included, removed before decoding.
            this.pfxData = data[0] == 0x30 ? data : Base64.decode(new String(data, "US-ASCII").replaceAll("\\s", ""));
        } catch (Exception e) {
            throw new PKIException("PKCS12 load failure: invalid data", e);
        }
        // Results of an earlier decrypt are cleared so they are not mistaken for the newly loaded
        // container.
        this.privateKey = null;
        this.certs = null;
    }

    /**
     * 用口令打开容器，取出私钥和证书链
     */
    public void decrypt(char[] password) throws PKIException {
        if (pfxData == null) {
            throw new PKIException("PKCS12 decrypt failure: nothing loaded");
        }
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            // KeyStore.load checks the password, and a wrong one throws, which is wrapped below.
            store.load(new ByteArrayInputStream(pfxData), password);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // The first alias holding a key is used and certificate-only entries are skipped;
                // with several keys, the enumeration order decides which one is used.
                if (store.isKeyEntry(alias)) {
                    Key key = store.getKey(alias, password);
                    Certificate[] chain = store.getCertificateChain(alias);
                    X509Cert[] x509Certs = new X509Cert[chain.length];
                    for (int i = 0; i < chain.length; i++) {
                        // Each certificate is re-parsed from its DER encoding into an X509Cert,
                        // keeping chain order.
                        x509Certs[i] = new X509Cert(chain[i].getEncoded());
                    }
                    // Both fields are set together, only after the whole chain converts, so a
                    // failure partway leaves them as they were.
                    this.privateKey = (PrivateKey) key;
                    this.certs = x509Certs;
                    return;
                }
            }
        } catch (Exception e) {
            throw new PKIException("PKCS12 decrypt failure", e);
        }
        // Reached when no alias is a key entry.
        throw new PKIException("PKCS12 decrypt failure: no private key entry");
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Cert[] getCerts() {
        return certs;
    }

    /**
     * 组合证书和私钥为PFX
     *
     * @return PFX的DER编码
     */
    public static byte[] generatePfxData(X509Cert cert, PrivateKey privateKey, String password) throws PKIException {
        if (cert == null || privateKey == null || password == null) {
            throw new PKIException("generatePfxData failure: certificate, private key and password required");
        }
        try {
            // The certificate is converted to a JDK Certificate because setKeyEntry needs that
            // type.
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
            PublicKey publicKey = cert.getPublicKey();
            // Only RSA is accepted, and the key must match the certificate's modulus, so a key
            // from another RSA pair is rejected before anything is written.
            if (!(privateKey instanceof RSAPrivateKey) || !(publicKey instanceof RSAPublicKey)
                    || !((RSAPrivateKey) privateKey).getModulus().equals(((RSAPublicKey) publicKey).getModulus())) {
                throw new PKIException("generatePfxData failure: private key does not match the certificate");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            // load(null, null) initializes an empty keystore, which must happen before any entry
            // is set.
            store.load(null, null);
            store.setKeyEntry(ALIAS, privateKey, password.toCharArray(), new Certificate[] { certificate });
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The same password protects both the key entry and the keystore as a whole.
            store.store(out, password.toCharArray());
            return out.toByteArray();
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("generatePfxData failure", e);
        }
    }
}
