/*
 * Converts SM2 ciphertext between SEQUENCE{x, y, hash, cipher} and raw x||y||C3||C2. Both
 * directions first try the same strict parse. Input already in the target form is returned as it
 * is, so either method can safely be called on either form. Coordinates are always 32 bytes in the
 * raw form. The 32-byte hash and the cipher bytes are carried unchanged.
 */
package cfca.sadk.system;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/**
 * SM2密文格式转换：GM/T 0009的ASN.1结构 SEQUENCE{x, y, hash, cipher} 与 x(32)||y(32)||C3(32)||C2
 */
public final class SM2OutputFormat {

    private SM2OutputFormat() {
    }

    /**
     * @param encryptedBytes ASN.1结构的SM2密文（其他输入原样返回）
     * @return x||y||C3||C2
     */
    public static byte[] sm2FormatEncryptedRAWBytes(byte[] encryptedBytes) {
        // Input that is not the ASN.1 form, including raw ciphertext and null, is returned
        // unchanged rather than rejected.
        ASN1Sequence sequence = parse(encryptedBytes);
        if (sequence == null) {
            return encryptedBytes;
        }
        // x and y are padded to 32 bytes each. The hash and cipher octets are copied with their
        // own lengths.
        byte[] x = BigIntegers.asUnsignedByteArray(32, ((ASN1Integer) sequence.getObjectAt(0)).getValue());
        byte[] y = BigIntegers.asUnsignedByteArray(32, ((ASN1Integer) sequence.getObjectAt(1)).getValue());
        byte[] hash = ((ASN1OctetString) sequence.getObjectAt(2)).getOctets();
        byte[] cipher = ((ASN1OctetString) sequence.getObjectAt(3)).getOctets();
        return Arrays.concatenate(x, y, hash, cipher);
    }

    /**
     * @param rawBytes x||y||C3||C2（ASN.1结构原样返回）
     * @return ASN.1结构的SM2密文
     */
    public static byte[] sm2FormatEncryptedASN1Bytes(byte[] rawBytes) throws PKIException {
        // Already-ASN.1 input passes through, so calling this twice gives the same result.
        if (parse(rawBytes) != null) {
            return rawBytes;
        }
        // Needs at least 97 bytes: 64 for the coordinates, 32 for the hash and one or more cipher
        // bytes. For example, 96 bytes or null throw PKIException.
        if (rawBytes == null || rawBytes.length <= 96) {
            throw new PKIException("Invalid SM2 encrypted data");
        }
        try {
            ASN1EncodableVector vector = new ASN1EncodableVector();
            // Signum 1 keeps coordinates with the top bit set positive in their DER INTEGER.
            vector.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rawBytes, 0, 32))));
            vector.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rawBytes, 32, 64))));
            // Bytes 64 to 95 become the hash and the rest the cipher. A 112-byte input, for
            // example, gives 16 cipher bytes.
            vector.add(new DEROctetString(Arrays.copyOfRange(rawBytes, 64, 96)));
            vector.add(new DEROctetString(Arrays.copyOfRange(rawBytes, 96, rawBytes.length)));
            return new DERSequence(vector).getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new PKIException("SM2 encrypted data encoding failure", e);
        }
    }

    private static ASN1Sequence parse(byte[] data) {
        try {
            ASN1Primitive primitive = ASN1Primitive.fromByteArray(data);
            // The input must re-encode identically, so non-DER encodings are treated as raw and
            // not as ASN.1.
            if (!(primitive instanceof ASN1Sequence) || !Arrays.areEqual(primitive.getEncoded(), data)) {
                return null;
            }
            ASN1Sequence sequence = (ASN1Sequence) primitive;
            // Only exactly INTEGER, INTEGER, OCTET STRING, OCTET STRING qualifies. For example, a
            // two-INTEGER signature sequence returns null here.
            if (sequence.size() == 4 && sequence.getObjectAt(0) instanceof ASN1Integer
                    && sequence.getObjectAt(1) instanceof ASN1Integer
                    && sequence.getObjectAt(2) instanceof ASN1OctetString
                    && sequence.getObjectAt(3) instanceof ASN1OctetString) {
                return sequence;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
