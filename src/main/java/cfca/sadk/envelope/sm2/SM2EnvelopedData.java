/*
 * Narrows the file envelope so its content info must be the SM2 type. Version calculation and
 * field order come unchanged from FileEnvelopedData.
 */
package cfca.sadk.envelope.sm2;

import cfca.sadk.envelope.FileEnvelopedData;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.cms.OriginatorInfo;

/**
 * SM2文件数字信封
 */
public class SM2EnvelopedData extends FileEnvelopedData {

    public SM2EnvelopedData(OriginatorInfo originatorInfo, ASN1Set recipientInfos,
            SM2EncryptedContentInfo encryptedContentInfo, ASN1Set unprotectedAttrs) {
        super(originatorInfo, recipientInfos, encryptedContentInfo, unprotectedAttrs);
    }
}
