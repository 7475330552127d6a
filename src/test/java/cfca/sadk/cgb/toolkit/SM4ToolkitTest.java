/*
 * Tests SM4Toolkit: encryption and decryption of byte arrays and files, a known-answer check, and
 * error cases. init supplies a toolkit with a fixed 16-byte key and 16-byte vector. SM4Init must
 * succeed before any encrypt or decrypt call.
 */
package cfca.sadk.cgb.toolkit;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.*;

public class SM4ToolkitTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static SM4Toolkit init() throws PKIException {
        SM4Toolkit toolkit = new SM4Toolkit();
        // Fails the test at once if initialisation reports false.
        assertTrue(toolkit.SM4Init("1234567890abcdef".getBytes(), "fedcba0987654321".getBytes()));
        return toolkit;
    }

    @Test
    public void dataRoundTripAndKnownAnswer() throws Exception {
        SM4Toolkit toolkit = init();
        // The lengths sit around one 16-byte block, plus one large input. Seeding Random with the
        // length makes each input repeatable.
        for (int length : new int[] { 0, 15, 16, 17, 100000 }) {
            byte[] data = new byte[length];
            new Random(length).nextBytes(data);
            byte[] cipher = toolkit.SM4EncryptData(data);
            // Ciphertext always grows to the next full block, adding a whole block when the input
            // is already aligned: 0→16, 15→16, 16→32, 17→32, 100000→100016.
            assertEquals(length / 16 * 16 + 16, cipher.length);
            assertArrayEquals(data, toolkit.SM4DecryptData(cipher));
        }
        byte[] key = Hex.decode("0123456789abcdeffedcba9876543210");
        SM4Toolkit known = new SM4Toolkit();
        // Zero vector, with the key also used as plaintext. Only the first 16 output bytes are
        // compared with the fixed expected block.
        known.SM4Init(key, new byte[16]);
        byte[] cipher = known.SM4EncryptData(key);
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(Arrays.copyOf(cipher, 16)));
    }

    @Test
    public void fileRoundTrip() throws Exception {
        byte[] data = new byte[200003];
        new Random(7).nextBytes(data);
        File plain = tmp.newFile();
        File cipher = tmp.newFile();
        File back = tmp.newFile();
        Files.write(plain.toPath(), data);
        SM4Toolkit toolkit = init();
        assertTrue(toolkit.SM4EncryptFile(plain.getPath(), cipher.getPath()));
        // File encryption must give exactly the bytes of data encryption with the same key, so the
        // cipher file adds nothing around the ciphertext. 200003 bytes is deliberately not
        // block-aligned.
        assertArrayEquals(toolkit.SM4EncryptData(data), Files.readAllBytes(cipher.toPath()));
        assertTrue(toolkit.SM4DecryptFile(cipher.getPath(), back.getPath()));
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
    }

    @Test
    public void mistakes() throws Exception {
        // Uninitialised toolkit. A 15-byte key or vector must throw IllegalArgumentException, and
        // encrypting before init must throw PKIException with that exact message.
        SM4Toolkit toolkit = new SM4Toolkit();
        try {
            toolkit.SM4Init(new byte[15], new byte[16]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            toolkit.SM4Init(new byte[16], new byte[15]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            toolkit.SM4EncryptData(new byte[1]);
            fail();
        } catch (PKIException e) {
            assertEquals("params not inited", e.getMessage());
        }
        try {
            init().SM4EncryptFile(new File(tmp.getRoot(), "missing").getPath(), tmp.newFile().getPath());
            fail();
        } catch (PKIException expected) {
        }
        try {
            // 17 bytes is not a whole number of 16-byte blocks, so decryption must fail.
            init().SM4DecryptData(new byte[17]);
            fail();
        } catch (PKIException expected) {
        }
    }
}
