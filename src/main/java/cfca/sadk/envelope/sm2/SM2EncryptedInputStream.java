/*
 * Presents a plaintext file as an ASN.1 OCTET STRING whose content is the file's SM4 ciphertext,
 * computed only when encode runs. The constructor fixes the declared body length up front, and
 * encode writes the tag, that length, then streams the file's encryption, so the header must match
 * the bytes the cipher utility emits.
 */
package cfca.sadk.envelope.sm2;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM4Engine;
import cfca.sadk.algorithm.util.BigFileCipherUtil;
import cfca.sadk.lib.crypto.jni.JNISymAlg;
import cfca.sadk.org.bouncycastle.asn1.ASN1OutputStream;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.ASN1StreamedPrimitive;
import cfca.sadk.org.bouncycastle.asn1.BERTags;
import cfca.sadk.org.bouncycastle.crypto.BlockCipher;

import java.io.File;
import java.io.IOException;

public class SM2EncryptedInputStream extends ASN1StreamedPrimitive {
	private File file;

	private byte[] key;

	private Mechanism contentEncryptionAlg;

	private long length;

	private boolean useJNIFlag = false;

	public SM2EncryptedInputStream() {

	}

	/**
	 * Returns the argument itself when it already has this type; any other object, or null, yields
	 * null rather than a conversion.
	 */
	public static SM2EncryptedInputStream getInstance(Object obj) {
		if (obj != null && obj instanceof SM2EncryptedInputStream) {
			return (SM2EncryptedInputStream) obj;
		}
		return null;
	}

	public SM2EncryptedInputStream(boolean useJNIFlag, File file, byte[] key, Mechanism contentEncryptionAlg)
			throws PKIException {
		this.useJNIFlag = useJNIFlag;
		this.file = file;
		this.key = key;
		this.contentEncryptionAlg = contentEncryptionAlg;
		long srcLength = file.length();
		if (srcLength == 0) {
			throw new PKIException("source file is empty!");
		} else {
			// length of the PKCS7-padded ciphertext
			long padd = srcLength & 0x0F;
			// Rounds up to the next multiple of 16 and adds a whole block when already aligned: 20
			// bytes give 32, 32 bytes give 48.
			this.length = (srcLength + 16 - padd);
		}
	}

	public int hashCode() {
		return 0;
	}

	@Override
	public boolean isConstructed() {
		return false;
	}

	@Override
	public int encodedLength() throws IOException {
		// One tag byte, then the length octets for the body size, then the body itself.
		return 1 + calculateBodyLength((int) length) + (int) length;
	}

	@Override
	public void encode(ASN1OutputStream out) {
		try {
			write(out, BERTags.OCTET_STRING);
			writeLength(out, length);
			encryptFile(key, contentEncryptionAlg, out);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("encrypt envelope content failed: " + e.getMessage(), e);
		}
	}

	@Override
	public boolean asn1Equals(ASN1Primitive o) {
		return false;
	}

	private void encryptFile(byte[] key, Mechanism algName, ASN1OutputStream out) throws Exception {

		BlockCipher cipher = null;
		// Chosen by substring: a type containing SM4 and CBC takes the IV from its CBCParam and
		// uses the native path when the flag is set, while SM4 with ECB always uses the Java
		// SM4Engine with no parameters.
		if (algName.getMechanismType().indexOf("SM4") != -1 && algName.getMechanismType().indexOf("CBC") != -1) {
			CBCParam param = (CBCParam) algName.getParam();
			if (useJNIFlag) {
				BigFileCipherUtil.bigFileEncrypt_JNI(JNISymAlg.NID_ChinaSM4_CBC, key, param.getIv(), file, out);
			} else {
				cipher = new SM4Engine();
				BigFileCipherUtil.bigFileBlockEncrypt(key, cipher, param, file, out);
			}

		} else if (algName.getMechanismType().indexOf("SM4") != -1 && algName.getMechanismType().indexOf("ECB") != -1) {
			cipher = new SM4Engine();
			BigFileCipherUtil.bigFileBlockEncrypt(key, cipher, null, file, out);
		} else {
			throw new Exception("can not support this algorithm to encrypt:" + algName.getMechanismType());
		}
	}

}
