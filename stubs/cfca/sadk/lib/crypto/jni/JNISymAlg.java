/*
 * Stand-in for the symmetric cipher calls of the product's native (JNI) crypto library, which
 * cannot be had here. It keeps the cipher ids the code names and runs each cipher with the
 * bundled BouncyCastle engines.
 */
package cfca.sadk.lib.crypto.jni;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.SymmetricCipher;

/**
 * 本地密码库的对称算法调用（按算法号）
 */
public final class JNISymAlg {

    public static final int NID_rc4 = 5;
    public static final int NID_des_ede3_ecb = 33;
    public static final int NID_des_ede3_cbc = 44;
    public static final int NID_ChinaSM4_CBC = 1134;

    private JNISymAlg() {
    }

    /**
     * 初始化一个分段处理的密码上下文
     *
     * @param nid 算法号
     * @param encrypt 是否加密
     * @param key 对称密钥
     * @param iv CBC模式的初始向量，其他为null
     */
    public static SymmetricCipher getCipher(int nid, boolean encrypt, byte[] key, byte[] iv) throws PKIException {
        return SymmetricCipher.getInstance(mechanism(nid, iv), key, encrypt);
    }

    /**
     * 一次完成加解密
     */
    public static byte[] crypto(int nid, boolean encrypt, byte[] key, byte[] iv, byte[] data) throws PKIException {
        return getCipher(nid, encrypt, key, iv).process(data);
    }

    private static Mechanism mechanism(int nid, byte[] iv) throws PKIException {
        switch (nid) {
        case NID_rc4:
            return new Mechanism("RC4");
        case NID_des_ede3_ecb:
            return new Mechanism("DESede/ECB/PKCS7Padding");
        case NID_des_ede3_cbc:
            return new Mechanism("DESede/CBC/PKCS7Padding", new CBCParam(iv));
        case NID_ChinaSM4_CBC:
            return new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(iv));
        default:
            throw new PKIException("JNISymAlg unsupported nid=" + nid);
        }
    }
}
