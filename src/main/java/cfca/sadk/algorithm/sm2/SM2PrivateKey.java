/*
 * Holds an SM2 private scalar on sm2p256v1 together with its public key. It encodes them as a
 * PKCS#8 PrivateKeyInfo whose inner EC private key also embeds the uncompressed public point, and
 * getKeyParameters turns the scalar into BouncyCastle parameters for signing or decryption.
 */
package cfca.sadk.algorithm.sm2;

import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.DERBitString;
import cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * SM2私钥（sm2p256v1），带对应的公钥，编码为PKCS#8
 */
public class SM2PrivateKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger d;
    private final SM2PublicKey publicKey;

    /**
     * @param d 私钥值
     * @param publicKey 对应的公钥，为null时由d计算
     */
    public SM2PrivateKey(BigInteger d, SM2PublicKey publicKey) {
        this.d = d;
        // When no public key is given, it is derived as d times the base point G, so the key can
        // be rebuilt from the scalar alone. A supplied key is stored as given, without comparing
        // it to d.
        this.publicKey = publicKey != null ? publicKey : new SM2PublicKey(SM2Params.sm2p256v1.getG().multiply(d));
    }

    public BigInteger getD() {
        return d;
    }

    public SM2PublicKey getSM2PublicKey() {
        return publicKey;
    }

    public ECPrivateKeyParameters getKeyParameters() {
        // A new parameters object is built on each call and bound to the shared SM2 domain.
        return new ECPrivateKeyParameters(d, SM2Params.DOMAIN);
    }

    @Override
    public String getAlgorithm() {
        return "SM2";
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public byte[] getEncoded() {
        try {
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    GMObjectIdentifiers.sm2p256v1);
            // The point goes in uncompressed (04 || x || y) as the optional public-key field of
            // the EC private key structure.
            DERBitString point = new DERBitString(publicKey.getPoint().getEncoded(false));
            // 256 is the key bit length used to size d in the encoding. The curve parameters field
            // stays null because the curve is already named in the AlgorithmIdentifier.
            return new PrivateKeyInfo(algorithm,
                    new cfca.sadk.org.bouncycastle.asn1.sec.ECPrivateKey(256, d, point, null)).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            // The DER IOException is rethrown unchecked because Key.getEncoded declares no checked
            // exceptions.
            throw new IllegalStateException("SM2PrivateKey encoding failure", e);
        }
    }
}
