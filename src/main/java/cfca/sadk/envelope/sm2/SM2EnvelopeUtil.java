/*
 * Builds and opens SM2 digital envelopes as CMS EnvelopedData tagged with SM2 object identifiers.
 * Both building paths generate one random symmetric key, wrap it with each recipient's SM2 public
 * key, and encrypt the content with SM4. The message path encrypts in memory and returns Base64 of
 * the DER encoding. The file path defers encryption to SM2EncryptedInputStream, which emits
 * ciphertext while the ContentInfo is written to the output file. Opening parses the envelope file
 * into recipient and content nodes, finds the entry for the given certificate, unwraps the key
 * with the private key, and decrypts the content into a file.
 */
package cfca.sadk.envelope.sm2;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7EnvelopedData;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM4Engine;
import cfca.sadk.algorithm.util.BigFileCipherUtil;
import cfca.sadk.algorithm.util.SM2AndItsCloseSymAlgUtil;
import cfca.sadk.asn1.parser.ASN1Node;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.asn1.parser.EnvelopFileParser;
import cfca.sadk.envelope.EnvelopeKit;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.card.CardLib;
import cfca.sadk.lib.crypto.jni.JNISoftLib;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1OutputStream;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.BEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSet;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.sadk.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.cms.CMSEnvelopedData;
import cfca.sadk.system.CompatibleConfig;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * SM2EnvelopeUtil 对明文数据及文件使用 SM2 公钥进行数字信封生成及解析
 *
 */
public class SM2EnvelopeUtil {

    /**
     * Default recipient-identifier policy passed by the shorter overloads to
     * generateRecipientIdentifier.
     */
    private static final int policy = 0;

