/*
 * Tests P12FileKit's SM2 and RSA container jobs. These generate a key pair into a
 * password-protected container, produce a PKCS#10 request from it, combine it with an issued
 * certificate and write the result as Base64, bytes or a file. Each result is opened again with
 * PKCS12_SM2, PKCS12 or the JDK KeyStore and compared with the original key. Requests are verified
 * independently in assertP10. issue() is also used by EncryptUtilTest to make its certificates,
 * and every failure case here expects a PKIException.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.asn1.pkcs.PKCS12;
import cfca.sadk.asn1.pkcs.PKCS12_SM2;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.sadk.x509.certificate.X509CertGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import static org.junit.Assert.*;

public class P12FileKitTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * BCSoftLib is used directly, without JCrypto initialization, to make CA keys and issue
     * certificates.
     */
    private final Session session = BCSoftLib.INSTANCE();

    /**
     * Signs the certificate with the issuer's private key through the given session. Validity runs
     * from now for 86400000 ms, which is one day. The subject CN carries the serial, so
     * certificates from one run differ.
     */
    public static X509Cert issue(Session session, KeyPair issuer, PublicKey subject, String alg, long serial) throws Exception {
        X509CertGenerator generator = new X509CertGenerator();
        generator.setIssuer("CN=Test CA,O=CFCA TEST,C=CN");
        generator.setSubject("CN=Test " + serial + ",O=CFCA TEST,C=CN");
        generator.setSerialNumber(BigInteger.valueOf(serial));
        generator.setNotBefore(new Date());
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        generator.setPublicKey(subject);
        generator.setSignatureAlg(alg);
        return new X509Cert(generator.generateX509Cert(issuer.getPrivate(), session));
    }

    private static void assertP10(String base64, String subject, String alg, PublicKey publicKey) throws Exception {
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(base64));
        assertEquals(subject, request.getSubject().toString());
        // The signature is checked with BCSoftLib over the DER encoding of the
        // CertificationRequestInfo, so the check does not rely on the request class verifying
        // itself.
        byte[] info = request.toASN1Structure().getCertificationRequestInfo().getEncoded(ASN1Encoding.DER);
        assertTrue(BCSoftLib.INSTANCE().verify(new Mechanism(alg), publicKey, info, request.getSignature()));
    }

    @Test
    public void sm2Jobs() throws Exception {
        // The generated container comes back as a String and is loaded from getBytes() as is,
        // while the combined output below is Base64-decoded first.
        String container = P12FileKit.SM2GenerateKeyPair(256, "123456");
        PKCS12_SM2 opened = new PKCS12_SM2();
        opened.load(container.getBytes());
        opened.decrypt("123456");
        PublicKey publicKey = opened.getPublicCert()[0].getPublicKey();
        assertP10(P12FileKit.SM2GenerateP10(container, "123456"), "CN=certRequisition,O=CFCA SM2 AGENT,C=CN",
                "sm3WithSM2Encryption", publicKey);

        KeyPair ca = session.generateKeyPair(new Mechanism("SM2"), 256);
        X509Cert cert = issue(session, ca, publicKey, "sm3WithSM2Encryption", 7);
        // Combining adds the certificate with serial 7 while keeping the private key, which the D
        // comparison below checks.
        String combined = P12FileKit.SM2CombineP12(container, Base64.toBase64String(cert.getEncoded()), "123456");
        PKCS12_SM2 reopened = new PKCS12_SM2();
        reopened.load(Base64.decode(combined));
        reopened.decrypt("123456");
        assertEquals(BigInteger.valueOf(7), reopened.getPublicCert()[0].getSerialNumber());
        assertEquals(opened.getPrivateKey().getD(), reopened.getPrivateKey().getD());

        String path = new File(tmp.getRoot(), "key.sm2").getPath();
        // The call returns the path it wrote to.
        assertEquals(path, P12FileKit.SM2CombineP12File(cert, opened.getPrivateKey(), "pwd", path));
        SM2PrivateKey read = KeyUtil.getPrivateKeyFromSM2(path, "pwd");
        assertEquals(opened.getPrivateKey().getD(), read.getD());
        // Building the same container in memory with the same password must give output
        // byte-identical to the file.
        assertArrayEquals(P12FileKit.SM2CombineP12Data(cert, read, "pwd"), Files.readAllBytes(new File(path).toPath()));
        PKCS12_SM2 fromData = new PKCS12_SM2();
        // A different password re-protects the same key, and decrypting with it must give the same
        // D.
        fromData.load(P12FileKit.SM2CombineP12Data(cert, read, "other"));
        fromData.decrypt("other");
        assertEquals(read.getD(), fromData.getPrivateKey().getD());
    }

    @Test
    public void sm2Mistakes() throws Exception {
        String container = P12FileKit.SM2GenerateKeyPair(256, "123456");
        // A wrong password, a null container, a null password and arbitrary text must each make
        // SM2GenerateP10 throw.
        for (String[] args : new String[][] { { container, "654321" }, { null, "123456" }, { container, null },
                { "not a container", "123456" } }) {
            try {
                P12FileKit.SM2GenerateP10(args[0], args[1]);
                fail();
            } catch (PKIException expected) {
            }
        }
        try {
            KeyUtil.getPrivateKeyFromSM2(new File(tmp.getRoot(), "missing.sm2").getPath(), "123456");
            fail();
        } catch (PKIException expected) {
        }
        try {
            // All-null inputs must be rejected with PKIException.
            P12FileKit.SM2CombineP12File(null, null, "pwd", null);
            fail();
        } catch (PKIException expected) {
        }
    }

    @Test
    public void rsaJobs() throws Exception {
        // Both sizes are checked through the JDK's own PKCS12 KeyStore. The private key's modulus
        // must have exactly the requested bit length.
        for (int bits : new int[] { 1024, 2048 }) {
            String pfx = P12FileKit.RSAGenerateKeyPair(bits, "pwd");
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(Base64.decode(pfx)), "pwd".toCharArray());
            String alias = store.aliases().nextElement();
            PrivateKey key = (PrivateKey) store.getKey(alias, "pwd".toCharArray());
            PublicKey publicKey = store.getCertificate(alias).getPublicKey();
            assertEquals(bits, ((java.security.interfaces.RSAPrivateKey) key).getModulus().bitLength());
            assertP10(P12FileKit.RSAGenerateP10(pfx, "pwd"), "CN=certRequisition,O=CFCA RSA AGENT,C=CN",
                    "sha256WithRSAEncryption", publicKey);
        }
        // Here the PFX string goes to PKCS12.load through getBytes() without decoding, unlike the
        // KeyStore path above, which Base64-decodes it.
        String pfx = P12FileKit.RSAGenerateKeyPair(1024, "pwd");
        PKCS12 opened = new PKCS12();
        opened.load(pfx.getBytes());
        opened.decrypt("pwd".toCharArray());
        KeyPair ca = session.generateKeyPair(new Mechanism("RSA"), 1024);
        X509Cert cert = issue(session, ca, opened.getCerts()[0].getPublicKey(), "sha256WithRSAEncryption", 9);
        PKCS12 combined = new PKCS12();
        combined.load(P12FileKit.RSACombineP12(pfx, Base64.toBase64String(cert.getEncoded()), "pwd").getBytes());
        combined.decrypt("pwd".toCharArray());
        assertEquals(BigInteger.valueOf(9), combined.getCerts()[0].getSerialNumber());

        String path = new File(tmp.getRoot(), "key.pfx").getPath();
        assertEquals(path, P12FileKit.RSACombineP12File(cert, opened.getPrivateKey(), "pwd", path));
        // The private key read back from the file must equal the original.
        assertEquals(opened.getPrivateKey(), KeyUtil.getPrivateKeyFromPFX(path, "pwd"));
        PKCS12 fromData = new PKCS12();
        fromData.load(P12FileKit.RSACombineP12Data(cert, opened.getPrivateKey(), "x"));
        fromData.decrypt("x".toCharArray());
        assertEquals(opened.getPrivateKey(), fromData.getPrivateKey());
    }

    @Test
    public void rsaMistakes() throws Exception {
        try {
            // A 4096-bit request is refused, and the test fixes the exact message wording.
            P12FileKit.RSAGenerateKeyPair(4096, "pwd");
            fail();
        } catch (PKIException e) {
            assertEquals("PFX KeyPair Invalid bitLength=4096", e.getMessage());
        }
        String pfx = P12FileKit.RSAGenerateKeyPair(1024, "pwd");
        for (String[] args : new String[][] { { pfx, "bad" }, { null, "pwd" }, { pfx, null } }) {
            try {
                P12FileKit.RSAGenerateP10(args[0], args[1]);
                fail();
            } catch (PKIException expected) {
            }
        }
        KeyPair other = session.generateKeyPair(new Mechanism("RSA"), 2048);
        X509Cert cert = issue(session, other, other.getPublic(), "sha256WithRSAEncryption", 10);
        try {
            // The certificate's key belongs to another pair, so combining it with this container
            // must fail.
            P12FileKit.RSACombineP12(pfx, Base64.toBase64String(cert.getEncoded()), "pwd");
            fail();
        } catch (PKIException expected) {
        }
    }

    @Test
    public void certificateReadBackAndSignatures() throws Exception {
        // Initializes the soft library inside this test, so it does not depend on another test
        // having done so.
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        Session soft = JCrypto.getInstance().openSession("JSOFT_LIB");
        KeyPair sm2 = soft.generateKeyPair(new Mechanism("SM2"), 256);
        KeyPair rsa = soft.generateKeyPair(new Mechanism("RSA"), 1024);
        X509Cert cert = issue(soft, sm2, sm2.getPublic(), "sm3WithSM2Encryption", 11);
        File file = tmp.newFile();
        Files.write(file.toPath(), Base64.encode(cert.getEncoded()));
        // The same certificate is read from DER bytes, from Base64 bytes and from a file holding
        // Base64. Each must give the same key, serial, issuer and subject key identifier.
        for (X509Cert read : new X509Cert[] { new X509Cert(cert.getEncoded()),
                new X509Cert(Base64.encode(cert.getEncoded())), new X509Cert(file.getPath()) }) {
            assertEquals(sm2.getPublic(), read.getPublicKey());
            assertEquals(cert.getSerialNumber(), read.getSerialNumber());
            assertEquals(cert.getIssuerX500Name(), read.getIssuerX500Name());
            assertArrayEquals(cert.getSubjectKeyIdentifier().getKeyIdentifier(),
                    read.getSubjectKeyIdentifier().getKeyIdentifier());
            assertTrue(read.isSM2Cert());
        }
        // An RSA certificate signed with RSA must not be reported as SM2.
        assertFalse(issue(soft, rsa, rsa.getPublic(), "sha256WithRSAEncryption", 12).isSM2Cert());

        byte[] data = "message".getBytes();
        Mechanism sm3WithSM2 = new Mechanism("sm3WithSM2Encryption");
        byte[] signature = soft.sign(sm3WithSM2, sm2.getPrivate(), data);
        assertTrue(soft.verify(sm3WithSM2, sm2.getPublic(), data, signature));
        KeyPair other = soft.generateKeyPair(new Mechanism("SM2"), 256);
        assertFalse(soft.verify(sm3WithSM2, other.getPublic(), data, signature));
        // Changing one letter in the data must make verification fail.
        assertFalse(soft.verify(sm3WithSM2, sm2.getPublic(), "massage".getBytes(), signature));
        try {
            // An unknown library name must fail both when opening a session and when initializing.
            JCrypto.getInstance().openSession("NO_SUCH_LIB");
            fail();
        } catch (PKIException expected) {
        }
        try {
            JCrypto.getInstance().initialize("NO_SUCH_LIB", null);
            fail();
        } catch (PKIException expected) {
        }
    }
}
