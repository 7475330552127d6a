/*
 * Builds and opens PKCS#7/CMS digital envelopes, for byte messages and for files. Creating an
 * envelope checks the inputs, then hands off to SM2EnvelopeUtil or RSAEnvelopeUtil depending on
 * whether the first receiver certificate is SM2. Opening an envelope follows the same steps each
 * time: parse it, find the KeyTransRecipientInfo that matches the recipient certificate, and
 * decrypt the content key through the Session with SM2 or RSA/ECB/PKCS1PADDING. The
 * content-encryption OID is then mapped to a Mechanism and the content is decrypted. For files,
 * the decryption streams the parsed ASN1Node content through BigFileCipherUtil, using JNI ciphers
 * or software engines depending on the session class.
 */
package cfca.sadk.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7EnvelopedData;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM4Engine;
import cfca.sadk.algorithm.util.BigFileCipherUtil;
import cfca.sadk.algorithm.util.RSAAndItsCloseSymAlgUtil;
import cfca.sadk.algorithm.util.SM2AndItsCloseSymAlgUtil;
import cfca.sadk.asn1.parser.ASN1Node;
import cfca.sadk.asn1.parser.EnvelopFileParser;
import cfca.sadk.envelope.rsa.RSAEnvelopeUtil;
import cfca.sadk.envelope.sm2.SM2EnvelopeUtil;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.card.CardLib;
import cfca.sadk.lib.crypto.jni.JNISoftLib;
import cfca.sadk.lib.crypto.jni.JNISymAlg;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.cms.CMSEnvelopedData;
import cfca.sadk.org.bouncycastle.crypto.StreamCipher;
import cfca.sadk.org.bouncycastle.crypto.engines.DESedeEngine;
import cfca.sadk.org.bouncycastle.crypto.engines.RC4Engine;
import cfca.sadk.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cfca.sadk.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithIV;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.system.global.FileAndBufferConfig;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.PrivateKey;

/**
 * Stateless static facade; the only shared state is the class logger.
 */
public class EnvelopeUtil {

    /**
     * Recipient policy codes, passed unchanged to the SM2/RSA envelope builders as
     * recipientPolicyType; every public envelope overload here passes this first code.
     */
    public static final int recipient_policy_requiredSubjectKeyId = 0;

    public static final int recipient_policy_useSubjectKeyIdExt = 1;

    public static final int recipient_policy_useIssuerAndSerialNumber = 2;

    static final Logger logger;

    static {
        // Runs once at class load, and before the logger is obtained, so the debugger setup comes
        // before any logging from this class.
        SADKDebugger.setDebugger();
        logger = LoggerFactory.getLogger(EnvelopeUtil.class);
    }

