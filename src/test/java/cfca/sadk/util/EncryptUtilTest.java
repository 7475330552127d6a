/*
 * Round-trip tests for EncryptUtil's message, file and stream encryption with 3DES, SM4, SM2 and
 * RSA, plus its generic Session-based encrypt and decrypt. Keys and self-signed certificates are
 * made once in keys() through the JSOFT_LIB session and then used with both the JSOFT_LIB and
 * JNISOFT_LIB sessions. Data encrypted under one session is often decrypted under the other, so
 * both must agree on formats. File cases share a deterministic 1000003-byte input inside a
 * per-test temporary folder. Every failure case expects a PKIException.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.util.RSAAndItsCloseSymAlgUtil;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.x509.certificate.X509Cert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Random;

import static org.junit.Assert.*;

public class EncryptUtilTest {

    static final String TEXT = "加密测试 message 123";
    /**
     * The 64 hex digits are in mixed case. crossChecksAndMistakes lists the variants of this
     * password that must be rejected.
     */
    static final String HEX64 = "0123456789abcdef0123456789ABCDEF0123456789abcdef0123456789abcdef";
    static Session soft;
    static Session jni;
    static KeyPair sm2;
    static KeyPair rsa;
    static X509Cert sm2Cert;
    static X509Cert rsaCert;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void keys() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        // Both libraries are initialized before any session is opened, and the sessions stay open
        // for the whole class.
        JCrypto.getInstance().initialize("JNISOFT_LIB", null);
        soft = JCrypto.getInstance().openSession("JSOFT_LIB");
        jni = JCrypto.getInstance().openSession("JNISOFT_LIB");
        sm2 = soft.generateKeyPair(new Mechanism("SM2"), 256);
        rsa = soft.generateKeyPair(new Mechanism("RSA"), 2048);
        // The issuer key pair is the subject's own, so each certificate is self-signed. Serials 1
        // and 2 keep the SM2 and RSA certificates apart.
        sm2Cert = P12FileKitTest.issue(soft, sm2, sm2.getPublic(), "sm3WithSM2Encryption", 1);
        rsaCert = P12FileKitTest.issue(soft, rsa, rsa.getPublic(), "sha256WithRSAEncryption", 2);
    }

    private File bigFile() throws Exception {
        // 1000003 = 62500 × 16 + 3, so the size is not a multiple of 8 or 16 and the final block
        // needs padding. The fixed seed 3 gives the same content on every run.
        byte[] data = new byte[1000003];
        new Random(3).nextBytes(data);
        File file = tmp.newFile();
        Files.write(file.toPath(), data);
        return file;
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Only builds a path inside the temp folder; the file is created by whichever call writes to
     * it.
     */
    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    @Test
    public void des3() throws Exception {
        // The same HEX64 password must be given to both the encrypting and the decrypting call.
        assertEquals(TEXT, EncryptUtil.decryptMessageByDES3(EncryptUtil.encryptMessageByDES3(TEXT, HEX64), HEX64));
        byte[] bytes = TEXT.getBytes("UTF-8");
        assertArrayEquals(bytes, EncryptUtil.decryptMessageByDES3(EncryptUtil.encryptMessageByDES3(bytes, HEX64), HEX64));
        byte[] iv = "12345678".getBytes();
        byte[] key = "123456789012345678901234".getBytes();
        // This form takes an explicit 8-byte IV and a 24-byte key instead of a password.
        assertArrayEquals(bytes, EncryptUtil.decryptMessageByDES3(EncryptUtil.encryptMessageByDES3(bytes, iv, key), iv, key));

        File plain = bigFile();
        EncryptUtil.encryptFileByDES3(plain.getPath(), path("d.enc"), HEX64);
        EncryptUtil.decryptFileByDES3(path("d.enc"), path("d.dec"), HEX64);
        assertArrayEquals(read(plain), read(new File(path("d.dec"))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same ciphertext is decrypted to a file path, to an OutputStream and later from
        // streams, and each route must give back the original bytes.
        EncryptUtil.decryptFileByDES3(path("d.enc"), out, HEX64);
        assertArrayEquals(read(plain), out.toByteArray());
        try (FileInputStream in = new FileInputStream(plain); FileOutputStream os = new FileOutputStream(path("s.enc"))) {
            EncryptUtil.encryptFileByDES3(in, os, iv, key);
        }
        try (FileInputStream in = new FileInputStream(path("s.enc")); FileOutputStream os = new FileOutputStream(path("s.dec"))) {
            EncryptUtil.decryptFileByDES3(in, os, iv, key);
        }
        assertArrayEquals(read(plain), read(new File(path("s.dec"))));
        try (FileInputStream in = new FileInputStream(path("d.enc")); FileOutputStream os = new FileOutputStream(path("p.dec"))) {
            // Password-based stream decryption must read the file written by the path-based
            // encryptor, so the two share one format.
            EncryptUtil.decryptFileByDES3(in, os, HEX64);
        }
        assertArrayEquals(read(plain), read(new File(path("p.dec"))));
    }

    @Test
    public void sm4() throws Exception {
        byte[] bytes = TEXT.getBytes("UTF-8");
        // A non-ASCII password is accepted for SM4 message encryption.
        assertArrayEquals(bytes, EncryptUtil.decryptMessageBySM4(EncryptUtil.encryptMessageBySM4(bytes, "口令"), "口令"));
        byte[] iv = "1234567890123456".getBytes();
        byte[] key = "abcdefghijklmnop".getBytes();
        // The 16-byte IV and 16-byte key match SM4's block size and key size.
        assertArrayEquals(bytes, EncryptUtil.decryptMessageBySM4(EncryptUtil.encryptMessageBySM4(bytes, iv, key), iv, key));

        File plain = bigFile();
        EncryptUtil.encryptFileBySM4(plain.getPath(), path("m.enc"), "pwd");
        EncryptUtil.decryptFileBySM4(path("m.enc"), path("m.dec"), "pwd");
        assertArrayEquals(read(plain), read(new File(path("m.dec"))));
        try (FileInputStream in = new FileInputStream(path("m.enc")); FileOutputStream os = new FileOutputStream(path("x.dec"))) {
            EncryptUtil.decryptFileBySM4(in, os, "pwd");
        }
        assertArrayEquals(read(plain), read(new File(path("x.dec"))));
        // A buffer as large as the ciphertext is enough, and the call returns the number of
        // plaintext bytes written, 1000003 here. A 100-byte buffer must be refused.
        byte[] buffer = new byte[(int) new File(path("m.enc")).length()];
        assertEquals(plain.length(), EncryptUtil.decryptFileBySM4(path("m.enc"), buffer, "pwd"));
        try {
            EncryptUtil.decryptFileBySM4(path("m.enc"), new byte[100], "pwd");
            fail();
        } catch (PKIException expected) {
        }
        try {
            // Decrypting with a wrong password must be detected and raise PKIException.
            EncryptUtil.decryptFileBySM4(path("m.enc"), path("w.dec"), "wrong");
            fail();
        } catch (PKIException expected) {
        }
        try (FileInputStream in = new FileInputStream(plain); FileOutputStream os = new FileOutputStream(path("k.enc"))) {
            EncryptUtil.encryptFileBySM4(in, os, iv, key);
        }
        try (FileInputStream in = new FileInputStream(path("k.enc")); FileOutputStream os = new FileOutputStream(path("k.dec"))) {
            EncryptUtil.decryptFileBySM4(in, os, iv, key);
        }
        assertArrayEquals(read(plain), read(new File(path("k.dec"))));
    }

    @Test
    public void sm2() throws Exception {
        byte[] bytes = TEXT.getBytes("UTF-8");
        File certFile = tmp.newFile();
        // The certificate is written as raw DER here; the RSA test writes Base64, so both
        // certificate file forms are read.
        Files.write(certFile.toPath(), sm2Cert.getEncoded());
        String container = path("key.sm2");
        // Packs the private key and certificate into a password-protected container file, which
        // the container-path decrypt below uses.
        P12FileKit.SM2CombineP12File(sm2Cert, sm2.getPrivate(), "pwd", container);
        byte[] byPath = EncryptUtil.encryptMessageBySM2(bytes, certFile.getPath(), soft);
        byte[] byCert = EncryptUtil.encryptMessageBySM2(bytes, sm2Cert, jni);
        byte[] byKey = EncryptUtil.encryptMessageBySM2(bytes, sm2.getPublic(), soft);
        // The output is expected to be Base64 and exactly 96 bytes longer than the input once
        // decoded. TEXT is 24 UTF-8 bytes, so that is 120 bytes.
        assertEquals(bytes.length + 96, Base64.decode(byKey).length);
        // Each ciphertext takes a different route. Path-encrypted in soft is decrypted by key in
        // soft, certificate-encrypted in jni by container in jni, and key-encrypted in soft by key
        // in jni.
        assertArrayEquals(bytes, EncryptUtil.decryptMessageBySM2(byPath, sm2.getPrivate(), soft));
        assertArrayEquals(bytes, EncryptUtil.decryptMessageBySM2(byCert, container, "pwd", jni));
        assertArrayEquals(bytes, EncryptUtil.decryptMessageBySM2(byKey, sm2.getPrivate(), jni));

        File plain = bigFile();
        EncryptUtil.encryptFileBySM2(plain.getPath(), path("f.enc"), sm2Cert, soft);
        EncryptUtil.decryptFileBySM2(path("f.enc"), path("f.dec"), (SM2PrivateKey) sm2.getPrivate(), soft);
        assertArrayEquals(read(plain), read(new File(path("f.dec"))));
        try (FileInputStream in = new FileInputStream(plain); FileOutputStream os = new FileOutputStream(path("g.enc"))) {
            // Encrypting with the JNI session and decrypting with the soft one checks that both
            // write and read the same stream format.
            EncryptUtil.encryptFileBySM2(in, os, sm2Cert, jni);
        }
        try (FileInputStream in = new FileInputStream(path("g.enc")); FileOutputStream os = new FileOutputStream(path("g.dec"))) {
            EncryptUtil.decryptFileBySM2(in, os, sm2.getPrivate(), soft);
        }
        assertArrayEquals(read(plain), read(new File(path("g.dec"))));
        try {
            // An RSA certificate, or an RSA private key below, passed to the SM2 methods must be
            // refused.
            EncryptUtil.encryptMessageBySM2(bytes, rsaCert, soft);
            fail();
        } catch (PKIException expected) {
        }
        try {
            EncryptUtil.decryptMessageBySM2(byKey, rsa.getPrivate(), soft);
            fail();
        } catch (PKIException expected) {
        }
    }

    @Test
    public void rsa() throws Exception {
        byte[] bytes = TEXT.getBytes("UTF-8");
        File certFile = tmp.newFile();
        // The certificate is written as Base64 text rather than DER to cover that file form.
        Files.write(certFile.toPath(), Base64.encode(rsaCert.getEncoded()));
        String pfx = path("key.pfx");
        P12FileKit.RSACombineP12File(rsaCert, rsa.getPrivate(), "pwd", pfx);
        // Three ciphertexts come from a certificate file, a certificate object and a bare public
        // key. Each must decrypt both with the private key and from the PFX file, mixing the two
        // sessions.
        for (byte[] encrypted : new byte[][] { EncryptUtil.encryptMessageByRSA(bytes, certFile.getPath(), soft),
                EncryptUtil.encryptMessageByRSA(bytes, rsaCert, jni), EncryptUtil.encryptMessageByRSA(bytes, rsa.getPublic(), soft) }) {
            assertArrayEquals(bytes, EncryptUtil.decryptMessageByRSA(encrypted, rsa.getPrivate(), soft));
            assertArrayEquals(bytes, EncryptUtil.decryptMessageByRSA(encrypted, pfx, "pwd", jni));
        }
        try {
            // An SM2 certificate must be refused by the RSA encryptor.
            EncryptUtil.encryptMessageByRSA(bytes, sm2Cert, soft);
            fail();
        } catch (PKIException expected) {
        }
    }

    @Test
    public void sessionCalls() throws Exception {
        byte[] bytes = TEXT.getBytes("UTF-8");
        SecretKeySpec sm4Key = new SecretKeySpec("abcdefghijklmnop".getBytes(), "SM4");
        SecretKeySpec desKey = new SecretKeySpec("123456789012345678901234".getBytes(), "DESede");
        // Each row holds a mechanism, an encryption key and a decryption key, and symmetric rows
        // use one SecretKeySpec for both. SM4 gets a 16-byte IV and key, and DESede an 8-byte IV
        // and a 24-byte key.
        Object[][] cases = { { new Mechanism("SM2"), sm2.getPublic(), sm2.getPrivate() },
                { new Mechanism("RSA/ECB/PKCS1PADDING"), rsa.getPublic(), rsa.getPrivate() },
                { new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam("1234567890123456".getBytes())), sm4Key, sm4Key },
                { new Mechanism("DESede/CBC/PKCS7Padding", new CBCParam("12345678".getBytes())), desKey, desKey } };
        File plain = bigFile();
        for (Session session : new Session[] { soft, jni }) {
            for (Object[] c : cases) {
                Mechanism mechanism = (Mechanism) c[0];
                java.security.Key encKey = (java.security.Key) c[1];
                java.security.Key decKey = (java.security.Key) c[2];
                byte[] encrypted = EncryptUtil.encrypt(mechanism, encKey, bytes, session);
                assertArrayEquals(bytes, EncryptUtil.decrypt(mechanism, decKey, encrypted, session));
                // Public-key rows also go through encryptMessage and decryptMessage, then skip the
                // file and stream checks; only the symmetric rows reach them.
                if (encKey instanceof java.security.PublicKey) {
                    encrypted = EncryptUtil.encryptMessage(mechanism, (java.security.PublicKey) encKey, bytes, session);
                    assertArrayEquals(bytes, EncryptUtil.decryptMessage(mechanism, decKey, encrypted, session));
                    continue;
                }
                // e.enc and t.enc are reused across sessions and mechanisms, and each round
                // overwrites them before reading them back.
                EncryptUtil.encrypt(mechanism, encKey, plain.getPath(), path("e.enc"), session);
                EncryptUtil.decrypt(mechanism, decKey, path("e.enc"), path("e.dec"), session);
                assertArrayEquals(read(plain), read(new File(path("e.dec"))));
                try (FileInputStream in = new FileInputStream(plain); FileOutputStream os = new FileOutputStream(path("t.enc"))) {
                    EncryptUtil.encrypt(mechanism, encKey, in, os, session);
                }
                try (FileInputStream in = new FileInputStream(path("t.enc")); FileOutputStream os = new FileOutputStream(path("t.dec"))) {
                    EncryptUtil.decrypt(mechanism, decKey, in, os, session);
                }
                assertArrayEquals(read(plain), read(new File(path("t.dec"))));
            }
        }
    }

    @Test
    public void crossChecksAndMistakes() throws Exception {
        byte[] data = TEXT.getBytes("UTF-8");
        byte[] key = "123456789012345678901234".getBytes();
        for (Mechanism mechanism : new Mechanism[] { new Mechanism("DESede/CBC/PKCS7Padding", new CBCParam("12345678".getBytes())),
                new Mechanism("DESede/ECB/PKCS7Padding"), new Mechanism("RC4") }) {
            // The calls differ only in their two boolean flags. The first two must give the same
            // ciphertext, and with the second flag false that ciphertext must turn back into data.
            // CBC, ECB and RC4 are each covered.
            byte[] viaJni = RSAAndItsCloseSymAlgUtil.crypto(true, true, key, data, mechanism);
            assertArrayEquals(viaJni, RSAAndItsCloseSymAlgUtil.crypto(false, true, key, data, mechanism));
            assertArrayEquals(data, RSAAndItsCloseSymAlgUtil.crypto(false, false, key, viaJni, mechanism));
        }
        File plain = bigFile();
        EncryptUtil.encryptFileBySM4(plain.getPath(), path("c.enc"), "pwd");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EncryptUtil.decryptFileBySM4(path("c.enc"), out, "pwd");
        assertArrayEquals(read(plain), out.toByteArray());

        // Each of these DES3 passwords must be rejected: a short non-hex string, 62 digits instead
        // of 64, a non-hex g in place of a, and null.
        for (String password : new String[] { "xyz", HEX64.substring(2), HEX64.replace('a', 'g'), null }) {
            try {
                EncryptUtil.encryptMessageByDES3(TEXT, password);
                fail();
            } catch (PKIException expected) {
            }
        }
        try {
            // A 7-byte IV is one short of the 8 bytes accepted in des3(), so it must fail.
            EncryptUtil.encryptMessageByDES3(data, "1234567".getBytes(), key);
            fail();
        } catch (PKIException expected) {
        }
    }
}
