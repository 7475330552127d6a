/*
 * Tests attached PKCS#7 signing and verification through Signature across three sessions: software
 * (JSOFT_LIB), JNI (JNISOFT_LIB) and a crypto card (JHARD_LIB, set up from an ini file). The
 * sessions are opened once in sessions() and shared by every test through static fields. Each test
 * signs with one session and verifies with another. It then flips a single bit with tamper and
 * checks that verification fails. messageSignature covers SM2 keys made in software and on the
 * card, plus RSA. fileSignature signs a file with a card key and checks the content file written
 * on verification.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.test.TestExt;
import cfca.sadk.x509.certificate.X509Cert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;

import static org.junit.Assert.*;

public class SignatureTest {

    /**
     * tamper looks for exactly these bytes inside the signed DER, so the content must appear there
     * in the same encoding.
     */
    static final byte[] DATA = "签名原文 signed content".getBytes();
    static Session soft;
    static Session jni;
    static Session card;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void sessions() throws Exception {
        // Each device must be initialized before openSession is called for it; the card's config
        // path is resolved against the working directory.
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        JCrypto.getInstance().initialize("JNISOFT_LIB", null);
        JCrypto.getInstance().initialize("JHARD_LIB", "../config/card-cfca.ini");
        soft = JCrypto.getInstance().openSession("JSOFT_LIB");
        jni = JCrypto.getInstance().openSession("JNISOFT_LIB");
        card = JCrypto.getInstance().openSession("JHARD_LIB");
    }

    // 改动DER中原文的一个字节，或最后一个字节（签名值）
    static byte[] tamper(byte[] base64, boolean content) {
        // The input is Base64, so it is decoded before any byte is changed.
        byte[] der = Base64.decode(base64);
        // By default the last byte of the DER is changed, which is also the result whenever
        // content is false.
        int index = der.length - 1;
        // Every offset where DATA fits is tried. The last match wins, and index points at the
        // second byte of the content there.
        for (int i = 0; content && i <= der.length - DATA.length; i++) {
            if (java.util.Arrays.equals(DATA, java.util.Arrays.copyOfRange(der, i, i + DATA.length))) {
                index = i + 1;
            }
        }
        // With content true, this fails when DATA was never found, because index would still be
        // der.length - 1.
        assertTrue(!content || index < der.length - 1);
        // XOR with 0x01 flips the lowest bit, for example 0x41 becomes 0x40, so the byte always
        // differs.
        der[index] ^= 0x01;
        return Base64.encode(der);
    }

    @Test
    public void messageSignature() throws Exception {
        Signature signature = new Signature();
        KeyPair sm2 = soft.generateKeyPair(new Mechanism("SM2"), 256);
        KeyPair cardKey = card.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1)), 256);
        KeyPair rsa = soft.generateKeyPair(new Mechanism("RSA"), 2048);
        // Each row holds the signature algorithm, the key pair and the session that signs.
        Object[][] cases = { { "sm3WithSM2Encryption", sm2, soft }, { "sm3WithSM2Encryption", sm2, jni },
                { "sm3WithSM2Encryption", cardKey, card }, { "sha256WithRSAEncryption", rsa, jni } };
        for (Object[] c : cases) {
            KeyPair pair = (KeyPair) c[1];
            Session session = (Session) c[2];
            // RSA keys get a certificate from P12FileKitTest.issue. SM2 keys get one from TestExt,
            // always using the software SM2 private key and the soft session.
            X509Cert cert = "sha256WithRSAEncryption".equals(c[0])
                    ? P12FileKitTest.issue(soft, pair, pair.getPublic(), "sha256WithRSAEncryption", 5)
                    : TestExt.buildX509CertGenerator(sm2.getPrivate(), pair.getPublic(), soft);
            byte[] signed = signature.p7SignMessageAttach((String) c[0], DATA, pair.getPrivate(), cert, session);
            // Every signature is checked by its own session and by the software session, so each
            // backend's output must verify elsewhere.
            for (Session verifier : new Session[] { session, soft }) {
                assertTrue(signature.p7VerifyMessageAttach(signed, verifier));
                assertFalse(signature.p7VerifyMessageAttach(tamper(signed, true), verifier));
                assertFalse(signature.p7VerifyMessageAttach(tamper(signed, false), verifier));
            }
        }
    }

    @Test
    public void fileSignature() throws Exception {
        Signature signature = new Signature();
        KeyPair sm2 = card.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 2)), 256);
        X509Cert cert = TestExt.buildX509CertGenerator(sm2.getPrivate(), sm2.getPublic(), card);
        File source = tmp.newFile();
        Files.write(source.toPath(), DATA);
        File signed = tmp.newFile();
        // This file is not created beforehand; p7VerifyFileAttach is expected to write the
        // recovered content to it.
        File content = new File(tmp.getRoot(), "content");
        signature.p7SignFileAttach("sm3WithSM2Encryption", source.getPath(), signed.getPath(), sm2.getPrivate(), cert, card);
        assertTrue(signature.p7VerifyFileAttach(signed.getPath(), content.getPath(), soft));
        assertArrayEquals(DATA, Files.readAllBytes(content.toPath()));
        // tamper takes Base64, so the file bytes are encoded and then decoded again. The net
        // effect is one flipped bit inside the embedded content.
        Files.write(signed.toPath(), Base64.decode(tamper(Base64.encode(Files.readAllBytes(signed.toPath())), true)));
        File other = new File(tmp.getRoot(), "other");
        assertFalse(signature.p7VerifyFileAttach(signed.getPath(), other.getPath(), card));
        // A failed verification must not leave an output file behind.
        assertFalse(other.exists());
    }
}
