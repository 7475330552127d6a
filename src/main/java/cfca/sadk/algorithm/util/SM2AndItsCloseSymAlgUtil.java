/*
 * Routes SM4 symmetric operations to a native or software cipher, and performs software SM2
 * public-key encryption or private-key decryption through BCSoftLib using a bare "SM2" mechanism.
 */
package cfca.sadk.algorithm.util;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.bcsoft.SymmetricCipher;
import cfca.sadk.lib.crypto.jni.JNISymAlg;

import java.security.Key;

/**
 * 与SM2配套的算法：SM4（CBC/ECB，PKCS7填充）与软件SM2加解密
 */
public final class SM2AndItsCloseSymAlgUtil {

    private SM2AndItsCloseSymAlgUtil() {
    }

    /**
     * @param useJNI 是否使用本地密码库（SM4/CBC）
     * @param encrypt 是否加密
     * @param key 对称密钥
     * @param data 数据
     * @param mechanism "SM4/CBC/PKCS7Padding"（带CBCParam）或"SM4/ECB/PKCS7Padding"
     */
    public static byte[] crypto(boolean useJNI, boolean encrypt, byte[] key, byte[] data, Mechanism mechanism)
            throws PKIException {
        String type = mechanism.getMechanismType();
        // Only the prefix is checked here; the exact mode and padding are left to
        // SymmetricCipher.getInstance.
        if (!type.startsWith("SM4/")) {
            throw new PKIException("SM2AndItsCloseSymAlgUtil unsupported mechanism: " + type);
        }
        // SM4 CBC is the only native path. With useJNI true, an ECB mechanism or one without a
        // CBCParam still falls through to the software cipher below.
        if (useJNI && mechanism.getParam() instanceof CBCParam) {
            byte[] iv = ((CBCParam) mechanism.getParam()).getIv();
            return JNISymAlg.crypto(JNISymAlg.NID_ChinaSM4_CBC, encrypt, key, iv, data);
        }
        return SymmetricCipher.getInstance(mechanism, key, encrypt).process(data);
    }

    /**
     * 软件SM2加密（公钥）或解密（私钥）
     */
    public static byte[] sm2Encrypt(boolean encrypt, Key key, byte[] data) throws PKIException {
        // A new mechanism with no parameter is built on each call, and the same one serves both
        // directions.
        Mechanism mechanism = new Mechanism("SM2");
        if (encrypt) {
            return BCSoftLib.INSTANCE().encrypt(mechanism, key, data);
        }
        return BCSoftLib.INSTANCE().decrypt(mechanism, key, data);
    }
}
