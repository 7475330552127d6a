/*
 * Builds and checks CMS SignedData that carries its content. signAttach signs the raw content
 * through a Session and wraps the content, the signer certificate and one SignerInfo into a DER
 * ContentInfo. verifyAttach parses that structure, finds the signer certificate by issuer and
 * serial number, and asks the Session to verify the signature over the content. The four public
 * methods only adapt input and output: the message pair Base64-encodes or decodes the DER, and the
 * file pair reads and writes files through FileHelper. SM2 and RSA differ only in the object
 * identifiers and the mechanism name. The signAlg string picks them when signing; the digest
 * algorithm identifier picks them when verifying. No instance state is kept.
 */
package cfca.sadk.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSet;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import cfca.sadk.org.bouncycastle.asn1.cms.SignedData;
import cfca.sadk.org.bouncycastle.asn1.cms.SignerIdentifier;
import cfca.sadk.org.bouncycastle.asn1.cms.SignerInfo;
import cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.system.FileHelper;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.PrivateKey;

/**
 * PKCS#7带原文签名（SignedData，含原文和签名者证书）：
 * sm3WithSM2Encryption按GM/T 0010，sha256WithRSAEncryption按PKCS#7。消息为Base64，文件为DER。
 */
public class Signature {

    /**
     * Shared by every instance and assigned once in the static block below.
     */
    static final Logger logger;

    static {
        // Runs once at class load, before the logger is obtained.
        SADKDebugger.setDebugger();
        logger = LoggerFactory.getLogger(Signature.class);
    }

    /**
     * These two names are the only accepted signAlg values, compared ignoring case. They are also
     * the mechanism names handed to Session, so signing and verifying use the same spellings.
     */
    private static final String SM3_WITH_SM2 = "sm3WithSM2Encryption";
    private static final String SHA256_WITH_RSA = "sha256WithRSAEncryption";

