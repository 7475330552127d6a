/*
 * Round-trips digital envelopes for SM2 and RSA recipients, as messages and files. It goes through
 * EnvelopeUtil and the algorithm-specific SM2EnvelopeUtil and RSAEnvelopeUtil, across three
 * sessions. Class setup initialises the devices once and creates two SM2 and two RSA key pairs
 * with certificates. It also makes a key pair on the third device, whose certificate is issued
 * with the first SM2 key. Many checks seal with one session and open with another, so every path
 * must read the others' output. Each certificate in a recipient list must open the result with its
 * own private key. The last test expects PKIException for bad input.
 */
package cfca.sadk.envelope;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.envelope.rsa.RSAEnvelopeUtil;
import cfca.sadk.envelope.sm2.SM2EnvelopeUtil;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1InputStream;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.cms.CMSEnvelopedData;
import cfca.sadk.test.TestExt;
import cfca.sadk.util.Base64;
import cfca.sadk.util.EnvelopeUtil;
import cfca.sadk.util.P12FileKitTest;
import cfca.sadk.x509.certificate.X509Cert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Random;

import static org.junit.Assert.*;

public class EnvelopeTest {

    /**
     * Mixes non-ASCII and ASCII text. getBytes uses the platform charset, but the same bytes are
     * compared on both sides.
     */
    static final byte[] TEXT = "数字信封 envelope".getBytes();
    /**
     * Opened once in keys() and shared by every test method.
     */
    static Session soft;
    static Session jni;
    static Session card;
    static KeyPair[] sm2 = new KeyPair[2];
    static KeyPair[] rsa = new KeyPair[2];
    static X509Cert[] sm2Certs = new X509Cert[2];
    static X509Cert[] rsaCerts = new X509Cert[2];
    static KeyPair cardPair;
    static X509Cert cardCert;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void keys() throws Exception {
        // These two devices are initialised with a null second argument; the third gets a
        // configuration file path.
        for (String device : new String[] { "JSOFT_LIB", "JNISOFT_LIB" }) {
            JCrypto.getInstance().initialize(device, null);
        }
        JCrypto.getInstance().initialize("JHARD_LIB", "../config/card-cfca.ini");
        soft = JCrypto.getInstance().openSession("JSOFT_LIB");
        jni = JCrypto.getInstance().openSession("JNISOFT_LIB");
        card = JCrypto.getInstance().openSession("JHARD_LIB");
        for (int i = 0; i < 2; i++) {
            // Index i ties key pair i to certificate i. assertFileEnvelope and the message loops
            // rely on this when they open with keys[i] and certs[i].
            sm2[i] = soft.generateKeyPair(new Mechanism("SM2"), 256);
            rsa[i] = soft.generateKeyPair(new Mechanism("RSA"), 1024);
            sm2Certs[i] = TestExt.buildX509CertGenerator(sm2[i].getPrivate(), sm2[i].getPublic(), soft);
            rsaCerts[i] = P12FileKitTest.issue(soft, rsa[i], rsa[i].getPublic(), "sha256WithRSAEncryption", 100 + i);
        }
        // The key pair is generated on the third device, while its certificate is signed in
        // software with sm2[0]'s private key. Only the public key comes from the device.
        cardPair = card.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 2, 1)), 256);
        cardCert = TestExt.buildX509CertGenerator(sm2[0].getPrivate(), cardPair.getPublic(), soft);
    }

    private File bigFile() throws Exception {
        // 3145733 bytes: large, and odd, so not a multiple of any cipher block size.
        byte[] data = new byte[3 * 1024 * 1024 + 5];
        new Random(5).nextBytes(data);
        File file = tmp.newFile();
        Files.write(file.toPath(), data);
        return file;
    }

    private void assertFileEnvelope(File source, String alg, X509Cert[] certs, Session sealer, KeyPair[] keys,
            Session opener) throws Exception {
        File sealed = tmp.newFile();
        EnvelopeUtil.envelopeFile(source.getPath(), sealed.getPath(), alg, certs, sealer);
        // The sealed file must hold exactly one ASN.1 object: the first read returns it and the
        // second finds the end of the stream. The Integer.MAX_VALUE limit lets the reader accept
        // an object this large.
        try (ASN1InputStream in = new ASN1InputStream(new FileInputStream(sealed), Integer.MAX_VALUE)) {
            ASN1Primitive whole = in.readObject();
            assertNotNull(whole);
            assertNull(in.readObject());
        }
        for (int i = 0; i < certs.length; i++) {
            File opened = tmp.newFile();
            EnvelopeUtil.openEnvelopedFile(sealed.getPath(), opened.getPath(), keys[i].getPrivate(), certs[i], opener);
            // The algorithm name is the assertion message, so a failure shows which cipher broke.
            assertArrayEquals(alg, Files.readAllBytes(source.toPath()), Files.readAllBytes(opened.toPath()));
        }
    }

    @Test
    public void sm2Message() throws Exception {
        for (String alg : new String[] { "SM4/CBC/PKCS7Padding", "SM4/ECB/PKCS7Padding" }) {
            for (Session session : new Session[] { soft, jni }) {
                byte[] envelope = EnvelopeUtil.envelopeMessage(TEXT, alg, sm2Certs, session);
                // Only checks that the decoded output parses as CMS enveloped data; the object is
                // discarded.
                new CMSEnvelopedData(Base64.decode(envelope));
                for (int i = 0; i < 2; i++) {
                    assertArrayEquals(TEXT, EnvelopeUtil.openEvelopedMessage(envelope, sm2[i].getPrivate(), sm2Certs[i], session));
                    assertTrue(EnvelopeUtil.isRecipient(sm2Certs[i], envelope));
                }
                // An RSA certificate absent from the recipient list must not be reported as a
                // recipient.
                assertFalse(EnvelopeUtil.isRecipient(rsaCerts[0], envelope));
            }
        }
        // Sealed in software for the device certificate and opened through the device session.
        byte[] toCard = EnvelopeUtil.envelopeMessage(TEXT, "SM4/CBC/PKCS7Padding", new X509Cert[] { cardCert }, soft);
        assertArrayEquals(TEXT, EnvelopeUtil.openEvelopedMessage(toCard, cardPair.getPrivate(), cardCert, card));
        byte[] byCard = SM2EnvelopeUtil.envelopeMessage(TEXT, "SM4/CBC/PKCS7Padding", new X509Cert[] { cardCert }, card);
        assertArrayEquals(TEXT, EnvelopeUtil.openEvelopedMessage(byCard, cardPair.getPrivate(), cardCert, card));
        // Also exercises the overload without a session, opened by the second recipient.
        assertArrayEquals(TEXT, EnvelopeUtil.openEvelopedMessage(
                SM2EnvelopeUtil.envelopeMessage(TEXT, "SM4/ECB/PKCS7Padding", sm2Certs), sm2[1].getPrivate(), sm2Certs[1], soft));
    }

    @Test
    public void rsaMessage() throws Exception {
        for (String alg : new String[] { "DESede/CBC/PKCS7Padding", "RC4" }) {
            for (Session session : new Session[] { soft, jni }) {
                byte[] envelope = EnvelopeUtil.envelopeMessage(TEXT, alg, rsaCerts, session);
                new CMSEnvelopedData(Base64.decode(envelope));
                for (int i = 0; i < 2; i++) {
                    // Opened with the other session, so output from soft must open in jni and the
                    // reverse.
                    assertArrayEquals(TEXT, EnvelopeUtil.openEvelopedMessage(envelope, rsa[i].getPrivate(), rsaCerts[i], session == soft ? jni : soft));
                }
            }
        }
        byte[] envelope = RSAEnvelopeUtil.envelopeMessage(TEXT, "RC4", rsaCerts);
        // Sealed without a session and opened through the device session with a software RSA key.
        assertArrayEquals(TEXT, EnvelopeUtil.openEvelopedMessage(envelope, rsa[0].getPrivate(), rsaCerts[0], card));
    }

    @Test
    public void sm2File() throws Exception {
        File source = bigFile();
        for (String alg : new String[] { "SM4/CBC/PKCS7Padding", "SM4/ECB/PKCS7Padding" }) {
            assertFileEnvelope(source, alg, sm2Certs, soft, sm2, jni);
            assertFileEnvelope(source, alg, sm2Certs, jni, sm2, soft);
        }
        // The device session both seals and opens its own file.
        assertFileEnvelope(source, "SM4/CBC/PKCS7Padding", new X509Cert[] { cardCert }, card, new KeyPair[] { cardPair }, card);
        File sealed = tmp.newFile();
        File opened = tmp.newFile();
        SM2EnvelopeUtil.envelopeFile(source.getPath(), sealed.getPath(), "SM4/CBC/PKCS7Padding", sm2Certs);
        SM2EnvelopeUtil.openEnvelopedFile(sealed.getPath(), opened.getPath(), sm2[1].getPrivate(), sm2Certs[1]);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(opened.toPath()));
    }

    @Test
    public void rsaFile() throws Exception {
        File source = bigFile();
        for (String alg : new String[] { "DESede/CBC/PKCS7Padding", "RC4" }) {
            assertFileEnvelope(source, alg, rsaCerts, soft, rsa, jni);
            assertFileEnvelope(source, alg, rsaCerts, jni, rsa, soft);
        }
        File sealed = tmp.newFile();
        File opened = tmp.newFile();
        RSAEnvelopeUtil.envelopeFile(source.getPath(), sealed.getPath(), "DESede/CBC/PKCS7Padding", rsaCerts);
        EnvelopeUtil.openEnvelopedFile(sealed.getPath(), opened.getPath(), rsa[1].getPrivate(), rsaCerts[1], soft);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(opened.toPath()));
    }

    @Test
    public void recipientPolicies() throws Exception {
        // Policies 0, 1 and 2 must each yield an envelope the chosen recipient can open, for an
        // SM2 message, an RSA message and an SM2 file.
        for (int policy = 0; policy <= 2; policy++) {
            byte[] envelope = SM2EnvelopeUtil.envelopeMessage(TEXT, "SM4/CBC/PKCS7Padding", sm2Certs, soft, policy);
            assertArrayEquals(TEXT, EnvelopeUtil.openEvelopedMessage(envelope, sm2[1].getPrivate(), sm2Certs[1], soft));
            envelope = RSAEnvelopeUtil.envelopeMessage(TEXT, "RC4", rsaCerts, soft, policy);
            assertArrayEquals(TEXT, EnvelopeUtil.openEvelopedMessage(envelope, rsa[1].getPrivate(), rsaCerts[1], soft));
            File source = tmp.newFile();
            Files.write(source.toPath(), TEXT);
            File sealed = tmp.newFile();
            File opened = tmp.newFile();
            SM2EnvelopeUtil.envelopeFile(source.getPath(), sealed.getPath(), "SM4/CBC/PKCS7Padding", sm2Certs, soft, policy);
            SM2EnvelopeUtil.openEnvelopedFile(sealed.getPath(), opened.getPath(), sm2[0].getPrivate(), sm2Certs[0]);
            assertArrayEquals(TEXT, Files.readAllBytes(opened.toPath()));
        }
    }

    @Test
    public void mistakes() throws Exception {
        // The reference message and file are sealed for sm2Certs[0] only, so opening them with the
        // second SM2 key must fail.
        byte[] envelope = EnvelopeUtil.envelopeMessage(TEXT, "SM4/CBC/PKCS7Padding", new X509Cert[] { sm2Certs[0] });
        File empty = tmp.newFile();
        File source = tmp.newFile();
        Files.write(source.toPath(), TEXT);
        File sealed = tmp.newFile();
        EnvelopeUtil.envelopeFile(source.getPath(), sealed.getPath(), "SM4/CBC/PKCS7Padding", new X509Cert[] { sm2Certs[0] });
        // Each row names one case. The switch runs it, and fail reports the name if no
        // PKIException is thrown.
        Object[][] calls = { { "empty data" }, { "no certificate" }, { "empty file" }, { "unknown algorithm" },
                { "DESede/ECB" }, { "not a recipient" }, { "directory source" }, { "file not a recipient" } };
        for (Object[] call : calls) {
            try {
                switch ((String) call[0]) {
                case "empty data":
                    EnvelopeUtil.envelopeMessage(new byte[0], "SM4/CBC/PKCS7Padding", sm2Certs);
                    break;
                case "no certificate":
                    EnvelopeUtil.envelopeMessage(TEXT, "SM4/CBC/PKCS7Padding", new X509Cert[0]);
                    break;
                case "empty file":
                    EnvelopeUtil.envelopeFile(empty.getPath(), tmp.newFile().getPath(), "SM4/CBC/PKCS7Padding", sm2Certs);
                    break;
                case "unknown algorithm":
                    EnvelopeUtil.envelopeMessage(TEXT, "AES/CBC/PKCS7Padding", sm2Certs);
                    break;
                case "DESede/ECB":
                    // ECB with DESede must be rejected, although the CBC form is accepted in
                    // rsaMessage.
                    EnvelopeUtil.envelopeMessage(TEXT, "DESede/ECB/PKCS7Padding", rsaCerts);
                    break;
                case "not a recipient":
                    EnvelopeUtil.openEvelopedMessage(envelope, sm2[1].getPrivate(), sm2Certs[1], soft);
                    break;
                case "directory source":
                    EnvelopeUtil.envelopeFile(tmp.newFolder().getPath(), tmp.newFile().getPath(), "RC4", rsaCerts);
                    break;
                // The "file not a recipient" case.
                default:
                    EnvelopeUtil.openEnvelopedFile(sealed.getPath(), tmp.newFile().getPath(), sm2[1].getPrivate(), sm2Certs[1], soft);
                }
                // fail throws AssertionError, which the PKIException catch does not swallow, so a
                // case that does not throw fails the test.
                fail((String) call[0]);
            } catch (PKIException expected) {
            }
        }
    }
}
