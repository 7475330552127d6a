/*
 * Loads the sm2p256v1 curve and its domain parameters once, when the class initializes. calcZ
 * hashes the fixed default user ID together with the curve coefficients, the base point and the
 * public key. Every field element is written as exactly 32 bytes.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import cfca.sadk.org.bouncycastle.asn1.gm.GMNamedCurves;
import cfca.sadk.org.bouncycastle.asn1.x9.X9ECParameters;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/**
 * SM2曲线参数（sm2p256v1）及Z值计算
 */
public final class SM2Params {

    /** sm2p256v1曲线 */
    public static final X9ECParameters sm2p256v1 = GMNamedCurves.getByName("sm2p256v1");
    /** 曲线域参数 */
    public static final ECDomainParameters DOMAIN = new ECDomainParameters(sm2p256v1.getCurve(),
            sm2p256v1.getG(), sm2p256v1.getN(), sm2p256v1.getH());
    /** 缺省用户标识 */
    public static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

    private SM2Params() {
    }

    /**
     * 用缺省用户标识计算Z = SM3(ENTL||ID||a||b||xG||yG||xA||yA)
     *
     * @param x 公钥X坐标（32字节）
     * @param y 公钥Y坐标（32字节）
     * @return 32字节Z值
     */
    public static byte[] calcZ(byte[] x, byte[] y) {
        SM3Digest digest = new SM3Digest();
        // ENTL is the ID length in bits: 16 bytes times 8 is 128. It is written as two bytes, 0x00
        // then 0x80.
        int entl = DEFAULT_USER_ID.length * 8;
        digest.update((byte) (entl >> 8));
        digest.update((byte) entl);
        digest.update(DEFAULT_USER_ID, 0, DEFAULT_USER_ID.length);
        update(digest, sm2p256v1.getCurve().getA().toBigInteger());
        update(digest, sm2p256v1.getCurve().getB().toBigInteger());
        update(digest, sm2p256v1.getG().getAffineXCoord().toBigInteger());
        update(digest, sm2p256v1.getG().getAffineYCoord().toBigInteger());
        // The coordinates are read as unsigned and written again through update, so a 31-byte x is
        // hashed with a leading zero.
        update(digest, new BigInteger(1, x));
        update(digest, new BigInteger(1, y));
        byte[] z = new byte[digest.getDigestSize()];
        digest.doFinal(z, 0);
        return z;
    }

    private static void update(SM3Digest digest, BigInteger value) {
        // Pads each value to 32 bytes, so short values such as small coefficients still contribute
        // a full 32 bytes.
        byte[] bytes = BigIntegers.asUnsignedByteArray(32, value);
        digest.update(bytes, 0, bytes.length);
    }
}