    /**
     * 带原文的消息签名
     *
     * @return Base64编码的签名结果
     */
    public byte[] p7SignMessageAttach(String signAlg, byte[] sourceData, PrivateKey privateKey, X509Cert cert,
            Session session) throws PKIException {
        // The guard skips building the dump of the source data when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("p7SignMessageAttach>>>>>>Running: signAlg=" + signAlg + ", sourceData="
                    + SADKDebugger.dump(sourceData));
        }
        // The Base64 text of the DER ContentInfo is returned as bytes, the form
        // p7VerifyMessageAttach takes back.
        byte[] base64P7SignedData = Base64.encode(signAttach(signAlg, sourceData, privateKey, cert, session));
        if (logger.isDebugEnabled()) {
            logger.debug("p7SignMessageAttach<<<<<<Finished: " + SADKDebugger.dumpBase64(base64P7SignedData));
        }
        return base64P7SignedData;
    }

    /**
     * 验证带原文的消息签名
     *
     * @param base64P7SignedData Base64编码的签名结果
     * @return 签名是否有效
     */
    public boolean p7VerifyMessageAttach(byte[] base64P7SignedData, Session session) throws PKIException {
        // A null input is reported as a PKIException with its own message instead of reaching the
        // decoder.
        if (base64P7SignedData == null) {
            throw new PKIException("p7VerifyMessageAttach failure: null signed data");
        }
        byte[] der;
        try {
            // Any decoder failure is wrapped, so callers only ever see PKIException.
            der = Base64.decode(base64P7SignedData);
        } catch (Exception e) {
            throw new PKIException("p7VerifyMessageAttach failure: invalid base64", e);
        }
        // verifyAttach returns the content for a good signature and null for a bad one. Malformed
        // data or a missing signer certificate throw instead of giving false.
        return verifyAttach(der, session) != null;
    }

    /**
     * 带原文的文件签名，签名结果（DER）写入outSignedFilePath
     */
    public void p7SignFileAttach(String signAlg, String sourceFilePath, String outSignedFilePath,
            PrivateKey privateKey, X509Cert cert, Session session) throws PKIException {
        // The whole source file is read into memory and signed in one piece. The output file holds
        // raw DER, not Base64.
        try {
            FileHelper.write(outSignedFilePath,
                    signAttach(signAlg, FileHelper.read(sourceFilePath), privateKey, cert, session));
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("p7SignFileAttach failure: " + e.getMessage(), e);
        }
    }

    /**
     * 验证带原文的文件签名；签名有效时把原文写入outSourceFilePath
     *
     * @return 签名是否有效
     */
    public boolean p7VerifyFileAttach(String signedFilePath, String outSourceFilePath, Session session)
            throws PKIException {
        try {
            // A bad signature returns false without writing the output file. The content is
            // written only after verification succeeds.
            byte[] content = verifyAttach(FileHelper.read(signedFilePath), session);
            if (content == null) {
                return false;
            }
            FileHelper.write(outSourceFilePath, content);
            return true;
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("p7VerifyFileAttach failure: " + e.getMessage(), e);
        }
    }

    private static byte[] signAttach(String signAlg, byte[] sourceData, PrivateKey privateKey, X509Cert cert,
            Session session) throws PKIException {
        // Checked up front. An empty sourceData array passes this check, because only null is
        // tested.
        if (sourceData == null || privateKey == null || cert == null || session == null) {
            throw new PKIException("p7Sign failure: data, key, certificate and session required");
        }
        // Case is ignored, so "SM3WITHSM2ENCRYPTION" also selects SM2. Any other string, null
        // included, is rejected on the next line.
        boolean sm2 = SM3_WITH_SM2.equalsIgnoreCase(signAlg);
        if (!sm2 && !SHA256_WITH_RSA.equalsIgnoreCase(signAlg)) {
            throw new PKIException("p7Sign failure: unsupported signAlg=" + signAlg);
        }
        try {
            // The signature covers the raw content with no signed attributes. That is why the
            // SignerInfo passes null for both attribute sets, and why verifyAttach checks the
            // content directly.
            byte[] signature = session.sign(new Mechanism(sm2 ? SM3_WITH_SM2 : SHA256_WITH_RSA), privateKey, sourceData);
            // SM2 uses identifiers without parameters, while RSA adds an explicit NULL parameter
            // to both the SHA-256 and rsaEncryption identifiers.
            AlgorithmIdentifier digestAlg = sm2 ? new AlgorithmIdentifier(GMObjectIdentifiers.sm3)
                    : new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
            AlgorithmIdentifier signatureAlg = sm2 ? new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign)
                    : new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
            SignerInfo signerInfo = new SignerInfo(
                    new SignerIdentifier(new IssuerAndSerialNumber(cert.getCertificate())), digestAlg,
                    (ASN1Set) null, signatureAlg, new DEROctetString(signature), (ASN1Set) null);
            // The encapsulated content carries the original bytes, which makes this an attached
            // signature. The content type identifier differs between SM2 and RSA.
            ContentInfo content = new ContentInfo(sm2 ? PKCSObjectIdentifiers.sm2Data : PKCSObjectIdentifiers.data,
                    new DEROctetString(sourceData));
            // Writes exactly one digest algorithm, one certificate, no CRLs and one SignerInfo.
            SignedData signedData = new SignedData(new DERSet(digestAlg), content, new DERSet(cert.getCertificate()),
                    null, new DERSet(signerInfo));
            // The outer type also follows the algorithm: sm2SignedData for SM2, signedData for
            // RSA.
            ASN1ObjectIdentifier type = sm2 ? PKCSObjectIdentifiers.sm2SignedData : PKCSObjectIdentifiers.signedData;
            return new ContentInfo(type, signedData).getEncoded(ASN1Encoding.DER);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("p7Sign failure: " + e.getMessage(), e);
        }
    }

    // 验证签名，有效时返回原文，无效时返回null
    private static byte[] verifyAttach(byte[] der, Session session) throws PKIException {
        // Checked before parsing, so a null session fails even for well-formed data.
        if (session == null) {
            throw new PKIException("p7Verify failure: session required");
        }
        SignedData signedData;
        SignerInfo signerInfo;
        byte[] content;
        X509Cert signerCert = null;
        try {
            // Expects a ContentInfo wrapping SignedData with octet-string content. Any mismatch
            // throws and is reported as invalid signed data.
            signedData = SignedData.getInstance(ContentInfo.getInstance(der).getContent());
            // Only the first SignerInfo is read; any further signers are not examined.
            signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
            content = ASN1OctetString.getInstance(signedData.getEncapContentInfo().getContent()).getOctets();
            // The signer identifier is read as issuer and serial number, the form signAttach
            // writes.
            IssuerAndSerialNumber signer = IssuerAndSerialNumber.getInstance(signerInfo.getSID().getId());
            // Each embedded certificate is parsed and compared with the signer identifier. The
            // loop does not stop early, so when several match, the last one is kept.
            for (ASN1Encodable encodable : signedData.getCertificates().toArray()) {
                X509Cert cert = new X509Cert(encodable.toASN1Primitive().getEncoded(ASN1Encoding.DER));
                if (cert.getIssuerX500Name().equals(signer.getName())
                        && cert.getSerialNumber().equals(signer.getSerialNumber().getValue())) {
                    signerCert = cert;
                }
            }
        } catch (Exception e) {
            throw new PKIException("p7Verify failure: invalid signed data", e);
        }
        // A missing signer certificate is an exception, not a false result, so callers cannot
        // mistake it for a bad signature.
        if (signerCert == null) {
            throw new PKIException("p7Verify failure: signer certificate not found");
        }
        // The mechanism comes from the SignerInfo digest algorithm alone: SM3 maps to
        // sm3WithSM2Encryption and SHA-256 to sha256WithRSAEncryption. The signature algorithm
        // field and the content type are not consulted.
        ASN1ObjectIdentifier digestAlg = signerInfo.getDigestAlgorithm().getAlgorithm();
        String mechanism;
        if (GMObjectIdentifiers.sm3.equals(digestAlg)) {
            mechanism = SM3_WITH_SM2;
        } else if (NISTObjectIdentifiers.id_sha256.equals(digestAlg)) {
            mechanism = SHA256_WITH_RSA;
        } else {
            throw new PKIException("p7Verify failure: unsupported digest algorithm " + digestAlg);
        }
        // Verifies with the public key of the matched certificate, over the encapsulated content
        // and the raw signature octets.
        boolean verified = session.verify(new Mechanism(mechanism), signerCert.getPublicKey(), content,
                signerInfo.getEncryptedDigest().getOctets());
        if (logger.isDebugEnabled()) {
            logger.debug("p7Verify<<<<<<Finished: verified=" + verified);
        }
        return verified ? content : null;
    }
}
