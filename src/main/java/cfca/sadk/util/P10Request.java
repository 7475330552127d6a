/*
 * Builds a PKCS#10 request. It wraps subject, public key and attributes in a
 * CertificationRequestInfo and signs that structure's DER bytes through a Session. It then places
 * the signature in a BIT STRING next to the algorithm identifier and returns the whole request as
 * Base64 bytes. The session passed to the method takes precedence over the one given at
 * construction.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.DERBitString;
import cfca.sadk.org.bouncycastle.asn1.DERSet;
import cfca.sadk.org.bouncycastle.asn1.pkcs.CertificationRequest;
import cfca.sadk.org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.sadk.x509.certificate.X509CertGenerator;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * PKCS#10证书请求
 */
public class P10Request {

    private final Session session;

    public P10Request(Session session) {
        this.session = session;
    }

    /**
     * @param mechanism 签名算法，如"sm3WithSM2Encryption"
     * @param subject 请求主题
     * @param attributes 请求属性，可为null
     * @param session 签名会话，为null时用构造时的会话
     * @return Base64编码的PKCS#10请求
     */
    public byte[] generatePKCS10Request(Mechanism mechanism, X500Name subject, ASN1Set attributes,
            PublicKey publicKey, PrivateKey privateKey, Session session) throws PKIException {
        // The parameter named session shadows the field. this.session is used only when the
        // argument is null.
        Session signer = session != null ? session : this.session;
        if (mechanism == null || subject == null || publicKey == null || privateKey == null || signer == null) {
            throw new PKIException("generatePKCS10Request failure: null argument");
        }
        try {
            // The algorithm identifier is resolved from the mechanism name before signing, so an
            // unknown name fails before any signature is made.
            AlgorithmIdentifier algorithm = X509CertGenerator.getSignatureAlgorithm(mechanism.getMechanismType());
            CertificationRequestInfo info = new CertificationRequestInfo(subject,
                    SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()),
                    attributes != null ? attributes : new DERSet());
            byte[] signature = signer.sign(mechanism, privateKey, info.getEncoded(ASN1Encoding.DER));
            CertificationRequest request = new CertificationRequest(info, algorithm, new DERBitString(signature));
            // Returns Base64 as bytes, not as a String.
            return Base64.encode(request.getEncoded(ASN1Encoding.DER));
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("generatePKCS10Request failure", e);
        }
    }
}
