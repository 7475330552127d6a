package cfca.sadk.algorithm.common;

import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * PKCS#7与国密（GM/T 0010）对象标识
 */
public interface PKCSObjectIdentifiers extends cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {

    /** SM2数据 */
    ASN1ObjectIdentifier sm2Data = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
    /** SM2签名数据 */
    ASN1ObjectIdentifier sm2SignedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
    /** SM2数字信封 */
    ASN1ObjectIdentifier sm2EnvelopedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
    /** SM2公钥加密 */
    ASN1ObjectIdentifier SM2_pubKey_encrypt = new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");
}
