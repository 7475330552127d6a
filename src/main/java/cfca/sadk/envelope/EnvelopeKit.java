/*
 * Prepares the pieces of a file digital envelope. generateSecretKey draws a random symmetric key,
 * and for CBC algorithms a random IV, from one shared SecureRandom. It returns the key with the
 * Mechanism used to encrypt and the AlgorithmIdentifier written into the envelope.
 * fileOutputStream picks the ASN.1 output stream by source file size, so envelopes of large files
 * are written with BER indefinite lengths instead of DER. The class has no instances, and both
 * entry points are static.
 */
package cfca.sadk.envelope;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7EnvelopedData;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1OutputStream;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DEROutputStream;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.File;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * 数字信封的对称密钥生成与文件信封的输出流
 */
public final class EnvelopeKit {

    /**
     * One generator serves every key and IV made here, across all calls.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * DER的长度按int计算：源文件长于此时，文件信封的外层结构改用BER不定长编码（留1MB给接收者信息等）
     */
    private static final long DER_FILE_LIMIT = Integer.MAX_VALUE - (1 << 20);

    private EnvelopeKit() {
    }

    /**
     * 对称密钥、算法机制及其算法标识
     */
    public static final class KeyParameters {
        public final byte[] key;
        public final Mechanism mechanism;
        public final AlgorithmIdentifier algorithmId;

        KeyParameters(byte[] key, Mechanism mechanism, AlgorithmIdentifier algorithmId) {
            this.key = key;
            this.mechanism = mechanism;
            this.algorithmId = algorithmId;
        }
    }

    /**
     * 生成随机的对称密钥（及CBC的初始向量）
     *
     * @param symmetricAlgorithm "SM4/CBC/PKCS7Padding"、"SM4/ECB/PKCS7Padding"、"DESede/CBC/PKCS7Padding"或"RC4"
     */
    public static KeyParameters generateSecretKey(String symmetricAlgorithm) throws PKIException {
        if ("SM4/CBC/PKCS7Padding".equals(symmetricAlgorithm)) {
            // SM4 uses a 16-byte key and a 16-byte block, so the IV is also 16 bytes.
            return cbc(symmetricAlgorithm, 16, 16, PKCS7EnvelopedData.SM4_CBC);
        }
        if ("DESede/CBC/PKCS7Padding".equals(symmetricAlgorithm)) {
            // Triple DES uses a 24-byte key, and its 8-byte block sets the IV length to 8.
            return cbc(symmetricAlgorithm, 24, 8, PKCS7EnvelopedData.DES3_CBC);
        }
        // ECB needs no IV, so the algorithm identifier carries no parameters.
        if ("SM4/ECB/PKCS7Padding".equals(symmetricAlgorithm)) {
            return new KeyParameters(randomBytes(16), new Mechanism(symmetricAlgorithm),
                    new AlgorithmIdentifier(PKCS7EnvelopedData.SM4_ECB));
        }
        // RC4 is a stream cipher with no IV, so only the 16-byte key is random.
        if ("RC4".equals(symmetricAlgorithm)) {
            return new KeyParameters(randomBytes(16), new Mechanism(symmetricAlgorithm),
                    new AlgorithmIdentifier(PKCS7EnvelopedData.RC4));
        }
        // Names are matched exactly and case-sensitively, so null, a different case or any other
        // name ends here.
        throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR,
                PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR_DES + "Algorithm is:" + symmetricAlgorithm);
    }

    /**
     * 文件信封的输出流：源文件不长于DER_FILE_LIMIT时写DER编码，否则写BER编码
     */
    public static ASN1OutputStream fileOutputStream(OutputStream out, File source) {
        // File.length() is 0 for a file that does not exist, so such a source also gets the DER
        // stream.
        return source.length() <= DER_FILE_LIMIT ? new DEROutputStream(out) : new ASN1OutputStream(out);
    }

    /**
     * The same IV goes into the CBCParam the cipher uses and, as an OCTET STRING, into the
     * algorithm identifier. A receiver can therefore rebuild the cipher from the IV it reads back
     * out of the envelope.
     */
    private static KeyParameters cbc(String name, int keyLength, int ivLength, ASN1ObjectIdentifier oid) {
        byte[] iv = randomBytes(ivLength);
        return new KeyParameters(randomBytes(keyLength), new Mechanism(name, new CBCParam(iv)),
                new AlgorithmIdentifier(oid, new DEROctetString(iv)));
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
