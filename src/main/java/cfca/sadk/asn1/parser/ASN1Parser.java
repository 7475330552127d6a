/*
 * Converts any ASN.1 object to its DER bytes, wrapping every failure, unchecked ones included, as
 * a PKIException.
 */
package cfca.sadk.asn1.parser;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;

/**
 * ASN.1编码工具
 */
public final class ASN1Parser {

    private ASN1Parser() {
    }

    /**
     * @return 对象的DER编码
     */
    public static byte[] parseDERObj2Bytes(ASN1Encodable object) throws PKIException {
        try {
            return object.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new PKIException("parseDERObj2Bytes failure", e);
        }
    }
}
