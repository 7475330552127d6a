package cfca.sadk.algorithm.sm2;

/**
 * SM3杂凑算法（GB/T 32905），即BouncyCastle的SM3实现
 */
public class SM3Digest extends cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest {
}
