package cfca.sadk.algorithm.sm2;

/**
 * SM4分组密码（GB/T 32907），即BouncyCastle的SM4实现
 */
public class SM4Engine extends cfca.sadk.org.bouncycastle.crypto.engines.SM4Engine {
}
