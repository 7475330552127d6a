/*
 * Acts as an ASN.1 OCTET STRING whose content is the encryption of a file, produced while encoding
 * instead of being held in memory. encodedLength predicts the ciphertext size from the file size
 * and the algorithm. encode writes the tag and that length, then encryptFile streams the file
 * through a native (JNI) or BouncyCastle cipher chosen by substrings of the mechanism type. Only
 * DESede and RC4 mechanisms are handled.
 */
package cfca.sadk.envelope.rsa;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.util.BigFileCipherUtil;
import cfca.sadk.lib.crypto.jni.JNISymAlg;
import cfca.sadk.org.bouncycastle.asn1.ASN1OutputStream;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.ASN1StreamedPrimitive;
import cfca.sadk.org.bouncycastle.asn1.BERTags;
import cfca.sadk.org.bouncycastle.crypto.BlockCipher;
import cfca.sadk.org.bouncycastle.crypto.StreamCipher;
import cfca.sadk.org.bouncycastle.crypto.engines.DESedeEngine;
import cfca.sadk.org.bouncycastle.crypto.engines.RC4Engine;

import java.io.File;
import java.io.IOException;

/**
 * Class: RSAEncryptedInputStream
 * <p>
 * ASN.1 description:
 *
 * <pre>
 *       EncryptedContent ::= OCTET STRING
 * </pre>
 */
public class RSAEncryptedInputStream extends ASN1StreamedPrimitive {
    private File file = null;
    private byte[] key = null;
    private Mechanism contentEncryptionAlg = null;
    // encrypted content length, computed in encodedLength()
    private long totalLength;
    // the flag of whether use jni
    private boolean useJNIFlag = false;

    public RSAEncryptedInputStream() {
    }

    /**
     * No parsing is done: the argument is returned only if it already is this type, and anything
     * else, null included, gives null.
     */
    public static RSAEncryptedInputStream getInstance(Object obj){
        if(obj!=null&&obj instanceof RSAEncryptedInputStream){
            return (RSAEncryptedInputStream)obj;
        }
        return null;
    }

    public RSAEncryptedInputStream(boolean useJNIFlag, File file, byte[] key, Mechanism contentEncryptionAlg) throws PKIException {
        this.useJNIFlag = useJNIFlag;
        this.file = file;
        // File.length() is 0 for a missing file as well as an empty one, so both are rejected
        // here; a null file throws NullPointerException.
        if (file.length() == 0) {
            throw new PKIException("source file is empty!");
        }
        this.key = key;
        this.contentEncryptionAlg = contentEncryptionAlg;
    }

    @Override
    public int hashCode() {
        // Constant hash, and asn1Equals below always answers false, so no two instances ever
        // compare equal.
        return 0;
    }

    @Override
    public boolean isConstructed() {
        return false;
    }

    @Override
    public int encodedLength() throws IOException {
        if (contentEncryptionAlg.getMechanismType().indexOf("DESede") != -1) {
            long srcLength = file.length();
            // Takes the size mod 8, so the DESede length is the next multiple of 8 strictly above
            // the size. A 20-byte file has a remainder of 4 and gives 24. A 16-byte file has a
            // remainder of 0 and still gives 24, adding one full padding block. CBC and ECB share
            // this formula.
            long padd = srcLength & 0x07;
            totalLength = srcLength + 8 - padd;
        } else if (contentEncryptionAlg.getMechanismType().indexOf("RC4") != -1) {
            totalLength = file.length();
        } else {
            throw new IOException("can not support this algorithm:" + contentEncryptionAlg);
        }
        // One tag byte, then the length field as sized by calculateBodyLength, then the content.
        return 1 + calculateBodyLength((int) totalLength) + (int) totalLength;
    }

    @Override
    public void encode(ASN1OutputStream out) {
        try {
            // totalLength is computed in encodedLength(), which a BER encoding does not call
            encodedLength();
            write(out, BERTags.OCTET_STRING);
            // The declared length comes from the formula above, so it matches the stream only if
            // encryptFile writes exactly that many bytes.
            writeLength(out, totalLength);
            encryptFile(key, contentEncryptionAlg, out);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // encode declares no checked exceptions, so checked failures are wrapped while runtime
            // ones pass through unchanged.
            throw new IllegalStateException("encrypt envelope content failed: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean asn1Equals(ASN1Primitive o) {
        return false;
    }

    /**
     * encrypts the source file into the output stream, using JNI or BC engines.
     *
     * @param key          key bytes
     * @param algName      cipher mechanism
     * @param out          output stream
     */
    private void encryptFile(byte[] key,
                             Mechanism algName,
                             ASN1OutputStream out) throws Exception {

        BlockCipher cipherEngine = null;
        String type = algName.getMechanismType();
        // The CBC test runs before the ECB test, and a DESede type naming neither reaches the
        // final else and throws, even though encodedLength accepted it.
        if (type.indexOf("DESede") != -1 && algName.getMechanismType().indexOf("CBC") !=
                -1) {
            // Only the CBC branch reads an IV, so the mechanism's parameter must be a CBCParam
            // here; ECB and RC4 pass null.
            CBCParam param = (CBCParam) algName.getParam();
            if(useJNIFlag){
                BigFileCipherUtil.bigFileEncrypt_JNI(JNISymAlg.NID_des_ede3_cbc, key, param.getIv(),
                        file, out);
            } else {
                cipherEngine = new DESedeEngine();
                BigFileCipherUtil.bigFileBlockEncrypt(key, cipherEngine,
                        param, file, out);
            }
        } else if (type.indexOf("DESede") != -1 && algName.getMechanismType().indexOf("ECB") !=
                -1) {
            if(useJNIFlag){
                BigFileCipherUtil.bigFileEncrypt_JNI(JNISymAlg.NID_des_ede3_ecb, key, null,
                        file, out);
            } else {
                cipherEngine = new DESedeEngine();
                BigFileCipherUtil.bigFileBlockEncrypt(key, cipherEngine,null,
                        file, out);
            }
        } else if (type.indexOf("RC4") != -1) {
            if(useJNIFlag){
                BigFileCipherUtil.bigFileEncrypt_JNI(JNISymAlg.NID_rc4, key, null,
                        file, out);
            } else {
                StreamCipher rc4Engine = new RC4Engine();
                BigFileCipherUtil.bigFileRC4Encrypt(key, rc4Engine, file, out);
            }
        } else {
            throw new Exception("can not support this algorithm to encrypt:" + algName.getMechanismType());
        }
    }
}
