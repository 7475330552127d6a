/*
 * Scans an enveloped-data file with random access, building an ASN1Node tree of tags, offsets and
 * lengths without loading values. It then picks out the recipient-infos SET and the
 * encrypted-content-info SEQUENCE for later decryption. parser must run before the getters, which
 * return null until it succeeds. The file is open only while parsing, but the nodes keep the File
 * so BigFileCipherUtil can reopen it.
 */
package cfca.sadk.asn1.parser;

import cfca.sadk.algorithm.common.PKIException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * 数字信封文件的解析：只读各节点的标签和长度，不把密文读入内存。
 * ContentInfo{contentType, [0] EnvelopedData{version, [0]originatorInfo?, recipientInfos SET,
 * encryptedContentInfo SEQUENCE, ...}}
 */
public class EnvelopFileParser {

    private final File file;
    /**
     * This and encrypted_node are set only by parser and stay null until a parse succeeds.
     */
    private ASN1Node receiver_node;
    private ASN1Node encrypted_node;

    public EnvelopFileParser(File file) {
        this.file = file;
    }

    /**
     * 解析文件，找出接收者信息集合与加密内容信息
     */
    public void parser() throws PKIException {
        try {
            // The file is closed as soon as the tree is built, before the structure checks run.
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            ASN1Node root;
            try {
                root = parse(raf, 0);
            } finally {
                raf.close();
            }
            // The root must be a SEQUENCE with at least two children, and its second child (the
            // explicit [0]) must have a child, which is taken as the EnvelopedData.
            if (root.tag != 0x30 || root.childNodes.size() < 2 || root.childNodes.get(1).childNodes.isEmpty()) {
                throw new PKIException("EnvelopFileParser failure: not a ContentInfo");
            }
            ASN1Node envelopedData = root.childNodes.get(1).childNodes.get(0);
            // The first SET is taken as recipientInfos, which skips the version and any [0]
            // originatorInfo. The first SEQUENCE after it is encryptedContentInfo. A SEQUENCE that
            // appears before any SET is ignored.
            for (ASN1Node node : envelopedData.childNodes) {
                if (receiver_node == null && node.tag == 0x31) {
                    receiver_node = node;
                } else if (receiver_node != null && node.tag == 0x30) {
                    encrypted_node = node;
                    break;
                }
            }
            // With fewer than three children there is no encrypted-content node for decryption to
            // stream, so parsing fails.
            if (encrypted_node == null || encrypted_node.childNodes.size() < 3) {
                throw new PKIException("EnvelopFileParser failure: not an EnvelopedData");
            }
        } catch (PKIException e) {
            // PKIExceptions pass through unchanged to keep their message. Other failures, such as
            // an EOFException from a truncated file, are wrapped with the file path.
            throw e;
        } catch (Exception e) {
            throw new PKIException("EnvelopFileParser failure: " + file, e);
        }
    }

    public ASN1Node getReceiver_node() {
        return receiver_node;
    }

    public ASN1Node getEncrypted_node() {
        return encrypted_node;
    }

    // 解析offset处的节点；构造类型递归解析其子节点，基本类型只记录位置
    private ASN1Node parse(RandomAccessFile raf, long offset) throws IOException {
        raf.seek(offset);
        int tag = read(raf);
        // Low bits of 0x1F mark a multi-byte tag, whose following bytes continue while their high
        // bit is set. Only the first octet is kept, so its class and constructed bits still work.
        if ((tag & 0x1F) == 0x1F) {
            int b;
            do {
                b = read(raf);
            } while ((b & 0x80) != 0);
        }
        // Below 0x80 is short form (0x25 means 37). Exactly 0x80 is indefinite and leaves -1.
        // Above 0x80, the low bits count the length bytes that follow, so 0x82 0x01 0x00 means
        // 256.
        int first = read(raf);
        long length = -1;
        if (first < 0x80) {
            length = first;
        } else if (first > 0x80) {
            length = 0;
            for (int i = 0; i < (first & 0x7F); i++) {
                length = (length << 8) | read(raf);
            }
        }
        long valueOffset = raf.getFilePointer();
        // Only a constructed node can use indefinite length, because its end is found from the
        // end-of-contents marker.
        if (length < 0 && (tag & 0x20) == 0) {
            throw new IOException("indefinite length for a primitive node at " + offset);
        }
        if ((tag & 0x20) == 0) {
            // A primitive value must end inside the file, so a corrupt length fails here rather
            // than later, during decryption.
            if (valueOffset + length > raf.length()) {
                throw new EOFException("node at " + offset + " runs past the end of the file");
            }
            return new ASN1Node(file, tag, offset, valueOffset, length, valueOffset + length);
        }
        List<ASN1Node> children = new ArrayList<ASN1Node>();
        long position = valueOffset;
        // For a definite length, children are parsed until the value end. For an indefinite
        // length, parsing stops when two zero bytes appear at a child boundary.
        while (length < 0 ? !endOfContents(raf, position) : position < valueOffset + length) {
            ASN1Node child = parse(raf, position);
            children.add(child);
            position = child.endOffset;
        }
        // A child running past the declared end means the lengths disagree, so the file is
        // rejected.
        if (length >= 0 && position != valueOffset + length) {
            throw new IOException("invalid length of the node at " + offset);
        }
        // For indefinite length, the two end-of-contents bytes belong to this node, so its end
        // lies two past the last child, and its valueLength is the children's total.
        long end = length < 0 ? position + 2 : position;
        ASN1Node node = new ASN1Node(file, tag, offset, valueOffset, position - valueOffset, end);
        node.childNodes.addAll(children);
        return node;
    }

    private static boolean endOfContents(RandomAccessFile raf, long position) throws IOException {
        raf.seek(position);
        // && short-circuits, so a non-zero first byte stops after one read. parse seeks again
        // itself, so these reads do not disturb the next child.
        return read(raf) == 0 && read(raf) == 0;
    }

    private static int read(RandomAccessFile raf) throws IOException {
        int b = raf.read();
        // RandomAccessFile.read returns -1 at end of file. Turning that into EOFException keeps -1
        // out of the tag and length arithmetic.
        if (b < 0) {
            throw new EOFException("unexpected end of the envelope file");
        }
        return b;
    }
}