    /**
     * @param sourceData         原文数据
     * @param symmetricAlgorithm 对称加密算法
     * @param receiverCerts      接收者证书
     * @return 数字信封消息
     * @throws PKIException
     */
    public static byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts) throws PKIException {
        // Convenience overload that uses the BCSoftLib software session and the default recipient
        // policy code 0.
        return envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, BCSoftLib.INSTANCE(), recipient_policy_requiredSubjectKeyId);
    }

    /**
     * @param sourceData         原文数据
     * @param symmetricAlgorithm 对称加密算法
     * @param receiverCerts      接收者证书
     * @param session            加密会话
     * @return 数字信封消息
     * @throws PKIException
     */
    public static byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session) throws PKIException {
        // Same as above, but the caller supplies the session, for example a JNI or card session.
        return envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, session, recipient_policy_requiredSubjectKeyId);
    }

    /**
     * @param sourceData          原文数据
     * @param symmetricAlgorithm  对称加密算法
     * @param receiverCerts       接收者证书
     * @param session             加密会话
     * @param recipientPolicyType 接收者policy类型
     * @return 数字信封消息
     * @throws PKIException
     */
    private static byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session, int recipientPolicyType) throws PKIException {
        // Builds the dump of every argument only when debug logging is on, so large payloads are
        // not formatted for nothing.
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("envelopeMessage>>>>>>Running");
            buffer.append("\n sourceData: ").append(SADKDebugger.dump(sourceData));
            buffer.append("\n symmetricAlgorithm: ").append(SADKDebugger.dump(symmetricAlgorithm));
            buffer.append("\n receiverCerts: ").append(SADKDebugger.dump(receiverCerts));
            buffer.append("\n session: ").append(SADKDebugger.dump(session));
            buffer.append("\n recipientPolicyType: " + recipientPolicyType);
            logger.debug(buffer.toString());
        }
        try {
            // Rejects null or zero-length data before dispatching; the PKIException thrown here
            // passes through the first catch unchanged.
            if (sourceData == null || sourceData.length == 0) {
                throw new PKIException("required sourceData!");
            }
            // Only the first certificate is checked for null, because it alone is used to choose
            // the algorithm family; the delegate handles the rest of the array.
            if (receiverCerts == null || receiverCerts.length < 1 || receiverCerts[0] == null) {
                throw new PKIException("required receiverCerts!");
            }
            byte[] base64EnvelopeMessageBytes = null;
            // All receivers go down one path, chosen from the first certificate: if it is SM2, the
            // whole array is passed to SM2EnvelopeUtil even when it also holds RSA certificates.
            if (receiverCerts[0].isSM2Cert()) {
                logger.debug("envelopeMessage::::::SM2EnvelopeMessage");
                base64EnvelopeMessageBytes = SM2EnvelopeUtil.envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, session, recipientPolicyType);
            } else {
                logger.debug("envelopeMessage::::::RSAEnvelopeMessage");
                base64EnvelopeMessageBytes = RSAEnvelopeUtil.envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, session, recipientPolicyType);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("envelopeMessage<<<<<<Finished: base64EnvelopeMessageBytes=" + SADKDebugger.dumpBase64(base64EnvelopeMessageBytes));
            }
            return base64EnvelopeMessageBytes;
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("envelopeMessage<<<<<<Failure", e);
            }
            throw e;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("envelopeMessage<<<<<<Failure", e);
            }
            throw new PKIException("EnvelopeMessage Failure", e);
        }
    }

    public static void envelopeFile(String inSourceFilePath, String outEnvelopedFilePath, String symmetricAlgorithm, X509Cert[] receiverCerts) throws PKIException {
        // Default file overload: BCSoftLib session and recipient policy code 0.
        envelopeFile(inSourceFilePath, outEnvelopedFilePath, symmetricAlgorithm, receiverCerts, BCSoftLib.INSTANCE(), recipient_policy_requiredSubjectKeyId);
    }

    public static void envelopeFile(String inSourceFilePath, String outEnvelopedFilePath, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session) throws PKIException {
        // File overload with a caller-supplied session and the default policy code.
        envelopeFile(inSourceFilePath, outEnvelopedFilePath, symmetricAlgorithm, receiverCerts, session, recipient_policy_requiredSubjectKeyId);
    }

    /**
     * @param inSourceFilePath     原文文件路径
     * @param outEnvelopedFilePath 数字信封文件路径
     * @param symmetricAlgorithm   对称加密算法
     * @param receiverCerts        接收者证书
     * @param session              加密会话
     * @param recipientPolicyType  接收者policy类型
     * @throws PKIException
     */
    private static void envelopeFile(String inSourceFilePath, String outEnvelopedFilePath, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session, int recipientPolicyType) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("envelopeFile>>>>>>Running");
            buffer.append("\n sourceFilePath: ").append(SADKDebugger.dump(inSourceFilePath));
            buffer.append("\n outEnvelopedFilePath: ").append(SADKDebugger.dump(outEnvelopedFilePath));
            buffer.append("\n symmetricAlgorithm: ").append(SADKDebugger.dump(symmetricAlgorithm));
            buffer.append("\n receiverCerts: ").append(SADKDebugger.dump(receiverCerts));
            buffer.append("\n session: ").append(SADKDebugger.dump(session));
            buffer.append("\n recipientPolicyType: " + recipientPolicyType);
            logger.debug(buffer.toString());
        }
        try {
            // File.length() returns 0 for a missing file as well as for an empty one, so both
            // cases fail this check with the same message; a null path fails in the File
            // constructor and is wrapped by the Throwable catch.
            File srcFile = new File(inSourceFilePath);
            if (srcFile.length() <= 0) {
                throw new PKIException("required sourceFilePath!");
            }
            if (receiverCerts == null || receiverCerts.length < 1 || receiverCerts[0] == null) {
                throw new PKIException("required receiverCerts!");
            }
            // The file path uses the same first-certificate dispatch as envelopeMessage.
            if (receiverCerts[0].isSM2Cert()) {
                logger.debug("envelopeFile::::::SM2EnvelopeFile");
                SM2EnvelopeUtil.envelopeFile(inSourceFilePath, outEnvelopedFilePath, symmetricAlgorithm, receiverCerts, session, recipientPolicyType);
            } else {
                logger.debug("envelopeFile::::::RSAEnvelopeFile");
                RSAEnvelopeUtil.envelopeFile(inSourceFilePath, outEnvelopedFilePath, symmetricAlgorithm, receiverCerts, session, recipientPolicyType);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("envelopeFile<<<<<<Finished: outEnvelopedFilePath=" + outEnvelopedFilePath);
            }
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("envelopeFile<<<<<<Failure", e);
            }
            throw e;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("envelopeFile<<<<<<Failure", e);
            }
            throw new PKIException("EnvelopeFile Failure", e);
        }
    }

    /**
     * Decrypts an enveloped file into outSourceFilePath. It parses the file into two ASN1Node
     * trees, recipient infos and encrypted content info, and passes them to
     * openEnvelopFile_ASN1Node.
     */
    public static final void openEnvelopedFile(String inEnvelopedFilePath, String outSourceFilePath, PrivateKey privateKey, X509Cert recipientCert, Session session) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("openEnvelopedFile>>>>>>Running");
            buffer.append("\n inEnvelopedFilePath: ").append(SADKDebugger.dump(inEnvelopedFilePath));
            buffer.append("\n outSourceFilePath: ").append(SADKDebugger.dump(outSourceFilePath));
            buffer.append("\n PrivateKey: ").append(SADKDebugger.dump(privateKey));
            buffer.append("\n recipientCert: ").append(SADKDebugger.dump(recipientCert));
            buffer.append("\n session: ").append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }
        try {
            // parser() is called before the node getters are read; the two nodes it exposes are
            // the only input the decryption step receives from the file.
            EnvelopFileParser parser = new EnvelopFileParser(new File(inEnvelopedFilePath));
            parser.parser();
            ASN1Node receiver_node = parser.getReceiver_node();
            ASN1Node encrypted_node = parser.getEncrypted_node();
            openEnvelopFile_ASN1Node(receiver_node, encrypted_node, privateKey, recipientCert, outSourceFilePath, session);
            if (logger.isDebugEnabled()) {
                logger.debug("openEnvelopedFile<<<<<<Finished: outSourceFilePath=" + outSourceFilePath);
            }
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("openEnvelopedFile<<<<<<Failure", e);
            }
            throw e;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("openEnvelopedFile<<<<<<Failure", e);
            }
            // Non-PKI failures, such as I/O or parse errors, are wrapped with a fixed error code
            // and message, unlike the envelope methods, which use a plain message.
            throw new PKIException("850935", "解析消息数字信封失败", e);
        }
    }

    /**
     * Recovers the content key for recipientCert and then streams the encrypted content into
     * plainTextFilePath. The cipher path depends on three things: the certificate type, the
     * session class, and whether the content node holds one segment or several.
     */
    private static void openEnvelopFile_ASN1Node(ASN1Node receiver_node, ASN1Node encrypted_node, PrivateKey privateKey, X509Cert recipientCert, String plainTextFilePath, Session session) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("openEnvelopFile_ASN1Node::>>>>>>Running");
        }
        // Declared outside the try so the finally block can close the output stream on every path,
        // including the early returns.
        BufferedOutputStream fos = null;
        RandomAccessFile raf = null;
        try {
            // Checked first because isSM2Cert() on the next line needs a certificate, and because
            // the key-transport algorithm is chosen from it.
            if (recipientCert == null) {
                throw new PKIException("required recipientCert");
            }
            boolean isSM2Type = recipientCert.isSM2Cert();
            // The raw bytes of the recipient node are decoded as the RecipientInfos SET and
            // scanned in order.
            ASN1Set receivers = ASN1Set.getInstance(receiver_node.getData());
            int len = receivers.size();
            ASN1OctetString encryptKey = null;
            AlgorithmIdentifier algId = null;
            // find the key transport entry addressed to recipientCert
            for (int i = 0; i < len; i++) {
                RecipientInfo recip = RecipientInfo.getInstance(receivers.getObjectAt(i));
                // Only key-transport entries are tried; other recipient kinds are skipped. The
                // break means the first matching entry wins if the certificate matches more than
                // one.
                if (recip.getInfo() instanceof KeyTransRecipientInfo) {
                    KeyTransRecipientInfo inf = KeyTransRecipientInfo.getInstance(recip.getInfo());
                    if (recipientCert.isRecipent(inf)) {
                        encryptKey = inf.getEncryptedKey();
                        algId = inf.getKeyEncryptionAlgorithm();
                        break;
                    }
                }
            }
            // A key and an algorithm are needed to proceed; if no entry matched, control goes to
            // the final else and raises "can not find the receiver".
            if (encryptKey != null && algId != null) {
                // In EncryptedContentInfo, child 0 is the content type, child 1 the
                // content-encryption AlgorithmIdentifier (read here) and child 2 the encrypted
                // content (read further down).
                ASN1Node symmetric_encrypted = encrypted_node.childNodes.get(1);
                byte[] symmetricAlg_byte = symmetric_encrypted.getData();
                AlgorithmIdentifier symmetricAlgId = AlgorithmIdentifier.getInstance(ASN1Sequence.getInstance(symmetricAlg_byte));
                // The OID becomes a transformation name such as "SM4/CBC/PKCS7Padding", and the
                // branches below match substrings of that name.
                String encryptionAlgStr = PKCS7EnvelopedData.OID_MECH.get(symmetricAlgId.getAlgorithm());
                Mechanism mechanism = null;
                // JNI cipher routines are used only for JNISoftLib or CardLib sessions; every
                // other session, including BCSoftLib, takes the software engines.
                boolean useJNIFlag = false;
                if (session != null) {
                    useJNIFlag = session instanceof JNISoftLib || session instanceof CardLib;
                }
                // CBC names carry the IV as the OCTET STRING parameter of the AlgorithmIdentifier.
                // For example, "DESede/CBC/PKCS7Padding" gives a Mechanism holding that IV. A CBC
                // name other than the two listed leaves mechanism null.
                if (encryptionAlgStr.indexOf("CBC") != -1) {
                    DEROctetString doct = (DEROctetString) symmetricAlgId.getParameters();
                    CBCParam cbcParam = new CBCParam(doct.getOctets());
                    if (encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
                        mechanism = new Mechanism("DESede/CBC/PKCS7Padding", cbcParam);
                    } else if (encryptionAlgStr.equals("SM4/CBC/PKCS7Padding")) {
                        mechanism = new Mechanism("SM4/CBC/PKCS7Padding", cbcParam);
                    }
                } else if (encryptionAlgStr.indexOf("ECB") != -1) {
                    if (encryptionAlgStr.equals("DESede/ECB/PKCS7Padding")) {
                        mechanism = new Mechanism("DESede/ECB/PKCS7Padding");
                    } else if (encryptionAlgStr.equals("SM4/ECB/PKCS7Padding")) {
                        mechanism = new Mechanism("SM4/ECB/PKCS7Padding");
                    }
                } else if (encryptionAlgStr.indexOf("RC4") != -1) {
                    mechanism = new Mechanism("RC4");
                }
                // A null mechanism means the name matched none of the listed variants, so an
                // unsupported-algorithm error is raised before any key is decrypted.
                if (mechanism == null)
                    throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR_DES + "Algorithm is:" + encryptionAlgStr);
                Mechanism contentEncryptionAlg = null;
                // The key-transport mechanism follows the recipient certificate type; the algId
                // read from the recipient entry only serves as the found-flag above.
                if (isSM2Type) {
                    contentEncryptionAlg = new Mechanism("SM2");
                } else {
                    contentEncryptionAlg = new Mechanism("RSA/ECB/PKCS1PADDING");
                }
                // The session decrypts the wrapped content key with the recipient private key; the
                // result is the raw symmetric key for the chosen content cipher.
                byte[] symmetricKey = session.decrypt(contentEncryptionAlg, privateKey, encryptKey.getOctets());
                File f = new File(plainTextFilePath);
                if (!f.exists()) {
                    f.createNewFile();
                }
                // FileOutputStream truncates an existing file, so any earlier content at
                // plainTextFilePath is replaced; the buffer size comes from
                // FileAndBufferConfig.BIG_FILE_BUFFER.
                fos = new BufferedOutputStream(new FileOutputStream(f), FileAndBufferConfig.BIG_FILE_BUFFER);
                // The encrypted-content node may wrap exactly one child holding the data; it is
                // unwrapped below so the cipher reads the inner node.
                ASN1Node file_encrypted = encrypted_node.childNodes.get(2);
                // For SM2 recipients the content is always decrypted with SM4. JNI is used only
                // for SM4/CBC on a JNI or card session; every other case uses the software
                // SM4Engine with the mechanism parameter, which is null for ECB.
                if (isSM2Type) {
                    if (file_encrypted.childNodes.size() == 1) {
                        file_encrypted = file_encrypted.childNodes.get(0);
                    }
                    if (useJNIFlag && encryptionAlgStr.equals("SM4/CBC/PKCS7Padding")) {
                        BigFileCipherUtil.bigFileDecrypt_JNI(JNISymAlg.NID_ChinaSM4_CBC, symmetricKey, (CBCParam) mechanism.getParam(), file_encrypted, fos);
                        // Returning from inside the try still runs the finally block, which
                        // flushes and closes the output stream.
                        return;
                    } else {
                        BigFileCipherUtil.bigFileBlockDecrypt(symmetricKey, new SM4Engine(), (CBCParam) mechanism.getParam(), file_encrypted, fos);
                        return;
                    }
                }
                // With fewer than two children the data sits in a single node. Two or more
                // children are treated as separate segments, read through a RandomAccessFile over
                // the node's backing file.
                if (file_encrypted.childNodes.size() < 2) {
                    if (file_encrypted.childNodes.size() == 1) {
                        file_encrypted = file_encrypted.childNodes.get(0);
                    }
                    // RC4 is chosen by mechanism type rather than by name, and needs no IV, so
                    // both RC4 calls pass the key alone.
                    if (mechanism.getMechanismType().equals("RC4")) {
                        if (useJNIFlag) {
                            BigFileCipherUtil.bigFileDecrypt_JNI(JNISymAlg.NID_rc4, symmetricKey, null, file_encrypted, fos);
                            return;
                        } else {
                            BigFileCipherUtil.bigFileRC4Decrypt(new RC4Engine(), symmetricKey, file_encrypted, fos);
                            return;
                        }
                    } else {
                        // On JNI or card sessions only DESede CBC and ECB are mapped to JNI
                        // ciphers; any other block mechanism, such as SM4 with an RSA certificate,
                        // is rejected here.
                        if (useJNIFlag) {
                            if (encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
                                BigFileCipherUtil.bigFileDecrypt_JNI(JNISymAlg.NID_des_ede3_cbc, symmetricKey, (CBCParam) mechanism.getParam(), file_encrypted, fos);
                                return;
                            } else if (encryptionAlgStr.equals("DESede/ECB/PKCS7Padding")) {
                                BigFileCipherUtil.bigFileDecrypt_JNI(JNISymAlg.NID_des_ede3_ecb, symmetricKey, null, file_encrypted, fos);
                                return;
                            } else {
                                throw new PKIException("do not support this algorithm:" + encryptionAlgStr);
                            }
                        } else {
                            // The software path uses DESedeEngine for any non-RC4 block mechanism,
                            // with the CBCParam (null for ECB) deciding the mode inside
                            // BigFileCipherUtil.
                            BigFileCipherUtil.bigFileBlockDecrypt(symmetricKey, new DESedeEngine(), (CBCParam) mechanism.getParam(), file_encrypted, fos);
                            return;
                        }
                    }
                } else {
                    if (mechanism.getMechanismType().equals("RC4")) {
                        // Opened read-only on the file behind the node, so the segments can be
                        // read by position rather than held in memory.
                        raf = new RandomAccessFile(file_encrypted.f, "r");
                        if (useJNIFlag) {
                            BigFileCipherUtil.bigFileDecrypt_JNI(JNISymAlg.NID_rc4, symmetricKey, null, file_encrypted, fos, raf);
                            return;
                        } else {
                            StreamCipher rc4 = new RC4Engine();
                            KeyParameter keyParam = new KeyParameter(symmetricKey);
                            // Initialised for decryption (false) before it is handed to the
                            // helper, which only feeds segments through the prepared cipher.
                            rc4.init(false, keyParam);
                            BigFileCipherUtil.bigFileRC4Decrypt(rc4, file_encrypted, fos, raf);
                            return;
                        }
                    } else {
                        raf = new RandomAccessFile(file_encrypted.f, "r");
                        if (useJNIFlag) {
                            if (encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
                                BigFileCipherUtil.bigFileDecrypt_JNI(JNISymAlg.NID_des_ede3_cbc, symmetricKey, (CBCParam) mechanism.getParam(), file_encrypted, fos, raf);
                                return;
                            } else if (encryptionAlgStr.equals("DESede/ECB/PKCS7Padding")) {
                                BigFileCipherUtil.bigFileDecrypt_JNI(JNISymAlg.NID_des_ede3_ecb, symmetricKey, null, file_encrypted, fos, raf);
                                return;
                            } else {
                                // The random access file is closed here before throwing, because
                                // the finally block closes only the output stream.
                                try {
                                    if (raf != null)
                                        raf.close();
                                } catch (Exception e) {
                                }
                                throw new PKIException("do not support this algorithm:" + encryptionAlgStr);
                            }
                        } else {
                            PaddedBufferedBlockCipher cipher = null;
                            CBCParam param = (CBCParam) mechanism.getParam();
                            // A null param means ECB. Plain DESede with PKCS7 padding is then
                            // built from the key alone; otherwise the engine is wrapped in CBC
                            // mode with the IV taken from the envelope.
                            if (param == null) {
                                cipher = new PaddedBufferedBlockCipher(new DESedeEngine(), new PKCS7Padding());
                                KeyParameter params = new KeyParameter(symmetricKey);
                                cipher.init(false, params);
                            } else {
                                cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()), new PKCS7Padding());
                                ParametersWithIV params = new ParametersWithIV(new KeyParameter(symmetricKey), param.getIv());
                                cipher.init(false, params);
                            }
                            // The prepared padded cipher is passed in, so the helper only streams
                            // segments through it and finishes with the padding removed.
                            BigFileCipherUtil.bigFileBlockDecrypt(cipher, file_encrypted, fos, raf);
                            return;
                        }
                    }
                }
            } else {
                // Reached when no key-transport entry matched recipientCert, or the matching entry
                // had no key or algorithm.
                throw new PKIException("openEnvelopFile: can not find the receiver!!!");
            }
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("OpenEnvelopeFile<<<<<<Failure", e);
            }
            throw e;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("OpenEnvelopeFile<<<<<<Failure", e);
            }
            throw new PKIException("OpenEnvelopeFile Failure", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    throw new PKIException("OpenEnvelopeFile Failure", e);
                }
            }
        }
    }

    /**
     * @param base64EnvelopeMessage 数字信封消息
     * @param privateKey            接收者私钥
     * @param recipientCert         接收者证书
     * @param session               解密会话
     * @return 解密原文
     * @throws PKIException
     */
    public static final byte[] openEvelopedMessage(byte[] base64EnvelopeMessage, PrivateKey privateKey, X509Cert recipientCert, Session session) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("openEvelopedMessage>>>>>>Running");
            buffer.append("\n base64EnvelopeMessage: ").append(SADKDebugger.dumpBase64(base64EnvelopeMessage));
            buffer.append("\n privateKey: ").append(SADKDebugger.dump(privateKey));
            buffer.append("\n recipientCert: ").append(SADKDebugger.dump(recipientCert));
            buffer.append("\n session: ").append(SADKDebugger.dump(session));
            logger.debug(buffer.toString());
        }
        try {
            // Checked before any parsing, because session.decrypt is needed later to recover the
            // content key.
            if (session == null) {
                throw new PKIException("required session");
            }
            if (recipientCert == null) {
                throw new PKIException("required recipientCert");
            }
            boolean isSM2Type = recipientCert.isSM2Cert();
            // The input is Base64 text; it is decoded first and the DER bytes are parsed as CMS
            // EnvelopedData, so raw DER input fails here.
            byte[] bEnvelop = Base64.decode(base64EnvelopeMessage);
            CMSEnvelopedData cmsEnData = new CMSEnvelopedData(bEnvelop);
            ContentInfo info = cmsEnData.toASN1Structure();
            EnvelopedData enData = EnvelopedData.getInstance(info.getContent());
            ASN1Set receivers = enData.getRecipientInfos();
            // A null recipient set is reported directly rather than as a missing receiver.
            if (receivers == null) {
                throw new PKIException("the receiver is null!!!");
            }
            ASN1OctetString encryptKey = null;
            AlgorithmIdentifier algId = null;
            int len = receivers.size();
            // Same matching rule as the file path: only key-transport entries are tried, and the
            // first match ends the scan.
            for (int i = 0; i < len; i++) {
                RecipientInfo recip = RecipientInfo.getInstance(receivers.getObjectAt(i));
                if (recip.getInfo() instanceof KeyTransRecipientInfo) {
                    KeyTransRecipientInfo inf = KeyTransRecipientInfo.getInstance(recip.getInfo());
                    if (recipientCert.isRecipent(inf)) {
                        encryptKey = inf.getEncryptedKey();
                        algId = inf.getKeyEncryptionAlgorithm();
                        break;
                    }
                }
            }
            if (encryptKey != null && algId != null) {
                Mechanism contentEncryptionAlg = null;
                // The key-transport mechanism is chosen from the recipient certificate type, as in
                // the file path.
                if (isSM2Type) {
                    contentEncryptionAlg = new Mechanism("SM2");
                } else {
                    contentEncryptionAlg = new Mechanism("RSA/ECB/PKCS1PADDING");
                }
                byte[] symmetricKey = session.decrypt(contentEncryptionAlg, privateKey, encryptKey.getOctets());
                EncryptedContentInfo data = enData.getEncryptedContentInfo();
                ASN1OctetString os = data.getEncryptedContent();
                // The content-encryption algorithm comes from EncryptedContentInfo and is mapped
                // to a transformation name the same way the file path does it.
                AlgorithmIdentifier symmetricAlgId = data.getContentEncryptionAlgorithm();
                String encryptionAlgStr = PKCS7EnvelopedData.OID_MECH.get(symmetricAlgId.getAlgorithm());
                Mechanism mechanism = null;
                // Same name-to-Mechanism rules as the file path; an unlisted variant leaves
                // mechanism null and triggers the unsupported-algorithm error.
                if (encryptionAlgStr.indexOf("CBC") != -1) {
                    DEROctetString doct = (DEROctetString) symmetricAlgId.getParameters();
                    CBCParam cbcParam = new CBCParam(doct.getOctets());
                    if (encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
                        mechanism = new Mechanism("DESede/CBC/PKCS7Padding", cbcParam);
                    } else if (encryptionAlgStr.equals("SM4/CBC/PKCS7Padding")) {
                        mechanism = new Mechanism("SM4/CBC/PKCS7Padding", cbcParam);
                    }
                } else if (encryptionAlgStr.indexOf("ECB") != -1) {
                    if (encryptionAlgStr.equals("DESede/ECB/PKCS7Padding")) {
                        mechanism = new Mechanism("DESede/ECB/PKCS7Padding");
                    } else if (encryptionAlgStr.equals("SM4/ECB/PKCS7Padding")) {
                        mechanism = new Mechanism("SM4/ECB/PKCS7Padding");
                    }
                } else if (encryptionAlgStr.indexOf("RC4") != -1) {
                    mechanism = new Mechanism("RC4");
                }
                if (mechanism == null)
                    throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR_DES + "Algorithm is:" + encryptionAlgStr);
                // The JNI flag is passed to the helper, which picks between JNI and software
                // ciphers.
                boolean useJNI = false;
                if (session != null) {
                    useJNI = session instanceof JNISoftLib || session instanceof CardLib;
                }
                byte[] sourceData = null;
                // The content is decrypted in one call by the SM2-family or RSA-family helper,
                // chosen by certificate type, using the key recovered above and the mechanism with
                // its IV.
                if (isSM2Type) {
                    logger.debug("openEvelopedMessage::::::SM2EnvelopeMessage");
                    sourceData = SM2AndItsCloseSymAlgUtil.crypto(useJNI, false, symmetricKey, os.getOctets(), mechanism);
                } else {
                    logger.debug("openEvelopedMessage::::::RSAEnvelopeMessage");
                    sourceData = RSAAndItsCloseSymAlgUtil.crypto(useJNI, false, symmetricKey, os.getOctets(), mechanism);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("openEvelopedMessage<<<<<<Finished: sourceData=" + SADKDebugger.dump(sourceData));
                }
                return sourceData;
            } else {
                // No key-transport entry in the message matched recipientCert.
                throw new PKIException("can not find the receiver!!!");
            }
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("openEvelopedMessage<<<<<<Failure", e);
            }
            throw e;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("openEvelopedMessage<<<<<<Failure", e);
            }
            // Non-PKI failures, for example a malformed Base64 or CMS structure, are wrapped with
            // the same fixed code as the file path.
            throw new PKIException("850935", "解析消息数字信封失败", e);
        }
    }

    /**
     * Reports whether recipientCert matches any key-transport recipient in a Base64 CMS envelope,
     * without decrypting anything or needing a private key.
     */
    public static boolean isRecipient(X509Cert recipientCert, byte[] base64EnvelopeData) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("isRecipient>>>>>>Running");
            buffer.append("\n recipientCert: ").append(SADKDebugger.dump(recipientCert));
            buffer.append("\n base64EnvelopeData: ").append(SADKDebugger.dumpBase64(base64EnvelopeData));
            logger.debug(buffer.toString());
        }
        if (recipientCert == null){
            throw new PKIException("isRecipient: required recipientCert");
        }
        if (base64EnvelopeData == null){
            throw new PKIException("isRecipient: required base64EnvelopeData");
        }
        // Decoding and CMS parsing are wrapped separately so the message shows which stage failed;
        // the original exception is logged but not attached as the cause.
        byte[] cmsEnvelopedData;
        try {
            cmsEnvelopedData = Base64.decode(base64EnvelopeData);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("isRecipient<<<<<<Failure", e);
            }
            throw new PKIException("isRecipient: base64EnvelopeData invalid");
        }
        ASN1Set receivers;
        try {
            CMSEnvelopedData cmsEnData = new CMSEnvelopedData(cmsEnvelopedData);
            ContentInfo info = cmsEnData.toASN1Structure();
            EnvelopedData enData = EnvelopedData.getInstance(info.getContent());
            receivers = enData.getRecipientInfos();
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("isRecipient<<<<<<Failure", e);
            }
            throw new PKIException("isRecipient: cmsEnvelopedData invalid");
        }
        try {
            // A missing recipient set returns false here, whereas openEvelopedMessage throws for
            // the same case.
            if (receivers == null) {
                return false;
            }
            int len = receivers.size();
            // Non-key-transport entries are skipped, and the method returns true at the first
            // match; if nothing matches, the loop falls through to false.
            for (int i = 0; i < len; i++) {
                RecipientInfo recip = RecipientInfo.getInstance(receivers.getObjectAt(i));
                if (recip.getInfo() instanceof KeyTransRecipientInfo) {
                    KeyTransRecipientInfo inf = KeyTransRecipientInfo.getInstance(recip.getInfo());
                    if (recipientCert.isRecipent(inf)){
                        return true;
                    }
                }
            }
            return false;
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("isRecipient<<<<<<Failure", e);
            }
            // A PKIException from isRecipent is rethrown as it is; any other throwable is wrapped
            // with a generic message.
            throw e;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("isRecipient<<<<<<Failure", e);
            }
            throw new PKIException("isRecipient Failure", e);
        }
    }

}
