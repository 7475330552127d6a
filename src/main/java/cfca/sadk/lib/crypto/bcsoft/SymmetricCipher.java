/*
 * Gives one update/doFinal interface over either a padded block cipher (SM4 or DESede, in CBC or
 * ECB with PKCS7 padding) or the RC4 stream cipher. getInstance parses the mechanism name and
 * builds an engine initialised for one direction. process runs update and then doFinal over a byte
 * array or a stream. Callers may call update any number of times, then doFinal once to end a
 * message.
 */
package cfca.sadk.lib.crypto.bcsoft;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM4Engine;
import cfca.sadk.org.bouncycastle.crypto.BlockCipher;
import cfca.sadk.org.bouncycastle.crypto.BufferedBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.CipherParameters;
import cfca.sadk.org.bouncycastle.crypto.StreamCipher;
import cfca.sadk.org.bouncycastle.crypto.engines.DESedeEngine;
import cfca.sadk.org.bouncycastle.crypto.engines.RC4Engine;
import cfca.sadk.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cfca.sadk.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 对称密码器：SM4、DESede（CBC带CBCParam，ECB不带，PKCS7填充）与RC4
 */
public final class SymmetricCipher {

    /**
     * When built by getInstance, exactly one of these two fields is non-null. update and doFinal
     * test streamCipher first.
     */
    private final BufferedBlockCipher blockCipher;
    private final StreamCipher streamCipher;

    /**
     * @param blockCipher 已初始化的分组密码器，或null
     * @param streamCipher 已初始化的序列密码器，或null
     */
    public SymmetricCipher(BufferedBlockCipher blockCipher, StreamCipher streamCipher) {
        this.blockCipher = blockCipher;
        this.streamCipher = streamCipher;
    }

    /**
     * @param mechanism 算法名称，如"SM4/CBC/PKCS7Padding"、"DESede/ECB/PKCS7Padding"、"RC4"
     * @param key 对称密钥
     * @param encrypt 是否加密
     */
    public static SymmetricCipher getInstance(Mechanism mechanism, byte[] key, boolean encrypt) throws PKIException {
        String type = mechanism.getMechanismType();
        // RC4 uses the whole key array as its key and has no mode, padding or IV.
        if ("RC4".equalsIgnoreCase(type)) {
            RC4Engine engine = new RC4Engine();
            engine.init(encrypt, new KeyParameter(key));
            return new SymmetricCipher(null, engine);
        }
        // Block mechanisms need three slash-separated parts with PKCS7Padding last; for example
        // "SM4/CBC/PKCS7Padding" splits into SM4, CBC and PKCS7Padding. Every comparison ignores
        // case.
        String[] parts = type.split("/");
        if (parts.length != 3 || !"PKCS7Padding".equalsIgnoreCase(parts[2])) {
            throw new PKIException("Unsupported symmetric mechanism: " + type);
        }
        BlockCipher engine;
        if ("SM4".equalsIgnoreCase(parts[0])) {
            engine = new SM4Engine();
        } else if ("DESede".equalsIgnoreCase(parts[0])) {
            engine = new DESedeEngine();
        } else {
            throw new PKIException("Unsupported symmetric mechanism: " + type);
        }
        CipherParameters params = new KeyParameter(key);
        if ("CBC".equalsIgnoreCase(parts[1])) {
            // The IV comes from the mechanism's CBCParam, so a CBC mechanism without one is
            // rejected.
            if (!(mechanism.getParam() instanceof CBCParam)) {
                throw new PKIException("CBCParam required for " + type);
            }
            engine = new CBCBlockCipher(engine);
            params = new ParametersWithIV(params, ((CBCParam) mechanism.getParam()).getIv());
        } else if (!"ECB".equalsIgnoreCase(parts[1])) {
            throw new PKIException("Unsupported symmetric mechanism: " + type);
        }
        // A key or IV of the wrong length makes init throw IllegalArgumentException, which is
        // reported as PKIException. For example, a 16-byte IV fails against DESede's 8-byte block.
        try {
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
            cipher.init(encrypt, params);
            return new SymmetricCipher(cipher, null);
        } catch (IllegalArgumentException e) {
            throw new PKIException("Invalid key or iv for " + type, e);
        }
    }

    /**
     * 处理一段数据，返回本次可输出的结果
     */
    public byte[] update(byte[] data, int offset, int length) {
        if (streamCipher != null) {
            byte[] out = new byte[length];
            streamCipher.processBytes(data, offset, length, out, 0);
            return out;
        }
        // getUpdateOutputSize is the most this call can emit, but the cipher holds back a trailing
        // partial or final block. With a 16-byte block, 20 fresh bytes emit 16 and keep 4, and the
        // array is trimmed to the bytes written.
        byte[] out = new byte[blockCipher.getUpdateOutputSize(length)];
        int outLength = blockCipher.processBytes(data, offset, length, out, 0);
        return outLength == out.length ? out : Arrays.copyOf(out, outLength);
    }

    /**
     * 结束处理（填充或去除填充），返回剩余结果
     */
    public byte[] doFinal() throws PKIException {
        if (streamCipher != null) {
            // A stream cipher buffers nothing, so nothing is left to emit.
            return new byte[0];
        }
        try {
            // getOutputSize(0) covers the held bytes plus padding. Encryption appends padding: in
            // the example above, the 4 held bytes plus 12 padding bytes give 16. Decryption checks
            // and strips the padding, and a bad pad or partial block becomes PKIException.
            byte[] out = new byte[blockCipher.getOutputSize(0)];
            int outLength = blockCipher.doFinal(out, 0);
            return Arrays.copyOf(out, outLength);
        } catch (Exception e) {
            throw new PKIException("Symmetric cipher doFinal failure: " + e.getMessage(), e);
        }
    }

    /**
     * 处理整块数据
     */
    public byte[] process(byte[] data) throws PKIException {
        // For block encryption, the output is the input rounded up to the next whole block, with a
        // full extra block when the input is already aligned: 32 bytes of SM4 input give 48.
        byte[] head = update(data, 0, data.length);
        byte[] tail = doFinal();
        byte[] out = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, out, head.length, tail.length);
        return out;
    }

    /**
     * 处理数据流：读完in，结果写入out（不关闭两个流）
     */
    public void process(InputStream in, OutputStream out, int bufferSize) throws PKIException, IOException {
        // Each chunk's output is written at once, and doFinal runs only after end of stream.
        // Memory use therefore depends on bufferSize, not on the stream length.
        byte[] buffer = new byte[bufferSize];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(update(buffer, 0, length));
        }
        out.write(doFinal());
        out.flush();
    }
}
