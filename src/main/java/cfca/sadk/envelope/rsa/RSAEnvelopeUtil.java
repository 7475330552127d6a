/*
 * Builds CMS EnvelopedData with a freshly generated symmetric key. Each recipient certificate gets
 * that key encrypted with RSA PKCS#1 padding, and the content is encrypted with DESede or RC4.
 * envelopeMessage encrypts a byte array in memory and returns the Base64 text of the encoded
 * ContentInfo. envelopeFile instead writes the structure to a file and encrypts the source while
 * writing, through RSAEncryptedInputStream. Overloads that take fewer arguments fall back to
 * BCSoftLib and recipient policy 0. A JNISoftLib or CardLib session moves both the key encryption
 * and the content encryption onto that library's native path.
 */
package cfca.sadk.envelope.rsa;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.util.RSAAndItsCloseSymAlgUtil;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.envelope.EnvelopeKit;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.card.CardLib;
import cfca.sadk.lib.crypto.jni.JNISoftLib;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1OutputStream;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.BEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSet;
import cfca.sadk.org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.cms.CMSEnvelopedData;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 数字信封工具类
 */
public final class RSAEnvelopeUtil {

    // recipient policy
    private static final int policy = 0;

    /**
     * 对原文进行数字信封处理<br>
     * 采用BC库（非加密机模式）
     *
     * @param sourceData         原文
     * @param symmetricAlgorithm 算法类型（仅支持DESede/RC4）
     * @param receiverCerts      接收者证书数组
     * @return 返回数字信封BASE64编码字串
     * @throws Exception
     */
    public static final byte[] envelopeMessage(byte[] sourceData,
                                               String symmetricAlgorithm, X509Cert[] receiverCerts)
            throws Exception {
        return envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, BCSoftLib.INSTANCE(), policy);
    }

    /**
     * 对原文进行数字信封处理<br>
     * 如果Session为空，采用BC库（非加密机模式）<br>
     * 如果Session为JNI库功能（加密机模式）<br>
     *
     * @param sourceData         原文
     * @param symmetricAlgorithm 算法类型（仅支持DESede/RC4）
     * @param receiverCerts      接收者证书数组
     * @param session            Session对象
     * @return 返回数字信封BASE64编码字串
     * @throws Exception
     */
    public static final byte[] envelopeMessage(byte[] sourceData,
                                               String symmetricAlgorithm, X509Cert[] receiverCerts, Session session)
            throws Exception {
        return envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, session, policy);
    }

    /**
     * 对原文进行数字信封处理
     *
     * @param sourceData         原文
     * @param symmetricAlgorithm 算法类型（仅支持DESede/RC4）
     * @param receiverCerts      接收者证书数组
     * @param session            Session对象
     * @param recipientPolicy    接收者标识策略
     * @return 返回数字信封BASE64编码字串
     * @throws Exception
     */
    public static final byte[] envelopeMessage(byte[] sourceData,
                                               String symmetricAlgorithm, X509Cert[] receiverCerts, Session session, int recipientPolicy)
            throws Exception {
        // Generate DESede/RC4 key and iv
        EnvelopeKit.KeyParameters keyAndIv = EnvelopeKit.generateSecretKey(symmetricAlgorithm);

        // Generate digital envelope structure
        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        // One RecipientInfo per certificate, in array order, each holding the same symmetric key
        // encrypted under that certificate's public key. An empty array gives an empty recipient
        // set.
        for (int i = 0; i < receiverCerts.length; i++) {
            recipientInfos.add(toRecipientInfo(receiverCerts[i], keyAndIv.key,
                    session, recipientPolicy));
        }
        boolean useJNI = false;
        // A null session leaves useJNI false, so the content is encrypted in Java.
        if (session != null) {
            useJNI = session instanceof JNISoftLib || session instanceof CardLib;
        }
        // The true argument selects encryption; the mechanism from generateSecretKey picks DESede
        // or RC4.
        byte[] encryptedData = RSAAndItsCloseSymAlgUtil.crypto(useJNI,
                true, keyAndIv.key, sourceData, keyAndIv.mechanism);
        ASN1OctetString encryptOctet = new BEROctetString(encryptedData);

        AlgorithmIdentifier algId = keyAndIv.algorithmId;
        EncryptedContentInfo eci = new EncryptedContentInfo(PKCSObjectIdentifiers.data,
                algId, encryptOctet);
        EnvelopedData enData = new EnvelopedData(null, new DERSet(recipientInfos),
                eci, ASN1Set.getInstance(null));
        ContentInfo contentInfo = new ContentInfo(
                CMSObjectIdentifiers.envelopedData, enData);
        // Wrapping in CMSEnvelopedData and taking its structure back yields the ContentInfo again,
        // which is then DER-encoded. The returned bytes are Base64 text, not raw DER.
        byte[] cmsEnvelopedData = ASN1Parser
                .parseDERObj2Bytes(new CMSEnvelopedData(contentInfo).toASN1Structure());
        return Base64.encode(cmsEnvelopedData);
    }

    /**
     * 对文件进行数字信封处理<br>
     * 采用BC库（非加密机模式）
     *
     * @param sourceFilePath     原文文件路径
     * @param envelopedFilePath  数字信封文件路径
     * @param symmetricAlgorithm 算法类型（仅支持DESede/RC4）
     * @param receiverCerts      接收者证书数组
     * @throws Exception
     */
    public static final void envelopeFile(String sourceFilePath,
                                          String envelopedFilePath, String symmetricAlgorithm, X509Cert[] receiverCerts)
            throws Exception {
        envelopeFile(sourceFilePath, envelopedFilePath, symmetricAlgorithm,
                receiverCerts, BCSoftLib.INSTANCE(), policy);
    }

    /**
     * 对文件进行数字信封处理<br>
     * 如果Session为空，采用BC库（非加密机模式）<br>
     * 如果Session为JNI库功能（加密机模式）<br>
     *
     * @param sourceFilePath     原文文件路径
     * @param encryptedFilePath  数字信封文件路径
     * @param symmetricAlgorithm 算法类型（仅支持DESede/RC4）
     * @param receiverCerts      接收者证书数组
     * @param session            Session对象
     * @throws Exception
     */
    public static final void envelopeFile(String sourceFilePath,
                                          String encryptedFilePath, String symmetricAlgorithm, X509Cert[] receiverCerts,
                                          Session session) throws Exception {
        envelopeFile(sourceFilePath, encryptedFilePath, symmetricAlgorithm,
                receiverCerts, session, policy);
    }

    /**
     * 对文件进行数字信封处理<br>
     * 如果Session为空，采用BC库（非加密机模式）<br>
     * 如果Session为JNI库功能（加密机模式）<br>
     *
     * @param sourceFilePath     原文文件路径
     * @param envelopedFilePath  数字信封文件路径
     * @param symmetricAlgorithm 算法类型（仅支持DESede/RC4）
     * @param receiverCerts      接收者证书数组
     * @param session            Session对象
     * @param recipientPolicy    接收者标识策略
     * @throws Exception
     */
    public static final void envelopeFile(String sourceFilePath,
                                          String envelopedFilePath, String symmetricAlgorithm, X509Cert[] receiverCerts,
                                          Session session, int recipientPolicy) throws Exception {
        // Generate DESede/RC4 key and iv
        EnvelopeKit.KeyParameters keyAndIv = EnvelopeKit.generateSecretKey(symmetricAlgorithm);

        // Generate digital envelope structure
        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        // Recipient key wrapping happens here, before any file is touched. A failing certificate
        // or session therefore aborts the call without creating the output file.
        for (int i = 0; i < receiverCerts.length; i++) {
            recipientInfos.add(toRecipientInfo(receiverCerts[i], keyAndIv.key,
                    session, recipientPolicy));
        }
        AlgorithmIdentifier algId = keyAndIv.algorithmId;
        boolean useJNIFlag = false;
        if (session != null) {
            useJNIFlag = session instanceof JNISoftLib || session instanceof CardLib;
        }
        // Nothing is encrypted yet: the stream only records the file, key and mechanism. Its
        // constructor rejects an empty or missing source before the output file is opened.
        RSAEncryptedInputStream encryptStream = new RSAEncryptedInputStream(
                useJNIFlag, new File(sourceFilePath), keyAndIv.key, keyAndIv.mechanism);
        RSAEncryptedContentInfo rsaEci = new RSAEncryptedContentInfo(
                PKCSObjectIdentifiers.data, algId, encryptStream);
        RSAEnvelopedData enData = new RSAEnvelopedData(null,
                new DERSet(recipientInfos), rsaEci, null);
        ContentInfo contentInfo = new ContentInfo(
                PKCSObjectIdentifiers.envelopedData, enData);
        // FileOutputStream would also create the file; an existing file is truncated, not appended
        // to.
        File f = new File(envelopedFilePath);
        if (!f.exists()) {
            f.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(envelopedFilePath);
        ASN1OutputStream dos = EnvelopeKit.fileOutputStream(fos, new File(sourceFilePath));
        try {
            // Writing the ContentInfo is what drives RSAEncryptedInputStream.encode, which reads
            // and encrypts the source file straight into this output.
            dos.writeObject(contentInfo);
        } finally {
            // Closed even when encoding fails, although a partial envelope may already have been
            // written.
            dos.close();
        }
    }

    /**
     * 接收者证书封装
     *
     * @param cert            接收者证书对象
     * @param symmetricKey    对称密钥
     * @param session         Session对象
     * @param recipientPolicy 接收者标识策略
     * @return 证书结构体
     * @throws Exception 异常情况
     */
    private static RecipientInfo toRecipientInfo(X509Cert cert,
                                                 byte[] symmetricKey, Session session, int recipientPolicy) throws Exception {
        // Encrypt symmetric key.
        byte[] encryptedKey = null;
        // Every recipient uses RSA PKCS#1 v1.5 key transport, whatever symmetric algorithm was
        // chosen.
        Mechanism mechanism = new Mechanism("RSA/ECB/PKCS1PADDING");

        // Only JNISoftLib and CardLib sessions perform the encryption themselves. A null session,
        // or one of any other type, uses the BCSoftLib instance instead.
        if (session != null) {

            if (session instanceof JNISoftLib) {
                encryptedKey = session.encrypt(mechanism, cert.getPublicKey(), symmetricKey);
            } else if (session instanceof CardLib) {
                encryptedKey = session.encrypt(mechanism, cert.getPublicKey(), symmetricKey);
            } else {
                encryptedKey = BCSoftLib.INSTANCE().encrypt(mechanism, cert.getPublicKey(), symmetricKey);
            }
        } else {

            encryptedKey = BCSoftLib.INSTANCE().encrypt(mechanism, cert.getPublicKey(), symmetricKey);
        }
        ASN1OctetString encKey = new DEROctetString(encryptedKey);
        // The key encryption algorithm recorded is the certificate's public-key OID with NULL
        // parameters, not an identifier derived from the mechanism above.
        AlgorithmIdentifier keyEncAlg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(
                cert.getPublicKeyAlgorithmOID()), DERNull.INSTANCE);
        // How the recipient is identified depends entirely on the policy value passed through from
        // the caller.
        RecipientIdentifier recipientIdentifier = cert.generateRecipientIdentifier(recipientPolicy);
        KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(
                recipientIdentifier, keyEncAlg, encKey);
        return new RecipientInfo(ktr);
    }
}