    /**
     * 使用默认的软件会话创建数字信封
     *
     * @param sourceData 输入的待明文数据
     * @param symmetricAlgorithm 加密的对称密钥算法
     * @param receiverCerts 接收者证书
     * @return 输出创建后的数字信封
     * @throws Exception 异常
     */
    public static final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts)
            throws Exception {

        return envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, BCSoftLib.INSTANCE(), policy);
    }

    /**
     * 使用指定的会话对象创建数字信封
     *
     * @param sourceData 输入的待明文数据
     * @param symmetricAlgorithm 加密的对称密钥算法
     * @param receiverCerts 接收者证书
     * @param session 指定的会话对象
     * @return 输出创建后的数字信封
     * @throws Exception 异常
     */
    public static final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts,
            Session session) throws Exception {

        return envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, session, policy);
    }

    /**
     * 使用指定的会话对象创建数字信封，并指定接收者标识策略
     *
     * @param sourceData 输入的待明文数据
     * @param symmetricAlgorithm 加密的对称密钥算法
     * @param receiverCerts 接收者证书
     * @param session 用来指定使用那种会话
     * @param recipientPolicy 接收者标识的生成策略
     * @return 输出创建后的数字信封
     * @throws Exception 异常
     */
    public static final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts,
            Session session, int recipientPolicy) throws Exception {
        // One call yields the key, the mechanism with any IV, and the algorithm identifier, so
        // content and recipients stay consistent.
        EnvelopeKit.KeyParameters keyAndIv = EnvelopeKit.generateSecretKey(symmetricAlgorithm);
        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        for (int i = 0; i < receiverCerts.length; i++) {
            // Every recipient receives the same symmetric key, wrapped separately; an empty
            // certificate array produces an empty recipient set here.
            recipientInfos.add(toRecipientInfo(receiverCerts[i], keyAndIv.key, session, recipientPolicy));
        }
        boolean useJNI = false;
        if (session != null) {
            // The native cipher path is taken only for JNISoftLib or CardLib; a null session or
            // any other type uses the Java engine.
            useJNI = session instanceof JNISoftLib || session instanceof CardLib;
        }
        byte[] encryptedData = SM2AndItsCloseSymAlgUtil.crypto(useJNI, true, keyAndIv.key, sourceData,
                keyAndIv.mechanism);
        ASN1OctetString encryptedOctet = new BEROctetString(encryptedData);
        AlgorithmIdentifier algId = keyAndIv.algorithmId;
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
                PKCSObjectIdentifiers.sm2Data, algId, encryptedOctet);
        // Null originator info; the recipients go into a DER set and the content is the encrypted
        // info built above.
        EnvelopedData envData = new EnvelopedData(null, new DERSet(recipientInfos), encryptedContentInfo,
                ASN1Set.getInstance(null));
        ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.sm2EnvelopedData, envData);
        byte[] envelopeMessage = ASN1Parser.parseDERObj2Bytes(new CMSEnvelopedData(contentInfo).toASN1Structure());
        // The result is Base64 text as bytes, not raw DER, so callers must decode it before
        // parsing.
        return Base64.encode(envelopeMessage);
    }

    /**
     * 使用默认的软件会话创建数字信封，将生成的数字信封写入文件
     *
     * @param sourceFilePath 输入文件全路径
     * @param encryptedFilePath 输出创建后的数字信封文件
     * @param symmetricAlgorithm 加密的对称密钥算法
     * @param receiverCerts 接收者证书
     * @throws Exception 异常
     */
    public static final void envelopeFile(String sourceFilePath, String encryptedFilePath, String symmetricAlgorithm,
            X509Cert[] receiverCerts)
            throws Exception {
        envelopeFile(sourceFilePath, encryptedFilePath, symmetricAlgorithm, receiverCerts, BCSoftLib.INSTANCE(), policy);
    }

    /**
     * 使用指定的会话对象创建数字信封，将生成的数字信封写入文件
     *
     * @param sourceFilePath 输入文件全路径
     * @param encryptedFilePath 输出创建后的数字信封文件
     * @param symmetricAlgorithm 加密的对称密钥算法
     * @param receiverCerts 接收者证书
     * @param session 用来指定使用那种会话
     * @throws Exception 异常
     */
    public static final void envelopeFile(String sourceFilePath, String encryptedFilePath, String symmetricAlgorithm,
            X509Cert[] receiverCerts, Session session)
            throws Exception {
        envelopeFile(sourceFilePath, encryptedFilePath, symmetricAlgorithm, receiverCerts, session, policy);
    }

    /**
     * 使用指定的会话对象创建数字信封，并指定接收者标识策略 ，将生成的数字信封写入文件
     *
     * @param sourceFilePath 输入文件全路径
     * @param encryptedFilePath 输出创建后的数字信封文件
     * @param symmetricAlgorithm 加密的对称密钥算法
     * @param receiverCerts 接收者证书
     * @param session 用来指定使用那种会话
     * @param recipientPolicy 接收者标识的生成策略
     * @throws Exception 异常
     */
    public static final void envelopeFile(String sourceFilePath, String encryptedFilePath, String symmetricAlgorithm,
            X509Cert[] receiverCerts, Session session, int recipientPolicy)
            throws Exception {

        EnvelopeKit.KeyParameters keyAndIv = EnvelopeKit.generateSecretKey(symmetricAlgorithm);
        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        for (int i = 0; i < receiverCerts.length; i++) {
            recipientInfos.add(toRecipientInfo(receiverCerts[i], keyAndIv.key, session, recipientPolicy));
        }
        AlgorithmIdentifier algId = keyAndIv.algorithmId;
        // Same engine rule as the message path: only JNISoftLib or CardLib sessions switch content
        // encryption to the native path.
        boolean useJNIFlag = false;
        if (session != null) {
            useJNIFlag = session instanceof JNISoftLib || session instanceof CardLib;
        }
        // Nothing is encrypted yet; the constructor only reads the source length and throws
        // PKIException when the file is empty.
        SM2EncryptedInputStream encryptStream = new SM2EncryptedInputStream(
                useJNIFlag,
                new File(sourceFilePath),
                keyAndIv.key,
                keyAndIv.mechanism);

        SM2EncryptedContentInfo sm2Eci = new SM2EncryptedContentInfo(
                PKCSObjectIdentifiers.sm2Data,
                algId,
                encryptStream);
        // SM2EnvelopedData carries the streaming content, so the whole ciphertext never has to sit
        // in memory.
        SM2EnvelopedData enData = new SM2EnvelopedData(null, new DERSet(recipientInfos), sm2Eci, null);
        ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.sm2EnvelopedData, enData);
        File f = new File(encryptedFilePath);
        if (!f.exists()) {
            f.createNewFile();
        }
        // FileOutputStream truncates an existing file, so earlier contents of the target path are
        // replaced.
        FileOutputStream fos = new FileOutputStream(f);
        ASN1OutputStream dos = EnvelopeKit.fileOutputStream(fos, new File(sourceFilePath));
        try {
            // Encryption of the source file happens inside this call, when the content octet
            // string is encoded.
            dos.writeObject(contentInfo);
        } finally {
            // The stream is closed whether or not encoding succeeded.
            dos.close();
        }

    }

    /**
     * 解析数字信封文件
     *
     * @param encryptedFilePath 数字信封文件所在全路径
     * @param plainTextFilePath 解析出的明文文件所在全路径
     * @param privateKey 私钥
     * @param recipientCert 接收者证书
     * @throws Exception 异常
     */
    public static final void openEnvelopedFile(String encryptedFilePath, String plainTextFilePath,
            PrivateKey privateKey, X509Cert recipientCert)
            throws Exception {
        EnvelopFileParser parser = new EnvelopFileParser(new File(encryptedFilePath));
        // parser() must run before the getters, which return the recipient set node and the
        // encrypted content info node.
        parser.parser();
        ASN1Node receiver_node = parser.getReceiver_node();
        ASN1Node encrypted_node = parser.getEncrypted_node();
        openEnvelopFile_ASN1Node(receiver_node, encrypted_node, privateKey, recipientCert,
                plainTextFilePath);
    }

    /**
     * Wraps the symmetric key for one certificate and builds a key-transport RecipientInfo using
     * the SM2 public-key encryption identifier with NULL parameters.
     */
    private static RecipientInfo toRecipientInfo(X509Cert cert, byte[] symmetricKey, Session session,
            int recipientPolicy) throws Exception {
        byte[] encryptedKey = null;
        Mechanism mechanism = new Mechanism("SM2");
        if (session != null) {
            // JNISoftLib and CardLib sessions wrap with the session; other sessions wrap with it
            // only when the compatibility mode equals the JHARDSESSION type, otherwise BCSoftLib
            // does; a null session always uses BCSoftLib.
            if (session instanceof JNISoftLib) {
                encryptedKey = session.encrypt(mechanism, cert.getPublicKey(), symmetricKey);
            } else if (session instanceof CardLib) {
                encryptedKey = session.encrypt(mechanism, cert.getPublicKey(), symmetricKey);
            } else {
                if (CompatibleConfig.SM2EnvelopeEncryptMode == SessionEncryptMode.JHARDSESSION.sessionType) {
                    encryptedKey = session.encrypt(mechanism, cert.getPublicKey(), symmetricKey);
                } else {
                    encryptedKey = BCSoftLib.INSTANCE()
                            .encrypt(mechanism, cert.getPublicKey(), symmetricKey);
                }
            }
        } else {
            encryptedKey = BCSoftLib.INSTANCE().encrypt(mechanism, cert.getPublicKey(), symmetricKey);
        }
        ASN1OctetString encKey = new DEROctetString(encryptedKey);
        AlgorithmIdentifier keyEncAlg = new AlgorithmIdentifier(
                PKCSObjectIdentifiers.SM2_pubKey_encrypt,
                DERNull.INSTANCE);
        // The identifier form depends on recipientPolicy; opening accepts either form checked in
        // hasRecipent_file.
        RecipientIdentifier recipientIdentifier = cert.generateRecipientIdentifier(recipientPolicy);
        KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(recipientIdentifier, keyEncAlg, encKey);

        return new RecipientInfo(ktr);
    }

    /**
     * True when the stored identifier equals the certificate's subject key identifier as an octet
     * string, or its issuer and serial number, so a match works whichever form the creator chose.
     */
    private static boolean hasRecipent_file(KeyTransRecipientInfo inf, byte[] subjectPubKeyID,
            X500Name recipientIssuer, BigInteger recipientSN) {
        RecipientIdentifier id = inf.getRecipientIdentifier();
        DEROctetString oct = new DEROctetString(subjectPubKeyID);
        IssuerAndSerialNumber issu = new IssuerAndSerialNumber(recipientIssuer, recipientSN);
        if (id.getId().toASN1Primitive().equals(oct)
                || id.getId().toASN1Primitive().equals(issu.toASN1Primitive())) {
            return true;
        }
        return false;
    }

    private static void openEnvelopFile_ASN1Node(ASN1Node receiver_node, ASN1Node encrypted_node,
            PrivateKey privateKey,
            X509Cert recipientCert, String plainTextFilePath) throws Exception {
        FileOutputStream fos = null;
        try {
            X500Name recipientIssuer = recipientCert.getIssuerX500Name();
            BigInteger recipientSN = recipientCert.getSerialNumber();
            // Both identifier forms are derived from the certificate up front because the stored
            // entry may use either.
            byte[] subjectPubKeyID = recipientCert.getSubjectKeyIdentifier().getKeyIdentifier();
            ASN1Set receivers = ASN1Set.getInstance(receiver_node.getData());
            int len = receivers.size();
            ASN1OctetString encryptKey = null;
            AlgorithmIdentifier algId = null;
            for (int i = 0; i < len; i++) {
                // Only key-transport entries are examined; the first one matching this certificate
                // wins and ends the loop.
                RecipientInfo recip = RecipientInfo.getInstance(receivers.getObjectAt(i));
                if (recip.getInfo() instanceof KeyTransRecipientInfo) {
                    KeyTransRecipientInfo inf = KeyTransRecipientInfo.getInstance(recip.getInfo());
                    if (hasRecipent_file(inf, subjectPubKeyID, recipientIssuer, recipientSN)) {
                        encryptKey = inf.getEncryptedKey();
                        algId = inf.getKeyEncryptionAlgorithm();
                        break;
                    }
                }
            }
            if (encryptKey != null && algId != null) {
                // Recovers the symmetric key with the recipient's private key from the wrapped key
                // octets.
                byte[] symmetricKey = SM2AndItsCloseSymAlgUtil.sm2Encrypt(false, privateKey, encryptKey.getOctets());
                // Child 1 of the encrypted content info is the content-encryption algorithm
                // identifier; child 0 is the content type.
                ASN1Node symmetric_encrypted = encrypted_node.childNodes.get(1);
                byte[] symmetricAlg_byte = symmetric_encrypted.getData();
                AlgorithmIdentifier symmetricAlgId = AlgorithmIdentifier
                        .getInstance(ASN1Sequence.getInstance(symmetricAlg_byte));

                // Maps the algorithm OID to a mechanism name that selects the decryption mode
                // below.
                String encryptionAlgStr = PKCS7EnvelopedData.OID_MECH
                        .get(symmetricAlgId.getAlgorithm());
                Mechanism mechanism = null;
                if (encryptionAlgStr.indexOf("CBC") != -1) {
                    // CBC requires the IV, stored as an octet string in the algorithm parameters.
                    DEROctetString doct = (DEROctetString) symmetricAlgId.getParameters();
                    CBCParam cbcParam = new CBCParam(doct.getOctets());
                    // Only the exact name SM4/CBC/PKCS7Padding is accepted; another CBC name
                    // leaves mechanism null and is rejected below.
                    if (encryptionAlgStr.equals("SM4/CBC/PKCS7Padding")) {
                        mechanism = new Mechanism("SM4/CBC/PKCS7Padding", cbcParam);
                    }
                } else if (encryptionAlgStr.indexOf("ECB") != -1) {
                    // Any name containing ECB is treated as SM4 ECB with no parameters.
                    mechanism = new Mechanism("SM4/ECB/PKCS7Padding");
                } else {
                    throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR,
                            PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR_DES + "Algorithm is:"
                                    + encryptionAlgStr);
                }
                if (mechanism == null) {
                    throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR,
                            PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR_DES + "Algorithm is:"
                                    + encryptionAlgStr);
                }

                File f = new File(plainTextFilePath);
                if (!f.exists()) {
                    f.createNewFile();
                }
                fos = new FileOutputStream(f);
                // Child 2 holds the encrypted content; when it wraps exactly one child, that child
                // carries the ciphertext and is used instead.
                ASN1Node file_encrypted = encrypted_node.childNodes.get(2);
                if (file_encrypted.childNodes.size() == 1) {
                    file_encrypted = file_encrypted.childNodes.get(0);
                }
                // For ECB the mechanism has no parameter, so the decrypt call receives a null
                // CBCParam and uses no IV.
                BigFileCipherUtil.bigFileBlockDecrypt(symmetricKey, new SM4Engine(),
                        (CBCParam) mechanism.getParam(), file_encrypted, fos);
            } else {
                // Reached when no key-transport entry matches the certificate, before any output
                // file is created.
                throw new Exception("can not find the receiver!!!");
            }
        } finally {
            // The output stream is opened only after the recipient and algorithm checks pass, so
            // it may still be null here.
            if (fos != null)
                fos.close();
        }
    }
}
