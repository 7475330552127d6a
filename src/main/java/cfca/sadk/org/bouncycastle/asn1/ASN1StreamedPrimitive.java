/*
 * Sits in the BouncyCastle asn1 package so it can override ASN1Primitive's encoding methods and
 * reach ASN1OutputStream's write methods. Its public static helpers pass that access on to
 * subclasses in other packages. Subclasses produce their content while encoding, and writeLength
 * accepts lengths beyond int.
 */
package cfca.sadk.org.bouncycastle.asn1;

import java.io.IOException;

/**
 * 流式编码的ASN.1对象的基类：在BouncyCastle的包内，开放ASN1Primitive的编码方法与
 * ASN1OutputStream的写入方法，供内容在编码时才生成的对象（如大文件信封的密文）使用
 */
public abstract class ASN1StreamedPrimitive extends ASN1Primitive {

    @Override
    public abstract boolean isConstructed();

    @Override
    public abstract int encodedLength() throws IOException;

    @Override
    public abstract void encode(ASN1OutputStream out) throws IOException;

    @Override
    public abstract boolean asn1Equals(ASN1Primitive o);

    /**
     * @return 长度字段的字节数
     */
    public static int calculateBodyLength(int length) {
        // Delegates to StreamUtil, which gives the size of the length field for a body of this
        // many bytes.
        return StreamUtil.calculateBodyLength(length);
    }

    public static void write(ASN1OutputStream out, int b) throws IOException {
        out.write(b);
    }

    /**
     * 写DER长度字段；长度可超出int范围（大文件的密文）
     */
    public static void writeLength(ASN1OutputStream out, long length) throws IOException {
        // Lengths up to 127 use the one-byte short form. Longer lengths write 0x80 plus the byte
        // count, then the length big-endian. For example, 300 gives 0x82 0x01 0x2C.
        if (length > 127) {
            int size = 1;
            for (long val = length; (val >>>= 8) != 0;) {
                size++;
            }
            out.write(size | 0x80);
            for (int i = (size - 1) * 8; i >= 0; i -= 8) {
                // Shifts by multiples of 8 from the top byte down. The write keeps only the low 8
                // bits of each shifted value.
                out.write((int) (length >> i));
            }
        } else {
            out.write((int) length);
        }
    }

    public static void write(ASN1OutputStream out, byte[] bytes, int offset, int length) throws IOException {
        out.write(bytes, offset, length);
    }
}
