/*
 * Narrows the file envelope's encrypted content info so its ciphertext must be an
 * RSAEncryptedInputStream. The encoding is inherited from FileEncryptedContentInfo without change.
 */
package cfca.sadk.envelope.rsa;

import cfca.sadk.envelope.FileEncryptedContentInfo;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * RSA文件数字信封的加密内容信息
 */
public class RSAEncryptedContentInfo extends FileEncryptedContentInfo {

    public RSAEncryptedContentInfo(ASN1ObjectIdentifier contentType, AlgorithmIdentifier contentEncryptionAlgorithm,
            RSAEncryptedInputStream encryptedContent) {
        super(contentType, contentEncryptionAlgorithm, encryptedContent);
    }
}
