/*
 * Encrypts and decrypts byte arrays and whole files with SM4 in CBC mode with PKCS7 padding, using
 * one key/IV pair stored by SM4Init. SM4Init must run first: the four public methods hand off to
 * SM4Message or SM4File, and both throw PKIException when no parameters are stored. Each call
 * builds a fresh padded cipher from the stored parameters. Calls therefore share only the key and
 * IV, never the chaining state, and every call starts from the same IV.
 */
package cfca.sadk.cgb.toolkit;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM4Engine;
import cfca.sadk.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cfca.sadk.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithIV;
import cfca.sadk.system.SADKDebugger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public final class SM4Toolkit {

    // logger
    final static Logger logger;
    /**
     * Key and IV for every later operation; null until SM4Init succeeds, and replaced whenever
     * SM4Init is called again.
     */
    private ParametersWithIV params = null;

    // sets up the debugger before the logger is created
    static {
        SADKDebugger.setDebugger();
        logger = LoggerFactory.getLogger(SM4Toolkit.class);
    }

    /**
     * 初始化对称密码器
     *
     * @param key 对称密钥
     * @param iv  初始向量
     * @return 初始化是否成功
     * @throws PKIException PKI异常
     */
    public final boolean SM4Init(byte[] key, byte[] iv) throws PKIException {
        // SM4 has a 16-byte key and a 16-byte block, so the CBC IV must also be 16 bytes; a wrong
        // length fails here with IllegalArgumentException rather than the declared PKIException.
        if (key == null || key.length != 16) {
            throw new IllegalArgumentException("null/length not allowed for key");
        }
        if (iv == null || iv.length != 16) {
            throw new IllegalArgumentException("null/length not allowed for iv");
        }
        this.params = new ParametersWithIV(new KeyParameter(key), iv);
        // Never returns false; bad input is reported only by the exceptions above.
        return true;
    }

    /**
     * SM4 加密数据
     *
     * @param data 数据
     * @return 加密结果
     * @throws PKIException PKI异常
     */
    public final byte[] SM4EncryptData(byte[] data) throws PKIException {
        return this.SM4Message(true, data);
    }

    /**
     * SM4 解密数据
     *
     * @param data 数据
     * @return 解密结果
     * @throws PKIException PKI异常
     */
    public final byte[] SM4DecryptData(byte[] data) throws PKIException {
        return this.SM4Message(false, data);
    }

    /**
     * SM4 加密文件
     *
     * @param inFile  数据文件
     * @param outFile 加密后文件
     * @return 加密文件是否成功
     * @throws PKIException PKI异常
     */
    public final boolean SM4EncryptFile(String inFile, String outFile) throws PKIException {
        return this.SM4File(true, inFile, outFile);
    }

    /**
     * SM4 解密文件
     *
     * @param inFile  加密文件
     * @param outFile 解密后文件
     * @return 解密文件是否成功
     * @throws PKIException PKI异常
     */
    public final boolean SM4DecryptFile(String inFile, String outFile) throws PKIException {
        return this.SM4File(false, inFile, outFile);
    }

    /**
     * SM4 计算数据
     * 如果是加密，得到结果前，要传入明文数据
     * 如果是解密，得到结果前，要传入密文数据
     *
     * @param isEncrypted 是否加密操作
     * @param data        数据
     * @return 计算结果
     * @throws PKIException PKI异常
     */
    private final byte[] SM4Message(boolean isEncrypted, byte[] data) throws PKIException {
        // Checked before the parameters, so null data fails with IllegalArgumentException even
        // when SM4Init was never called.
        if (data == null) {
            throw new IllegalArgumentException("null not allowed for data");
        }
        if (params == null) {
            throw new PKIException("params not inited");
        }
        try {
            PaddedBufferedBlockCipher engine =
                    new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
            engine.init(isEncrypted, params);

            // 实际输出长度可能小于预估长度（如解密去除填充），此时需重分配缓冲区
            int len = engine.getOutputSize(data.length);
            byte[] buffer = new byte[len];
            // processBytes emits only whole blocks, and when decrypting it holds back the last
            // block so doFinal can strip the padding. Encrypting 20 bytes: getOutputSize gives 32,
            // processBytes writes 16, doFinal writes 16, so rLength equals len and the buffer is
            // returned as is. Decrypting those 32 bytes: 16 plus 4 gives 20, so the result is
            // copied into a 20-byte array. Empty input encrypts to one 16-byte padding block.
            int dLength = engine.processBytes(data, 0, data.length, buffer, 0);
            int fLength = engine.doFinal(buffer, dLength);
            int rLength = dLength + fLength;

            if (rLength >= len) {
                return buffer;
            } else {
                byte[] out = new byte[rLength];
                System.arraycopy(buffer, 0, out, 0, rLength);
                return out;
            }
        } catch (Exception e) {
            // Every failure is wrapped with the cause kept, including a ciphertext whose length is
            // not a multiple of 16 or whose padding is bad (for example a wrong key).
            throw new PKIException("SM4 operation failure", e);
        }
    }

    /**
     * SM4 计算文件
     * 加密时, inFile是明文路径, outFile是密文路径
     * 解密时, inFile是密文路径, outFile是明文路径
     *
     * @param isEncrypted 是否加密操作
     * @param inFile      数据文件
     * @param outFile     加密/解密后文件
     * @return 加密/解密后文件是否成功
     * @throws PKIException PKI异常
     */
    private final boolean SM4File(boolean isEncrypted, String inFile, String outFile) throws PKIException {
        if (inFile == null) {
            throw new IllegalArgumentException("null not allowed for inFile");
        }
        if (outFile == null) {
            throw new IllegalArgumentException("null not allowed for outFile");
        }
        if (params == null) {
            throw new PKIException("params not inited");
        }
        // 关闭句柄
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            in = new FileInputStream(inFile);
            out = new FileOutputStream(outFile);
            // sm4对象
            PaddedBufferedBlockCipher engine =
                    new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
            engine.init(isEncrypted, params);

            // 循环读取数据，再写出
            byte[] inBytes = new byte[65536];
            // processBytes can release a block held over from the previous read along with the new
            // bytes, so the output buffer is one 16-byte block larger than the read buffer.
            byte[] ouBytes = new byte[16 + inBytes.length];
            int rLength = 0, oLength = 0;

            // Each chunk's output is written at once, so memory use stays fixed whatever the file
            // size.
            while ((rLength = in.read(inBytes, 0, inBytes.length)) != -1) {
                oLength = engine.processBytes(inBytes, 0, rLength, ouBytes, 0);
                out.write(ouBytes, 0, oLength);
                out.flush();
            }

            // Flushes the held-back data: on encryption this is always one full padded block,
            // while on decryption it is the unpadded remainder, which may be zero bytes, hence the
            // check.
            oLength = engine.doFinal(ouBytes, 0);
            if (oLength > 0) {
                out.write(ouBytes, 0, oLength);
                out.flush();
            }
            return true;
        } catch (FileNotFoundException e) {
            throw new PKIException("SM4 operation failure", e);
        } catch (Exception e) {
            throw new PKIException("SM4 operation failure", e);
        } finally {
            // The streams are closed on both success and failure. A failed input close is ignored
            // and a failed output close is only logged, so neither replaces the result or the
            // exception already being thrown.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    if (logger.isErrorEnabled()) {
                        logger.error("SM4File closeFile failure", e);
                    }
                }
            }
        }
    }
}
