/*
 * Wraps one parsed X.509 Certificate structure and exposes its names, serial number and public
 * key. The structure can come from DER bytes, Base64 or PEM text, or a file. The certificate field
 * is set once in the constructor and every accessor reads it, so an X509Cert never exists without
 * a parsed certificate. getPublicKey rebuilds the key as an SM2 key or a JDK RSA key, depending on
 * the curve parameter in the key info. The CMS helpers use the subject key identifier extension,
 * or issuer and serial number, to name this certificate as an envelope recipient and to test
 * whether a recipient entry points back to it.
 */
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.org.bouncycastle.asn1.x509.Certificate;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.system.FileHelper;
import cfca.sadk.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * X.509证书
 */
public class X509Cert {

    private final Certificate certificate;

    /**
     * @param data DER编码或其Base64文本（可带PEM头尾）
     */
    public X509Cert(byte[] data) throws PKIException {
        // Null and zero-length input are rejected before the first byte is inspected.
        if (data == null || data.length == 0) {
            throw new PKIException("X509Cert failure: empty data");
        }
        try {
            byte[] der = data;
            // A DER certificate starts with the SEQUENCE tag 0x30. Any other first byte is treated
            // as text: dash-delimited PEM header and footer lines are removed, then all
            // whitespace, and the rest is Base64-decoded.
            if (data[0] != 0x30) {
                String text = new String(data, "US-ASCII").replaceAll("-----[^-]*-----", "");
                der = Base64.decode(text.replaceAll("\\s", ""));
            }
            // Parse errors, including bad Base64 or a non-ASCII charset issue, all surface as one
            // PKIException.
            this.certificate = Certificate.getInstance(der);
        } catch (Exception e) {
            throw new PKIException("X509Cert failure: invalid certificate data", e);
        }
    }

    /**
     * @param filePath 证书文件路径（DER或Base64）
     */
    public X509Cert(String filePath) throws PKIException {
        // Read failures are reported with the path in the message. The file bytes then go through
        // the same DER-or-text detection.
        this(readFile(filePath));
    }

    private static byte[] readFile(String filePath) throws PKIException {
        try {
            return FileHelper.read(filePath);
        } catch (Exception e) {
            throw new PKIException("X509Cert failure: read file " + filePath, e);
        }
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public byte[] getEncoded() throws PKIException {
        try {
            // Re-encodes the held structure as DER on each call.
            return certificate.getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new PKIException("X509Cert encoding failure", e);
        }
    }

    public X500Name getIssuerX500Name() {
        return certificate.getIssuer();
    }

    public X500Name getSubjectX500Name() {
        return certificate.getSubject();
    }

    public BigInteger getSerialNumber() {
        return certificate.getSerialNumber().getValue();
    }

    /**
     * @return 公钥算法OID，如SM2证书为1.2.840.10045.2.1，RSA证书为1.2.840.113549.1.1.1
     */
    public String getPublicKeyAlgorithmOID() {
        return certificate.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId();
    }

    /**
     * @return 是否为SM2公钥的证书
     */
    public boolean isSM2Cert() {
        // The test compares the algorithm parameters with the sm2p256v1 curve identifier, not the
        // algorithm OID itself. getPublicKey relies on it to choose the key type.
        return GMObjectIdentifiers.sm2p256v1.equals(certificate.getSubjectPublicKeyInfo().getAlgorithm().getParameters());
    }

    /**
     * @return SM2证书为SM2PublicKey，其余为JDK公钥
     */
    public PublicKey getPublicKey() throws PKIException {
        SubjectPublicKeyInfo info = certificate.getSubjectPublicKeyInfo();
        try {
            if (isSM2Cert()) {
                // For SM2, only the bit string contents, the encoded point, are passed on.
                // Everything else goes as the whole DER key info to the JDK RSA KeyFactory, so a
                // key that is neither SM2 nor RSA ends in PKIException.
                return SM2PublicKey.fromEncodedPoint(info.getPublicKeyData().getBytes());
            }
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(info.getEncoded(ASN1Encoding.DER)));
        } catch (Exception e) {
            throw new PKIException("X509Cert getPublicKey failure", e);
        }
    }

    /**
     * @return 主体密钥标识扩展，没有时为null
     */
    public SubjectKeyIdentifier getSubjectKeyIdentifier() {
        return SubjectKeyIdentifier.fromExtensions(certificate.getTBSCertificate().getExtensions());
    }

    /**
     * 生成数字信封的接收者标识
     *
     * @param policy 0 必须用主体密钥标识；1 有主体密钥标识扩展时用它，否则用颁发者和序列号；2 颁发者和序列号
     */
    public RecipientIdentifier generateRecipientIdentifier(int policy) throws PKIException {
        // Worked cases. Policy 0 uses the identifier, or throws when it is absent. Policy 1 uses
        // the identifier when present, otherwise issuer and serial. Policy 2 always uses issuer
        // and serial. Any other value, such as 3 or -1, reaches the final throw.
        SubjectKeyIdentifier keyId = getSubjectKeyIdentifier();
        if (policy == 0 && keyId == null) {
            throw new PKIException("generateRecipientIdentifier failure: certificate has no SubjectKeyIdentifier");
        }
        if (policy == 0 || (policy == 1 && keyId != null)) {
            // keyId is non-null here: policy 0 without it has already thrown, and policy 1 only
            // gets here with it.
            return new RecipientIdentifier(new DEROctetString(keyId.getKeyIdentifier()));
        }
        if (policy == 1 || policy == 2) {
            return new RecipientIdentifier(new IssuerAndSerialNumber(certificate));
        }
        throw new PKIException("generateRecipientIdentifier failure: invalid policy=" + policy);
    }

    /**
     * @return 接收者信息是否指向本证书（按主体密钥标识或颁发者和序列号）
     */
    public boolean isRecipent(KeyTransRecipientInfo info) throws PKIException {
        RecipientIdentifier rid = info.getRecipientIdentifier();
        // A tagged identifier is the subject key identifier choice; an untagged one is issuer and
        // serial number.
        if (rid.isTagged()) {
            SubjectKeyIdentifier keyId = getSubjectKeyIdentifier();
            // A certificate without the extension never matches a key-identifier recipient.
            return keyId != null && Arrays.areEqual(keyId.getKeyIdentifier(),
                    ASN1OctetString.getInstance(rid.getId()).getOctets());
        }
        IssuerAndSerialNumber issuerAndSerial = IssuerAndSerialNumber.getInstance(rid.getId());
        // Both the issuer name and the serial number must match.
        return getIssuerX500Name().equals(issuerAndSerial.getName())
                && getSerialNumber().equals(issuerAndSerial.getSerialNumber().getValue());
    }

    @Override
    public String toString() {
        // The serial number is printed in hexadecimal, so a serial of 100 shows as 64.
        return "X509Cert[subject=" + getSubjectX500Name() + ", issuer=" + getIssuerX500Name() + ", serialNumber="
                + getSerialNumber().toString(16) + "]";
    }
}
