/*
 * Holds the content type, encryption algorithm identifier and ciphertext object of a file envelope
 * as one ASN.1 encodable. toASN1Primitive rebuilds the sequence on each call. The ciphertext
 * primitive produces its own bytes when the sequence is written, and the stream chosen by
 * EnvelopeKit.fileOutputStream decides between definite and indefinite lengths.
 */
package cfca.sadk.envelope;

import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.BERSequence;
import cfca.sadk.org.bouncycastle.asn1.BERTaggedObject;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * 文件数字信封的加密内容信息，密文在编码时由流式对象生成：
 * SEQUENCE{contentType, contentEncryptionAlgorithm, [0] encryptedContent OCTET STRING}；
 * 写入DEROutputStream时为DER编码，写入ASN1OutputStream时为BER不定长编码（见EnvelopeKit.fileOutputStream）
 */
public class FileEncryptedContentInfo extends ASN1Object {

    private final ASN1ObjectIdentifier contentType;
    private final AlgorithmIdentifier contentEncryptionAlgorithm;
    private final ASN1Primitive encryptedContent;

    public FileEncryptedContentInfo(ASN1ObjectIdentifier contentType, AlgorithmIdentifier contentEncryptionAlgorithm,
            ASN1Primitive encryptedContent) {
        this.contentType = contentType;
        this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
        this.encryptedContent = encryptedContent;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        // The order of the adds is the order of the fields in the encoding, and a reader expects
        // exactly this order.
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(contentType);
        vector.add(contentEncryptionAlgorithm);
        // Passing true makes the [0] tag explicit, so the ciphertext keeps its own OCTET STRING
        // tag inside the context tag.
        vector.add(new BERTaggedObject(true, 0, encryptedContent));
        return new BERSequence(vector);
    }
}
