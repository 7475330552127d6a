/*
 * Maps the object identifiers of the symmetric algorithms an envelope may name to the
 * mechanism-name strings used to build a Mechanism. This lets a parsed algorithm identifier be
 * turned straight into a cipher request.
 */
package cfca.sadk.algorithm.common;

import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 数字信封的对称算法标识
 */
public final class PKCS7EnvelopedData {

    public static final ASN1ObjectIdentifier DES3_CBC = new ASN1ObjectIdentifier("1.2.840.113549.3.7");
    public static final ASN1ObjectIdentifier RC4 = new ASN1ObjectIdentifier("1.2.840.113549.3.4");
    public static final ASN1ObjectIdentifier SM4_CBC = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
    public static final ASN1ObjectIdentifier SM4_ECB = new ASN1ObjectIdentifier("1.2.156.10197.1.104.1");

    /** 对称算法标识 --> 算法名称 */
    public static final Map<ASN1ObjectIdentifier, String> OID_MECH;

    static {
        Map<ASN1ObjectIdentifier, String> map = new HashMap<ASN1ObjectIdentifier, String>();
        map.put(DES3_CBC, "DESede/CBC/PKCS7Padding");
        map.put(RC4, "RC4");
        map.put(SM4_CBC, "SM4/CBC/PKCS7Padding");
        map.put(SM4_ECB, "SM4/ECB/PKCS7Padding");
        // The shared static map is wrapped as unmodifiable, so any put or remove on it throws
        // UnsupportedOperationException instead of changing the lookup for every caller.
        OID_MECH = Collections.unmodifiableMap(map);
    }

    /**
     * The private constructor means the class only holds constants and is never instantiated.
     */
    private PKCS7EnvelopedData() {
    }
}
