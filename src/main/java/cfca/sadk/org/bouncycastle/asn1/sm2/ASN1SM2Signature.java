/*
 * Parses an SM2 signature strictly. The input must decode as a SEQUENCE whose re-encoding matches
 * it byte for byte and holds exactly two INTEGERs. isASN1SignType applies the same check and
 * returns a boolean. The constructor throws IOException instead. getRS turns the two integers into
 * fixed 32-byte halves.
 */
package cfca.sadk.org.bouncycastle.asn1.sm2;

import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

import java.io.IOException;
import java.util.Arrays;

/**
 * SM2签名值的DER结构 SEQUENCE{r INTEGER, s INTEGER}
 */
public class ASN1SM2Signature {

    private final ASN1Integer r;
    private final ASN1Integer s;

    /**
     * @param der DER编码的签名值
     * @throws IOException 不是SM2签名结构
     */
    public ASN1SM2Signature(byte[] der) throws IOException {
        ASN1Sequence sequence = parse(der);
        if (sequence == null) {
            throw new IOException("Invalid SM2 signature encoding");
        }
        // Both casts hold because parse has already confirmed two ASN1Integer elements.
        this.r = (ASN1Integer) sequence.getObjectAt(0);
        this.s = (ASN1Integer) sequence.getObjectAt(1);
    }

    /**
     * @return 是否为DER编码的SM2签名值
     */
    public static boolean isASN1SignType(byte[] data) {
        // Null input gives false rather than an exception.
        return data != null && parse(data) != null;
    }

    /**
     * @return 64字节的r||s
     */
    public byte[] getRS() {
        byte[] rs = new byte[64];
        // Each value is left-padded to 32 bytes. For example, an r with 31 significant bytes gets
        // one leading zero.
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, r.getValue()), 0, rs, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, s.getValue()), 0, rs, 32, 32);
        return rs;
    }

    private static ASN1Sequence parse(byte[] data) {
        try {
            ASN1Primitive primitive = ASN1Primitive.fromByteArray(data);
            // Re-encoding and comparing rejects any input that does not come back identical, such
            // as a non-DER length form.
            if (!(primitive instanceof ASN1Sequence) || !Arrays.equals(primitive.getEncoded(), data)) {
                return null;
            }
            ASN1Sequence sequence = (ASN1Sequence) primitive;
            if (sequence.size() != 2 || !(sequence.getObjectAt(0) instanceof ASN1Integer)
                    || !(sequence.getObjectAt(1) instanceof ASN1Integer)) {
                return null;
            }
            return sequence;
        } catch (Exception e) {
            return null;
        }
    }
}
