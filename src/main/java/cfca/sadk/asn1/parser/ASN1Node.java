/*
 * Records where an ASN.1 element lies in a file: its start, where its value begins, the value
 * length and where the whole element ends, plus its parsed children. This lets the content be read
 * later straight from the file. EnvelopFileParser builds these nodes, and BigFileCipherUtil walks
 * getContentSegments to stream the ciphertext.
 */
package cfca.sadk.asn1.parser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件中的一个ASN.1节点：只记录位置，内容留在文件中
 */
public class ASN1Node {

    /** 子节点（构造类型） */
    public final List<ASN1Node> childNodes = new ArrayList<ASN1Node>();
    /** 节点所在的文件 */
    public final File f;

    final int tag;
    final long offset;
    final long valueOffset;
    final long valueLength;
    final long endOffset;

    ASN1Node(File f, int tag, long offset, long valueOffset, long valueLength, long endOffset) {
        this.f = f;
        this.tag = tag;
        this.offset = offset;
        this.valueOffset = valueOffset;
        this.valueLength = valueLength;
        this.endOffset = endOffset;
    }

    public boolean isConstructed() {
        // Bit 0x20 of the identifier octet is the BER constructed flag. For example, 0x30
        // (SEQUENCE) is constructed, while 0x04 (OCTET STRING) is not.
        return (tag & 0x20) != 0;
    }

    /**
     * @return 节点的完整编码（标签、长度和值）
     */
    public byte[] getData() throws IOException {
        // The whole encoding is read into memory, and its size is cast to int, so it only fits
        // nodes that fit in one array.
        byte[] data = new byte[(int) (endOffset - offset)];
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            raf.seek(offset);
            raf.readFully(data);
        } finally {
            raf.close();
        }
        return data;
    }

    /**
     * @return 内容在文件中的各段{起点, 长度}：基本类型为其值，构造类型（分段的OCTET STRING）为各子节点的段
     */
    public List<long[]> getContentSegments() {
        List<long[]> segments = new ArrayList<long[]>();
        // A constructed node adds no range of its own, only its children's, so the headers of
        // inner pieces are skipped. Pieces with values at 100..199 and 210..259 yield {100,100}
        // and {210,50}.
        if (!isConstructed()) {
            segments.add(new long[] { valueOffset, valueLength });
        }
        for (ASN1Node child : childNodes) {
            segments.addAll(child.getContentSegments());
        }
        return segments;
    }
}
