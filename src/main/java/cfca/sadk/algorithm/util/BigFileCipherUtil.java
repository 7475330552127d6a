/*
 * Streams symmetric encryption of a source file into an ASN.1 output as it reads, and streams
 * decryption of an envelope's ciphertext node from the file into an output stream. The public
 * entry points differ only in how the cipher is built: a native cipher picked by nid, a
 * BouncyCastle block cipher with PKCS7 padding, or a stream cipher. Each is wrapped in a
 * SymmetricCipher and passed to the shared encrypt or decrypt loop.
 */
package cfca.sadk.algorithm.util;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.asn1.parser.ASN1Node;
import cfca.sadk.lib.crypto.bcsoft.SymmetricCipher;
import cfca.sadk.lib.crypto.jni.JNISymAlg;
import cfca.sadk.org.bouncycastle.asn1.ASN1OutputStream;
import cfca.sadk.org.bouncycastle.asn1.ASN1StreamedPrimitive;
import cfca.sadk.org.bouncycastle.crypto.BlockCipher;
import cfca.sadk.org.bouncycastle.crypto.StreamCipher;
import cfca.sadk.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cfca.sadk.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithIV;
import cfca.sadk.system.global.FileAndBufferConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 大文件的对称加解密：按FileAndBufferConfig.BIG_FILE_BUFFER分段读写，不把文件读入内存。
 * 加密从源文件写入ASN1OutputStream（信封的密文节点），解密从信封文件的密文节点写出原文。
 * CBCParam为null时为ECB模式。
 */
public final class BigFileCipherUtil {

    private BigFileCipherUtil() {
    }

    /**
     * Builds a PKCS7-padded cipher. For CBC, the engine is wrapped in CBCBlockCipher and given the
     * IV with the key. Padding changes the output length: encrypting 100 bytes with a 16-byte
     * block yields 112.
     */
    private static PaddedBufferedBlockCipher blockCipher(boolean encrypt, byte[] key, BlockCipher engine, CBCParam param) {
        PaddedBufferedBlockCipher cipher;
        if (param == null) {
            cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
            cipher.init(encrypt, new KeyParameter(key));
        } else {
            cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), new PKCS7Padding());
            cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), param.getIv()));
        }
        return cipher;
    }

    /**
     * Unlike the block variant, this takes a raw iv array rather than a CBCParam.
     */
    public static void bigFileEncrypt_JNI(int nid, byte[] key, byte[] iv, File file, ASN1OutputStream out)
            throws Exception {
        encrypt(JNISymAlg.getCipher(nid, true, key, iv), file, out);
    }

    public static void bigFileBlockEncrypt(byte[] key, BlockCipher engine, CBCParam param, File file,
            ASN1OutputStream out) throws Exception {
        encrypt(new SymmetricCipher(blockCipher(true, key, engine, param), null), file, out);
    }

    public static void bigFileRC4Encrypt(byte[] key, StreamCipher engine, File file, ASN1OutputStream out)
            throws Exception {
        // The stream engine is initialized here with the key for encryption, so callers need not
        // init it first.
        engine.init(true, new KeyParameter(key));
        encrypt(new SymmetricCipher(null, engine), file, out);
    }

    public static void bigFileBlockDecrypt(byte[] key, BlockCipher engine, CBCParam param, ASN1Node node,
            OutputStream out) throws Exception {
        decrypt(new SymmetricCipher(blockCipher(false, key, engine, param), null), node, out, null);
    }

    /**
     * The caller must have initialized this cipher already. When raf is given, reading uses it and
     * leaves it open.
     */
    public static void bigFileBlockDecrypt(PaddedBufferedBlockCipher cipher, ASN1Node node, OutputStream out,
            RandomAccessFile raf) throws Exception {
        decrypt(new SymmetricCipher(cipher, null), node, out, raf);
    }

    public static void bigFileDecrypt_JNI(int nid, byte[] key, CBCParam param, ASN1Node node, OutputStream out)
            throws Exception {
        bigFileDecrypt_JNI(nid, key, param, node, out, null);
    }

    public static void bigFileDecrypt_JNI(int nid, byte[] key, CBCParam param, ASN1Node node, OutputStream out,
            RandomAccessFile raf) throws Exception {
        // A null param becomes a null IV for the native cipher.
        decrypt(JNISymAlg.getCipher(nid, false, key, param == null ? null : param.getIv()), node, out, raf);
    }

    public static void bigFileRC4Decrypt(StreamCipher engine, byte[] key, ASN1Node node, OutputStream out)
            throws Exception {
        engine.init(false, new KeyParameter(key));
        decrypt(new SymmetricCipher(null, engine), node, out, null);
    }

    /**
     * No key is passed, so the engine must already be initialized for decryption.
     */
    public static void bigFileRC4Decrypt(StreamCipher engine, ASN1Node node, OutputStream out, RandomAccessFile raf)
            throws Exception {
        decrypt(new SymmetricCipher(null, engine), node, out, raf);
    }

    /**
     * Each chunk's encrypted output is appended as one more piece of the streamed ASN.1 primitive,
     * so the ciphertext is written as it is produced rather than collected first.
     */
    private static void encrypt(SymmetricCipher cipher, File file, ASN1OutputStream out) throws Exception {
        byte[] buffer = new byte[FileAndBufferConfig.BIG_FILE_BUFFER];
        InputStream in = new FileInputStream(file);
        try {
            int length;
            // read may return fewer bytes than the buffer holds, so only length bytes are fed to
            // the cipher.
            while ((length = in.read(buffer)) != -1) {
                byte[] encrypted = cipher.update(buffer, 0, length);
                ASN1StreamedPrimitive.write(out, encrypted, 0, encrypted.length);
            }
            // doFinal must follow the last update so a block cipher emits its final partial block
            // and padding. Leaving it out would drop the tail of the ciphertext.
            byte[] encrypted = cipher.doFinal();
            ASN1StreamedPrimitive.write(out, encrypted, 0, encrypted.length);
        } finally {
            // Only the input file is closed; out belongs to the caller and stays open.
            in.close();
        }
    }

    // 读密文节点的各段（raf为null时自行打开节点所在的文件）
    private static void decrypt(SymmetricCipher cipher, ASN1Node node, OutputStream out, RandomAccessFile raf)
            throws Exception {
        RandomAccessFile in = raf != null ? raf : new RandomAccessFile(node.f, "r");
        try {
            byte[] buffer = new byte[FileAndBufferConfig.BIG_FILE_BUFFER];
            // Segments arrive in document order, so the pieces of a constructed OCTET STRING are
            // decrypted one after another as a single continuous ciphertext.
            for (long[] segment : node.getContentSegments()) {
                in.seek(segment[0]);
                long remaining = segment[1];
                while (remaining > 0) {
                    // Each read is capped at the buffer size, and the int cast cannot overflow
                    // because the minimum never exceeds buffer.length. With an 8192-byte buffer, a
                    // 20000-byte segment is read as 8192, 8192, then 3616 bytes.
                    int length = (int) Math.min(buffer.length, remaining);
                    // readFully throws EOFException if the file is shorter than the segment
                    // claims, instead of passing a short read to the cipher.
                    in.readFully(buffer, 0, length);
                    out.write(cipher.update(buffer, 0, length));
                    remaining -= length;
                }
            }
            // doFinal runs once, after every segment, so padding is handled at the true end of the
            // ciphertext rather than at segment boundaries.
            out.write(cipher.doFinal());
            out.flush();
        } finally {
            // Only a file opened here is closed; a passed raf stays open for the caller.
            if (raf == null) {
                in.close();
            }
        }
    }
}
