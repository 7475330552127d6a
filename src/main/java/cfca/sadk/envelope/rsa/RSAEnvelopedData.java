/*
 * Narrows the file envelope so its content info must be the RSA type. Version calculation and
 * field order come unchanged from FileEnvelopedData.
 */
package cfca.sadk.envelope.rsa;

import cfca.sadk.envelope.FileEnvelopedData;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.cms.OriginatorInfo;

/**
 * RSA文件数字信封
 */
public class RSAEnvelopedData extends FileEnvelopedData {

    public RSAEnvelopedData(OriginatorInfo originatorInfo, ASN1Set recipientInfos,
            RSAEncryptedContentInfo encryptedContentInfo, ASN1Set unprotectedAttrs) {
        super(originatorInfo, recipientInfos, encryptedContentInfo, unprotectedAttrs);
    }
}
