/*
 * Narrows the file envelope's encrypted content info so its ciphertext must be an
 * SM2EncryptedInputStream. The encoding is inherited from FileEncryptedContentInfo without change.
 */
package cfca.sadk.envelope.sm2;

import cfca.sadk.envelope.FileEncryptedContentInfo;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * SM2文件数字信封的加密内容信息
 */
public class SM2EncryptedContentInfo extends FileEncryptedContentInfo {

    public SM2EncryptedContentInfo(ASN1ObjectIdentifier contentType, AlgorithmIdentifier contentEncryptionAlgorithm,
            SM2EncryptedInputStream encryptedContent) {
        super(contentType, contentEncryptionAlgorithm, encryptedContent);
    }
}
