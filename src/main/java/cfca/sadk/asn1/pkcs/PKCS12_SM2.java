/*
 * Reads and writes an SM2 key container. load parses the DER or Base64 structure and extracts the
 * certificate at once, decrypt recovers the private scalar with the password, and CombineSM2Data
 * does the reverse. Both directions use the same pbeCipher derivation, so a container built here
 * opens only with the identical password string.
 */
package cfca.sadk.asn1.pkcs;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.bcsoft.SymmetricCipher;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.BigIntegers;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * SM2密钥容器（.sm2）：DER结构 SEQUENCE{version INTEGER 1, encryptionAlgorithm(SM4/CBC),
 * encryptedPrivateKey OCTET STRING, certificate}。私钥以口令经SM3-KDF导出的密钥和IV做SM4-CBC加密。
 */
public class PKCS12_SM2 {

    /** SM4/CBC */
    static final ASN1ObjectIdentifier SM4_CBC = new ASN1ObjectIdentifier("1.2.156.10197.1.104");

    /**
     * Kept between load and decrypt; element 2 holds the encrypted key and element 3 the
     * certificate.
     */
    private ASN1Sequence container;
    private SM2PrivateKey privateKey;
    private X509Cert[] publicCerts;

    /**
     * @param data 容器的DER编码或其Base64文本
     */
    public void load(byte[] data) throws PKIException {
        if (data == null || data.length == 0) {
            throw new PKIException("PKCS12_SM2 load failure: empty data");
        }
        try {
            // Same rule as PKCS12.load: a leading 0x30 means DER, and anything else is
            // whitespace-stripped Base64.
            byte[] der = data[0] == 0x30 ? data : Base64.decode(new String(data, "US-ASCII").replaceAll("\\s", ""));
            this.container = ASN1Sequence.getInstance(der);
            // Element 3 must be the certificate; its encoding is parsed into a one-element
            // X509Cert array.
            this.publicCerts = new X509Cert[] { new X509Cert(container.getObjectAt(3).toASN1Primitive().getEncoded()) };
            // Clears the key from any earlier decrypt, because it belongs to the old container.
            this.privateKey = null;
        } catch (Exception e) {
            throw new PKIException("PKCS12_SM2 load failure: invalid container", e);
        }
    }

    /**
     * 用口令解密私钥；口令错误时私钥与证书不匹配，抛出PKIException
     */
    public void decrypt(String password) throws PKIException {
        if (container == null) {
            throw new PKIException("PKCS12_SM2 decrypt failure: nothing loaded");
        }
        if (password == null) {
            throw new PKIException("PKCS12_SM2 decrypt failure: null password");
        }
        byte[] encrypted = ASN1OctetString.getInstance(container.getObjectAt(2)).getOctets();
        byte[] d;
        try {
            // Any PKIException from decryption is reported as a wrong password.
            d = pbeCipher(false, password).process(encrypted);
        } catch (PKIException e) {
            throw new PKIException("PKCS12_SM2 decrypt failure: wrong password", e);
        }
        // The cast requires the certificate to carry an SM2PublicKey; any other key type throws
        // ClassCastException.
        SM2PublicKey publicKey = (SM2PublicKey) publicCerts[0].getPublicKey();
        // The decrypted bytes are read as an unsigned big-endian scalar. Passing null makes the
        // constructor derive the public key from it.
        SM2PrivateKey key = new SM2PrivateKey(new BigInteger(1, d), null);
        // Comparing the derived key with the certificate's key catches a wrong password whose
        // decryption still passed the padding check.
        if (!key.getSM2PublicKey().equals(publicKey)) {
            throw new PKIException("PKCS12_SM2 decrypt failure: wrong password");
        }
        // Set only after the check, so a failed attempt leaves any earlier key in place.
        this.privateKey = key;
    }

    /**
     * @return 解密后的私钥，未解密时为null
     */
    public SM2PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Cert[] getPublicCert() {
        return publicCerts;
    }

    /**
     * 组合证书和私钥为SM2密钥容器
     *
     * @return 容器的DER编码
     */
    public static byte[] CombineSM2Data(X509Cert cert, PrivateKey privateKey, String password) throws PKIException {
        if (cert == null || !(privateKey instanceof SM2PrivateKey) || password == null) {
            throw new PKIException("CombineSM2Data failure: SM2 certificate, SM2PrivateKey and password required");
        }
        SM2PrivateKey key = (SM2PrivateKey) privateKey;
        // The public key is recomputed from d rather than taken from the key object, so a key
        // built with a mismatched public key is still checked by its scalar.
        if (!new SM2PrivateKey(key.getD(), null).getSM2PublicKey().equals(cert.getPublicKey())) {
            throw new PKIException("CombineSM2Data failure: private key does not match the certificate");
        }
        try {
            // d is padded to exactly 32 bytes, so with PKCS7 padding the ciphertext is 48 bytes:
            // 32 data bytes plus a full 16-byte pad block.
            byte[] encrypted = pbeCipher(true, password).process(BigIntegers.asUnsignedByteArray(32, key.getD()));
            ASN1EncodableVector vector = new ASN1EncodableVector();
            // Element order must match indexes 2 and 3, which load and decrypt read.
            vector.add(new ASN1Integer(1));
            vector.add(new AlgorithmIdentifier(SM4_CBC));
            vector.add(new DEROctetString(encrypted));
            vector.add(cert.getCertificate());
            return new DERSequence(vector).getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new PKIException("CombineSM2Data failure", e);
        }
    }

    // 口令经SM3-KDF得到32字节：前16字节为IV，后16字节为SM4密钥
    private static SymmetricCipher pbeCipher(boolean encrypt, String password) throws PKIException {
        try {
            byte[] pass = password.getBytes("UTF8");
            SM3Digest sm3 = new SM3Digest();
            sm3.update(pass, 0, pass.length);
            // The digest input is the UTF-8 password bytes followed by a 4-byte big-endian counter
            // of 1, a single KDF round that yields one 32-byte SM3 output.
            sm3.update(new byte[] { 0, 0, 0, 1 }, 0, 4);
            byte[] hash = new byte[32];
            sm3.doFinal(hash, 0);
            // Both halves depend only on the password, so the same password always gives the same
            // IV and key for encryption and decryption.
            Mechanism mechanism = new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(Arrays.copyOfRange(hash, 0, 16)));
            return SymmetricCipher.getInstance(mechanism, Arrays.copyOfRange(hash, 16, 32), encrypt);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("PKCS12_SM2 password failure", e);
        }
    }
}
