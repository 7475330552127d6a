/*
 * Assembles a file envelope from a recipient set, an encrypted content info, and optional
 * originator info and unprotected attributes. toASN1Primitive computes the version from those
 * parts and emits the fields in CMS EnvelopedData order. The encrypted content, whose bytes come
 * from its own object, is the last field unless attributes follow it.
 */
package cfca.sadk.envelope;

import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.BERSequence;
import cfca.sadk.org.bouncycastle.asn1.DERTaggedObject;
import cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.sadk.org.bouncycastle.asn1.cms.OriginatorInfo;

/**
 * 文件数字信封：SEQUENCE{version, [0]originatorInfo?, recipientInfos, encryptedContentInfo, [1]unprotectedAttrs?}
 */
public class FileEnvelopedData extends ASN1Object {

    private final OriginatorInfo originatorInfo;
    private final ASN1Set recipientInfos;
    private final FileEncryptedContentInfo encryptedContentInfo;
    private final ASN1Set unprotectedAttrs;

    public FileEnvelopedData(OriginatorInfo originatorInfo, ASN1Set recipientInfos,
            FileEncryptedContentInfo encryptedContentInfo, ASN1Set unprotectedAttrs) {
        this.originatorInfo = originatorInfo;
        this.recipientInfos = recipientInfos;
        this.encryptedContentInfo = encryptedContentInfo;
        this.unprotectedAttrs = unprotectedAttrs;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        // The version is recomputed on every encoding from the presence of originator info and
        // attributes and from the recipient infos, so it always matches the fields written below.
        vector.add(new ASN1Integer(EnvelopedData.calculateVersion(originatorInfo, recipientInfos, unprotectedAttrs)));
        if (originatorInfo != null) {
            // false makes the [0] tag implicit, replacing OriginatorInfo's SEQUENCE tag. A null
            // originator leaves the field out entirely.
            vector.add(new DERTaggedObject(false, 0, originatorInfo));
        }
        vector.add(recipientInfos);
        vector.add(encryptedContentInfo);
        if (unprotectedAttrs != null) {
            // The implicit [1] tag replaces the SET tag of the attributes, and null omits the
            // field.
            vector.add(new DERTaggedObject(false, 1, unprotectedAttrs));
        }
        // A BER sequence still comes out in definite-length DER form when written to a
        // DEROutputStream.
        return new BERSequence(vector);
    }
}
