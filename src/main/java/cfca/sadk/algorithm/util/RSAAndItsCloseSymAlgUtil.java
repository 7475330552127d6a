/*
 * Dispatches DESede and RC4 encryption or decryption either to the software SymmetricCipher, which
 * receives the whole Mechanism, or to the native library, where the mechanism is mapped to a nid.
 */
package cfca.sadk.algorithm.util;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.SymmetricCipher;
import cfca.sadk.lib.crypto.jni.JNISymAlg;

/**
 * 与RSA配套的对称算法：DESede（CBC/ECB，PKCS7填充）与RC4
 */
public final class RSAAndItsCloseSymAlgUtil {

    private RSAAndItsCloseSymAlgUtil() {
    }

    /**
     * @param useJNI 是否使用本地密码库
     * @param encrypt 是否加密
     * @param key 对称密钥
     * @param data 数据
     * @param mechanism "DESede/CBC/PKCS7Padding"（带CBCParam）、"DESede/ECB/PKCS7Padding"或"RC4"
     */
    public static byte[] crypto(boolean useJNI, boolean encrypt, byte[] key, byte[] data, Mechanism mechanism)
            throws PKIException {
        String type = mechanism.getMechanismType();
        // All other names are rejected before either path runs; for example,
        // "SM4/CBC/PKCS7Padding" fails here.
        if (!type.startsWith("DESede/") && !"RC4".equals(type)) {
            throw new PKIException("RSAAndItsCloseSymAlgUtil unsupported mechanism: " + type);
        }
        if (!useJNI) {
            return SymmetricCipher.getInstance(mechanism, key, encrypt).process(data);
        }
        if ("RC4".equals(type)) {
            return JNISymAlg.crypto(JNISymAlg.NID_rc4, encrypt, key, null, data);
        }
        // In the native path, the DESede mode comes from the parameter's type rather than the
        // name: a CBCParam selects CBC with its IV, and anything else selects ECB with no IV.
        if (mechanism.getParam() instanceof CBCParam) {
            byte[] iv = ((CBCParam) mechanism.getParam()).getIv();
            return JNISymAlg.crypto(JNISymAlg.NID_des_ede3_cbc, encrypt, key, iv, data);
        }
        return JNISymAlg.crypto(JNISymAlg.NID_des_ede3_ecb, encrypt, key, null, data);
    }
}
