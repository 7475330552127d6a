/*
 * Collects certificate fields through setters; generateX509Cert then assembles a version 3
 * TBSCertificate and has the session sign its DER with the issuer key. It returns the DER of a
 * SEQUENCE holding the TBS, the algorithm identifier and the signature bits. Every setter must be
 * called first except setSignatureAlg, whose absence or an unknown value fails in
 * getSignatureAlgorithm. The same identifier object goes both inside the TBS and into the outer
 * sequence. The only extension written is a non-critical subject key identifier, built from the
 * SHA-1 of the public key bits. X509Cert reads it back for recipient identifiers. Fields persist
 * after generation, so one instance can issue several certificates by changing only, say, the
 * serial number.
 */
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.DERBitString;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import cfca.sadk.org.bouncycastle.asn1.x509.Extensions;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.sadk.org.bouncycastle.asn1.x509.TBSCertificate;
import cfca.sadk.org.bouncycastle.asn1.x509.Time;
import cfca.sadk.org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import cfca.sadk.org.bouncycastle.crypto.digests.SHA1Digest;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

/**
 * X.509 v3证书生成器：带主体密钥标识扩展，由会话签名
 */
public class X509CertGenerator {

    /**
     * Names are parsed from their string form when set, not at generation time.
     */
    private X500Name issuer;
    private X500Name subject;
    private BigInteger serialNumber;
    private Date notBefore;
    private Date notAfter;
    private PublicKey publicKey;
    /**
     * Used twice: matched ignoring case to pick the identifier, and passed as given as the session
     * mechanism name.
     */
    private String signatureAlg;

    public void setIssuer(String issuer) {
        this.issuer = new X500Name(issuer);
    }

    public void setSubject(String subject) {
        this.subject = new X500Name(subject);
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * @param signatureAlg "sm3WithSM2Encryption"或"sha256WithRSAEncryption"
     */
    public void setSignatureAlg(String signatureAlg) {
        this.signatureAlg = signatureAlg;
    }

    /**
     * @param signatureAlg 签名算法名称
     * @return 签名算法标识
     */
    public static AlgorithmIdentifier getSignatureAlgorithm(String signatureAlg) throws PKIException {
        // Matching ignores case. Null or any other name throws, which is how generateX509Cert
        // rejects a missing algorithm.
        if ("sm3WithSM2Encryption".equalsIgnoreCase(signatureAlg)) {
            // The SM2 identifier has no parameters, while the RSA one carries an explicit NULL.
            return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        }
        if ("sha256WithRSAEncryption".equalsIgnoreCase(signatureAlg)) {
            return new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        }
        throw new PKIException("Unsupported signature algorithm: " + signatureAlg);
    }

    /**
     * @param privateKey 颁发者私钥
     * @param session 签名会话
     * @return DER编码的证书
     */
    public byte[] generateX509Cert(PrivateKey privateKey, Session session) throws PKIException {
        // signatureAlg is not checked here; a missing value fails at the next step instead.
        if (issuer == null || subject == null || serialNumber == null || notBefore == null || notAfter == null
                || publicKey == null || privateKey == null || session == null) {
            throw new PKIException("generateX509Cert failure: incomplete certificate fields");
        }
        try {
            AlgorithmIdentifier algorithm = getSignatureAlgorithm(signatureAlg);
            // The public key encoding must already be SubjectPublicKeyInfo DER; it is placed into
            // the certificate as parsed.
            SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
            // The key identifier is SHA-1 over only the bit string contents of the key, not over
            // the whole key info, giving a 20-byte value.
            byte[] keyBits = keyInfo.getPublicKeyData().getBytes();
            SHA1Digest sha1 = new SHA1Digest();
            byte[] keyId = new byte[sha1.getDigestSize()];
            sha1.update(keyBits, 0, keyBits.length);
            sha1.doFinal(keyId, 0);

            V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator();
            tbsGenerator.setSerialNumber(new ASN1Integer(serialNumber));
            tbsGenerator.setIssuer(issuer);
            tbsGenerator.setSubject(subject);
            tbsGenerator.setStartDate(new Time(notBefore));
            tbsGenerator.setEndDate(new Time(notAfter));
            tbsGenerator.setSubjectPublicKeyInfo(keyInfo);
            // The algorithm inside the TBS and the outer one added below are the same object, so
            // the two always agree.
            tbsGenerator.setSignature(algorithm);
            // Non-critical and the only extension. X509Cert.getSubjectKeyIdentifier finds it, so
            // recipient policy 0 works for certificates made here.
            tbsGenerator.setExtensions(new Extensions(new Extension(Extension.subjectKeyIdentifier, false,
                    new SubjectKeyIdentifier(keyId).getEncoded(ASN1Encoding.DER))));
            TBSCertificate tbs = tbsGenerator.generateTBSCertificate();

            // Signs the DER of the TBS. The mechanism gets the caller's string unchanged, although
            // the identifier came from a case-insensitive match.
            byte[] signature = session.sign(new Mechanism(signatureAlg), privateKey, tbs.getEncoded(ASN1Encoding.DER));
            ASN1EncodableVector vector = new ASN1EncodableVector();
            vector.add(tbs);
            vector.add(algorithm);
            vector.add(new DERBitString(signature));
            // The outer structure is assembled by hand in Certificate field order: TBS, algorithm,
            // then the signature bit string.
            return new DERSequence(vector).getEncoded(ASN1Encoding.DER);
        } catch (PKIException e) {
            // PKIException, including the unsupported-algorithm case, passes through unwrapped;
            // other failures are wrapped.
            throw e;
        } catch (Exception e) {
            throw new PKIException("generateX509Cert failure", e);
        }
    }
}
