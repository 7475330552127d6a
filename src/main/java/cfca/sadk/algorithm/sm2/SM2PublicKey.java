/*
 * Stores an SM2 public key as fixed 32-byte big-endian X and Y coordinates on sm2p256v1. Every
 * other form (curve point, BouncyCastle parameters, X.509 SubjectPublicKeyInfo, default Z) is
 * rebuilt from those two arrays on each request. Equality and hashing compare the coordinate
 * bytes, which is how PKCS12_SM2 checks that a private key matches a certificate.
 */
package cfca.sadk.algorithm.sm2;

import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.sadk.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * SM2公钥（sm2p256v1），编码为X.509 SubjectPublicKeyInfo
 */
public class SM2PublicKey implements PublicKey {

    private static final long serialVersionUID = 1L;

    private final byte[] pubX;
    private final byte[] pubY;

    /**
     * @param x 公钥X坐标
     * @param y 公钥Y坐标
     */
    public SM2PublicKey(byte[] x, byte[] y) {
        // Inputs are read as unsigned and left-padded to 32 bytes, so a 31-byte x whose leading
        // zero was stripped compares equal to its 32-byte form.
        this.pubX = BigIntegers.asUnsignedByteArray(32, new BigInteger(1, x));
        this.pubY = BigIntegers.asUnsignedByteArray(32, new BigInteger(1, y));
    }

    /**
     * @param point 公钥点
     */
    public SM2PublicKey(ECPoint point) {
        // The point is normalized to affine form before X and Y are read, because a projective
        // point's raw coordinates would not match the affine ones.
        this(point.normalize().getAffineXCoord().getEncoded(), point.normalize().getAffineYCoord().getEncoded());
    }

    /**
     * @param encodedPoint 公钥点的编码（04||x||y或压缩形式）
     */
    public static SM2PublicKey fromEncodedPoint(byte[] encodedPoint) {
        // Accepts any encoding the curve can decode, compressed (02/03 || x) or uncompressed (04
        // || x || y). A malformed encoding makes decodePoint throw.
        return new SM2PublicKey(SM2Params.sm2p256v1.getCurve().decodePoint(encodedPoint));
    }

    public byte[] getPubX() {
        // A copy is returned so callers cannot change the stored bytes that equals and hashCode
        // depend on.
        return pubX.clone();
    }

    public byte[] getPubY() {
        return pubY.clone();
    }

    public ECPoint getPoint() {
        // A fresh point is created from the stored coordinates on every call.
        return SM2Params.sm2p256v1.getCurve().createPoint(new BigInteger(1, pubX), new BigInteger(1, pubY));
    }

    public ECPublicKeyParameters getKeyParameters() {
        return new ECPublicKeyParameters(getPoint(), SM2Params.DOMAIN);
    }

    /**
     * @return 缺省用户标识下的Z值
     */
    public byte[] getDefaultZ() {
        return SM2Params.calcZ(pubX, pubY);
    }

    @Override
    public String getAlgorithm() {
        return "SM2";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        try {
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    GMObjectIdentifiers.sm2p256v1);
            // The point is always written uncompressed, whichever form was passed to
            // fromEncodedPoint.
            return new SubjectPublicKeyInfo(algorithm, getPoint().getEncoded(false)).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException("SM2PublicKey encoding failure", e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SM2PublicKey)) {
            return false;
        }
        SM2PublicKey other = (SM2PublicKey) obj;
        return Arrays.equals(pubX, other.pubX) && Arrays.equals(pubY, other.pubY);
    }

    @Override
    public int hashCode() {
        // Both coordinate hashes are combined to stay consistent with equals, so equal keys hash
        // alike.
        return 31 * Arrays.hashCode(pubX) + Arrays.hashCode(pubY);
    }
}
