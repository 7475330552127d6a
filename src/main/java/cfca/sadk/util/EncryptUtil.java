/*
 * Static helpers that encrypt and decrypt byte arrays, strings, files and streams with triple DES,
 * SM4, SM2 and RSA. The symmetric paths get their IV and key in one of three ways: from a
 * 64-character hex password (8-byte IV, then a 24-byte DESede key), from an SM3 hash of a text
 * password (16-byte IV, then a 16-byte SM4 key), or directly from the caller. They then run a
 * Bouncy Castle CBC cipher with PKCS7 padding, either over a whole array or chunk by chunk through
 * bigFileBlockEncrypt. The asymmetric paths pass the work to the caller's Session, reformat SM2
 * output through sm2FormatEncrypted64Bytes, and Base64-encode the result; the matching decrypt
 * paths Base64-decode before calling the Session. The public methods log entry and exit at debug
 * level, rethrow a PKIException unchanged, and wrap any other Throwable in a new PKIException that
 * carries the method name.
 */
package cfca.sadk.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.algorithm.sm2.SM4Engine;
import cfca.sadk.algorithm.util.RSAAndItsCloseSymAlgUtil;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.crypto.BlockCipher;
import cfca.sadk.org.bouncycastle.crypto.engines.DESedeEngine;
import cfca.sadk.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cfca.sadk.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithIV;
import cfca.sadk.org.bouncycastle.util.io.Streams;
import cfca.sadk.system.FileHelper;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.system.SM2OutputFormat;
import cfca.sadk.system.global.FileAndBufferConfig;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Every member is static and no instance is ever needed. The logger is the only shared state, and
 * the static initializer below assigns it once.
 */
public class EncryptUtil {

	/**
	 * Shared by every method for the entry, exit and failure messages. Each debug message is built
	 * only inside an isDebugEnabled check, so the dump strings cost nothing when debug logging is
	 * off.
	 */
	static final Logger	logger;

	static {
		// Runs once when the class is loaded, before the logger field is assigned, so the debugger
		// setup is already done when LoggerFactory is first asked for this class's logger.
		SADKDebugger.setDebugger();
		logger = LoggerFactory.getLogger(EncryptUtil.class);
	}

	/**
	 * 
	 * <p>
	 * 方法名称：isHex，设为private，外部不可访问
	 * <p>
	 * 功能说明：判断字符串是否为Hex字串。不是Hex字串(或为null)返回false
	 * <p>
	 * 方法参数：@param text
	 * 方法参数：@return
	 * <p>
	 * 返回类型：boolean
	 */

	private static boolean isHex(String text) {
		if (logger.isDebugEnabled()) {
			logger.debug("isHex::>>>>>>Running");
		}
		// Lowercases the text and then requires every character to fall in 0-9 or a-f, so "3F" and
		// "3f" both pass and "3g" fails. For null the result is false. For an empty string the
		// loop never runs and the result stays true. The callers here also require a length of 64,
		// which rejects the empty string.
		boolean isHexText = true;
		if (text != null) {
			isHexText = true;
			// Lowercasing first means a single pair of ranges covers both cases of the hex
			// letters, so A-F pass the test without a separate check.
			String lowStr = text.toLowerCase();
			int len = lowStr.length();
			for (int i = 0; i < len; i++) {
				if (!((lowStr.charAt(i) >= '0' && lowStr.charAt(i) <= '9') || (lowStr
						.charAt(i) >= 'a' && lowStr.charAt(i) <= 'f'))) {
					isHexText = false;
					break;
				}
			}
		} else {
			isHexText = false;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("isHex::<<<<<<Finished: isHexText=" + isHexText);
		}
		return isHexText;
	}

	/**
	 * Turns a hex string into bytes, two characters per byte, high nibble first. Tracing "3f": '3'
	 * minus '0' gives 3, 'f' minus ('a' - 10), which is 102 minus 87, gives 15, and (3 << 4) | 15
	 * gives 0x3f. Characters are not validated here, so callers must run isHex first.
	 */
	private static byte[] HexToByte(String text)
			throws UnsupportedEncodingException {
		if (logger.isDebugEnabled()) {
			logger.debug("HexToByte::>>>>>>Running");
		}
		// Works on the lowercased UTF-8 bytes. For hex digits these are the same single ASCII
		// bytes, so each character maps to exactly one array slot, and subtracting ('a' - 10) is
		// correct for the letters.
		byte[] lowerData = text.toLowerCase().getBytes("UTF-8");
		int len = lowerData.length;

		byte[] workData = null;
		byte[] resultData = null;
		// Every caller in this class first checks for exactly 64 hex characters, so the length is
		// even when called from here and the clone branch below is the one that runs.
		if (len % 2 == 1) {
			len++;
			workData = new byte[len];
			workData[0] = 0;
			System.arraycopy(lowerData, 0, workData, 1, len - 1);
		} else {
			// A copy is needed because the loop below turns each character into its nibble value
			// in place. The clone keeps that change off the lowerData array.
			workData = lowerData.clone();
		}

		// Two hex characters make one byte, so a 64-character password yields 32 bytes. That is
		// exactly the 8 IV bytes plus the 24 key bytes that the DES3 paths copy out.
		int resultDataLen = len / 2;
		resultData = new byte[resultDataLen];

		// Steps through pairs. Each character is replaced in place by its 0-15 value: digits by
		// subtracting '0', letters by subtracting ('a' - 10), so 'a' becomes 10 and 'f' becomes
		// 15.
		for (int i = 0; i < len; i = i + 2) {
			if (workData[i] >= '0'
					&& workData[i] <= '9')
				workData[i] -= '0';
			else
				workData[i] -= ('a' - 10);
			if (workData[i+1] >= '0'
					&& workData[i+1] <= '9')
				workData[i+1] -= '0';
			else
				workData[i+1] -= ('a' - 10);
			// The even-indexed character supplies the high nibble and the odd one the low nibble.
			// Pair i is stored at index i/2, so characters 62 and 63 fill byte 31 of a 32-byte
			// result.
			byte datum = (byte)((workData[i] << 4) | (workData[i + 1]));
			resultData[i/2] = datum;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("HexToByte::<<<<<<Finished: returnBytes="
					+ SADKDebugger.dump(resultData));
		}
		return resultData;
	}

	/**
	 * Runs DESede/CBC/PKCS7Padding with the IV and key both taken from the hex password, and
	 * encrypts or decrypts depending on encryptFlag. Callers must already have checked that the
	 * password is 64 hex characters; otherwise the array copies below fail and are reported as a
	 * wrapped PKIException.
	 */
	private static byte[] doWithPWD(byte[] data, String pwd, boolean encryptFlag)
			throws Exception {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("doWithPWD::>>>>>>Running");
			buffer.append("\n data: ");
			buffer.append(SADKDebugger.dump(data));
			buffer.append("\n pwd: ");
			buffer.append(SADKDebugger.dump(pwd));
			buffer.append("\n encryptFlag: " + encryptFlag);
			logger.debug(buffer.toString());
		}

		try {
			// For a 64-character password this gives 32 bytes. Bytes 0 to 7 become the CBC IV and
			// bytes 8 to 31 the 24-byte three-key DESede key, so both sides of a message must use
			// the same password string.
			byte[] ivKey = HexToByte(pwd);

			// 用默认的des3做加解密：前8字节为IV，后24字节为密钥
			Mechanism algName = new Mechanism("DESede/CBC/PKCS7Padding");

			byte[] iv = new byte[8];
			byte[] key = new byte[24];
			System.arraycopy(ivKey, 0, iv, 0, 8);
			// The source offset 8 skips the IV bytes. Taking 24 bytes from offset 8 ends exactly
			// at byte 31, the last byte a 64-character password produces.
			System.arraycopy(ivKey, 8, key, 0, 24);

			// Attaches the IV to the mechanism, and RSAAndItsCloseSymAlgUtil reads it from there.
			// Without it the CBC cipher would have no IV taken from the password.
			algName.setParam(new CBCParam(iv));
			byte[] returnBytes = null;
			if (encryptFlag) {
				//加密
				logger.debug("doWithPWD::::::::Encrypt");
				// The two branches differ only in the second boolean, which is true for the
				// encrypt call and false for the decrypt call. The key and mechanism are
				// identical, so a message encrypted here decrypts only with the same password.
				returnBytes = RSAAndItsCloseSymAlgUtil.crypto(false, true, key,
						data, algName);
			} else {
				//解密
				logger.debug("doWithPWD::::::::Decrypt");
				returnBytes = RSAAndItsCloseSymAlgUtil.crypto(false, false,
						key, data, algName);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("doWithPWD::<<<<<<Finished: returnBytes="
						+ SADKDebugger.dump(returnBytes));
			}

			return returnBytes;
		} catch (PKIException e) {
			// A PKIException from the crypto call is logged and passed on as it is. Any other
			// Throwable, such as an index error from a short password, is logged and wrapped with
			// the "doWithPWD Failure" prefix.
			if (logger.isErrorEnabled()) {
				logger.error("doWithPWD::<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("doWithPWD::<<<<<<Failure", e);
			}
			throw new PKIException("doWithPWD Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * Same DESede/CBC/PKCS7Padding operation as doWithPWD, but the IV and key come from the caller
	 * as raw bytes instead of being derived from a hex password.
	 */
	private static byte[] doDES3WithCBC(byte[] data, byte[] iv, byte[] key,
			boolean ifEncrypt) throws Exception {

		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("doDES3WithCBC::>>>>>>Running");
			buffer.append("\n data: ");
			buffer.append(SADKDebugger.dump(data));
			buffer.append("\n iv: ");
			buffer.append(SADKDebugger.dump(iv));
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n ifEncrypt: " + ifEncrypt);
			logger.debug(buffer.toString());
		}

		try {
			// Enforces the DESede sizes before any work is done: an 8-byte IV, which is one DES
			// block, and a 24-byte three-key key. A 16-byte two-key value is rejected here with a
			// PKIException.
			if (iv.length != 8 || key.length != 24) {
				throw new PKIException(
						"iv.length must be 8 bytes and key.length must be 24 bytes!");
			}

			Mechanism algName = new Mechanism("DESede/CBC/PKCS7Padding");
			// The IV travels inside the Mechanism parameter, as in doWithPWD. Changing the
			// mechanism string would change the padding and mode used on both the encrypt and the
			// decrypt side.
			algName.setParam(new CBCParam(iv));
			byte[] returnBytes = null;
			if (ifEncrypt) {
				//加密
				logger.debug("doDES3WithCBC::::::::Decrypt");
				returnBytes = RSAAndItsCloseSymAlgUtil.crypto(false, true, key,
						data, algName);
			} else {
				//解密
				logger.debug("doDES3WithCBC::::::::Decrypt");
				returnBytes = RSAAndItsCloseSymAlgUtil.crypto(false, false, key,
						data, algName);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("doDES3WithCBC::<<<<<<Finished: returnBytes="
						+ SADKDebugger.dump(returnBytes));
			}

			return returnBytes;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("doDES3WithCBC::<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("doDES3WithCBC::<<<<<<Failure", e);
			}
			throw new PKIException("doDES3WithCBC Failure: " + e.getMessage(),
					e);
		}
	}

	/**
	 * <p>
	 * 方法名称：encryptMessageByDES3
	 * <p>
	 * 功能说明：根据密码,用des加密明文消息.采用CBC模式
	 * <p>
	 * 方法参数：@param sourceData 明文消息
	 * 方法参数：@param password 密码(64个字符的16进制串,即32个字节)
	 * 方法参数：@return
	 * <p>
	 * 返回类型：String Base64后的密文消息
	 * @throws PKIException 
	 */
	public static String encryptMessageByDES3(String sourceData, String password) throws PKIException {
		// Encrypts a text message with a 64-character hex password and returns Base64 text. It
		// pairs with decryptMessageByDES3(String, String), which decodes Base64, decrypts, and
		// decodes the result as UTF-8.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptMessageByDES3>>>>>>Running");
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n password: ");
			buffer.append(SADKDebugger.dump(password));
			logger.debug(buffer.toString());
		}

		try {
			// isHex runs first because isHex(null) is false. The short-circuit OR then throws the
			// PKIException before password.length() could be called on null.
			if (!isHex(password) || password.length()!= 64) {
				throw new PKIException(
						"encryptMessageByDES3 Failure: the pwd is not hex string or length is not 64!");
			}
			// Fixing UTF-8 here, and in the matching decrypt, keeps the round trip independent of
			// the platform default charset; for example, non-ASCII text survives encrypt and
			// decrypt unchanged.
			byte[] sourceData_utf8 = sourceData.getBytes("UTF-8"); //使用utf-8编码

			byte[] encryptData = doWithPWD(sourceData_utf8, password, true);

			// Base64 output is plain ASCII, so decoding it as UTF-8 gives the same characters. The
			// returned String can be passed straight back to decryptMessageByDES3.
			String base64EncryptText = new String(Base64.encode(encryptData),
					"UTF-8");

			if (logger.isDebugEnabled()) {
				logger.debug("encryptMessageByDES3::<<<<<<Finished: base64EncryptText="
						+ SADKDebugger.dump(base64EncryptText));
			}

			//返回utf-8格式的字符串
			return base64EncryptText; 

		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageByDES3<<<<<<Failure", e);
			}
			throw e; 
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageByDES3<<<<<<Failure", e);
			}
			throw new PKIException("encryptMessageByDES3 Failure: " + e.getMessage(),
					e); 
		}

	}

	/**
	 * 
	 * <p>
	 * 方法名称：encryptMessageBySM2
	 * <p>
	 * 功能说明：
	 * <p>
	 * 方法参数：@param sourceData 明文消息
	 * 方法参数：@param certFilePath 加密用证书
	 * 方法参数：@return 
	 * <p>
	 * 返回类型：byte[] Base64编码的加密结果。不支持HEX。
	 * 
	 */
	public static byte[] encryptMessageBySM2(byte[] sourceData,
			String certFilePath, Session session) throws PKIException {
		// Builds an X509Cert from the file path, requires its public key to be an SM2PublicKey,
		// and encrypts through encryptForECITIC. The result is Base64 bytes after the SM2 output
		// reformatting.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptMessageBySM2>>>>>>Running");
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n certFilePath: ");
			buffer.append(SADKDebugger.dump(certFilePath));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			// The certificate is read from the path on every call. Callers that encrypt many
			// messages for the same recipient can use the X509Cert overload to avoid reading it
			// again.
			X509Cert x509Cert = new X509Cert(certFilePath);
			PublicKey pubKey = x509Cert.getPublicKey();

			SM2PublicKey sm2PubKey = null;
			// A certificate holding an RSA or other non-SM2 key is rejected here with a
			// PKIException, before any Session call is made.
			if (!(pubKey instanceof SM2PublicKey)) {
				throw new PKIException(
						"encryptMessageBySM2 Failure: key is not SM2Publickey, SM2Publickey expected!");
			}
			sm2PubKey = (SM2PublicKey) pubKey;

			// The "SM2" mechanism type is what makes sm2FormatEncrypted64Bytes reformat the
			// Session output. Any other type would leave the raw bytes unchanged.
			Mechanism mechanism = new Mechanism("SM2");

			byte[] base64EncryptBytes = encryptForECITIC(mechanism,
					sm2PubKey, sourceData, session);

			if (logger.isDebugEnabled()) {
				logger.debug("encryptMessageBySM2<<<<<<Finished: base64EncryptBytes="
						+ SADKDebugger.dumpBase64(base64EncryptBytes));
			}

			return base64EncryptBytes;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageBySM2<<<<<<Failure", e);
			}

			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageBySM2<<<<<<Failure", e);
			}
			throw new PKIException("encryptMessageBySM2 Failure: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * 
	 * <p>
	 * 功能说明：
	 * <p>
	 * 方法参数：@param sourceData 明文消息
	 * 方法参数：@param x509Cert 加密用证书
	 * 方法参数：@return 
	 * <p>
	 * 返回类型：byte[] Base64编码的加密结果。不支持HEX。
	 * @throws PKIException 
	 * 
	 */
	public static byte[] encryptMessageBySM2(byte[] sourceData,
			X509Cert x509Cert, Session session) throws PKIException {
		// Same flow as the path overload, without reading a certificate. The public key is taken
		// from the given X509Cert object and must be an SM2PublicKey.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptMessageBySM2>>>>>>Running");
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n x509Cert: ");
			buffer.append(SADKDebugger.dump(x509Cert));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			// A null x509Cert causes a NullPointerException here, which the Throwable handler
			// below wraps in a PKIException.
			PublicKey pubKey = x509Cert.getPublicKey();

			SM2PublicKey sm2PubKey = null;
			if (!(pubKey instanceof SM2PublicKey)) {
				throw new PKIException(
						"encryptMessageBySM2 Failure: key is not SM2Publickey, SM2Publickey expected!");
			}
			sm2PubKey = (SM2PublicKey) pubKey;

			Mechanism mechanism = new Mechanism("SM2");
			
			byte[] base64EncryptBytes = encryptForECITIC(mechanism,
					sm2PubKey, sourceData, session);

			if (logger.isDebugEnabled()) {
				logger.debug("encryptMessageBySM2<<<<<<Finished: base64EncryptBytes="
						+ SADKDebugger.dumpBase64(base64EncryptBytes));
			}

			return base64EncryptBytes;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageBySM2<<<<<<Failure", e);
			}

			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageBySM2<<<<<<Failure", e);
			}
			throw new PKIException("encryptMessageBySM2 Failure: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * 
	 * <p>
	 * 功能说明：
	 * <p>
	 * 方法参数：@param sourceData
	 * 方法参数：@param key
	 * 方法参数：@return
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：byte[]
	 * @throws PKIException
	 */
	public static byte[] encryptMessageBySM2(byte[] sourceData, Key key,
			Session session) throws PKIException {
		// Encrypts with an SM2 public key given as a Key. This is the overload that the
		// stream-based encryptFileBySM2 reaches, because a PublicKey argument matches Key and
		// neither String nor X509Cert.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptMessageBySM2>>>>>>Running");
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n PublicKey: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			SM2PublicKey pubKey = null;
			// The instanceof test also rejects null, since null is not an instance of anything. An
			// SM2 private key or an RSA key gets the same PKIException.
			if (!(key instanceof SM2PublicKey)) {
				throw new PKIException(
						"key is not SM2Publickey, SM2Publickey expected!");
			}
			pubKey = (SM2PublicKey) key;

			Mechanism mechanism = new Mechanism("SM2");
			
			// Passes the Session through unchanged. The Session performs the SM2 encryption, and
			// encryptForECITIC reformats and Base64-encodes the result.
			byte[] base64EncryptBytes = encryptForECITIC(mechanism, pubKey,
					sourceData, session);
			
			if (logger.isDebugEnabled()) {
				logger.debug("encryptMessageBySM2<<<<<<Finished: base64EncryptBytes="
						+ SADKDebugger.dumpBase64(base64EncryptBytes));
			}

			return base64EncryptBytes;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageBySM2<<<<<<Failure", e);
			}

			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageBySM2<<<<<<Failure", e);
			}

			throw new PKIException("encryptMessageBySM2 Failure: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * 
	 * <p>
	 * 功能说明：
	 * <p>
	 * 方法参数：@param encryptedData Base64编码的加密结果。不支持HEX。
	 * 方法参数：@param sm2FilePath sm2证书容器
	 * 方法参数：@param sm2FilePwd sm2证书容器口令
	 * 方法参数：@return
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：byte[]
	 * @throws PKIException
	 */
	public static byte[] decryptMessageBySM2(byte[] encryptedData,
			String sm2FilePath, String sm2FilePwd, Session session)
			throws PKIException {
		// Decrypts Base64 SM2 ciphertext with a private key loaded through KeyUtil from the given
		// container path and password. Loading errors that are not a PKIException are wrapped by
		// the handlers below.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptMessageBySM2>>>>>>Running");
			buffer.append("\n encryptedData: ");
			buffer.append(SADKDebugger.dump(encryptedData));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			SM2PrivateKey sm2PrivKey = KeyUtil.getPrivateKeyFromSM2(
					sm2FilePath, sm2FilePwd);

			Mechanism mechanism = new Mechanism("SM2");

			// decrypt Base64-decodes encryptedData before calling the Session, so the input must
			// be the Base64 form that the encryptMessageBySM2 overloads return, not raw
			// ciphertext.
			byte[] decryptBytes = decrypt(mechanism, sm2PrivKey, encryptedData,
					session);
			
			if (logger.isDebugEnabled()) {
				logger.debug("decryptMessageBySM2<<<<<<Finished: decryptBytes="
						+ SADKDebugger.dump(decryptBytes));
			}

			return decryptBytes;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageBySM2<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageBySM2<<<<<<Failure", e);
			}
			throw new PKIException("decryptMessageBySM2 Failure: "
					+ e.getMessage(), e);
		}
	}// decryptMessageBySM2 方法结束

	/**
	 * 
	 * <p>
	 * 功能说明：
	 * <p>
	 * 方法参数：@param encryptedData
	 * 方法参数：@param key
	 * 方法参数：@return
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：byte[]
	 * @throws PKIException
	 */
	public static byte[] decryptMessageBySM2(byte[] encryptedData, Key key,
			Session session) throws PKIException {
		// Decrypts Base64 SM2 ciphertext with a key that must be an SM2PrivateKey. The stream- and
		// file-based SM2 decrypt methods route their private key through here.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptMessageBySM2>>>>>>Running");
			buffer.append("\n encryptedData: ");
			buffer.append(SADKDebugger.dump(encryptedData));
			buffer.append("\n PrivateKey: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			SM2PrivateKey sm2PrivKey = null;
			// The instanceof test rejects both null and non-SM2 keys before the Session is used.
			// The exception text uses the encryptMessageBySM2 name even though this is the decrypt
			// side.
			if (!(key instanceof SM2PrivateKey)) {
				throw new PKIException(
						"encryptMessageBySM2: key is not SM2PrivateKey, SM2PrivateKey expected!");
			}
			sm2PrivKey = (SM2PrivateKey) key;

			Mechanism mechanism = new Mechanism("SM2");
			byte[] decryptBytes = decrypt(mechanism, sm2PrivKey, encryptedData,
					session);
			if (logger.isDebugEnabled()) {
				logger.debug("decryptMessageBySM2<<<<<<Finished: decryptBytes="
						+ SADKDebugger.dump(decryptBytes));
			}
			return decryptBytes;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageBySM2<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageBySM2<<<<<<Failure", e);
			}
			throw new PKIException("decryptMessageBySM2 Failure: "
					+ e.getMessage(), e);
		}
	}// decryptMessageBySM2 方法结束

	/**
	 * 
	 * <p>
	 * 方法名称：encryptMessageByRSA
	 * <p>
	 * 功能说明：RSA加密方法。公钥
	 * <p>
	 * 方法参数：@param sourceData 明文消息
	 * 方法参数：@param certFilePath 加密用证书
	 * 方法参数：@return 
	 * <p>
	 * 返回类型：byte[] Base64编码结果
	 * @throws PKIException 
	 * 
	 */
	public static byte[] encryptMessageByRSA(byte[] sourceData,
			String certFilePath, Session session) throws PKIException {
		// Reads the certificate at certFilePath and hands its public key to the Key overload,
		// which checks the key type and runs RSA/ECB/PKCS1PADDING. The result is Base64 bytes.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptMessageByRSA>>>>>>Running");
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n certFilePath: ");
			buffer.append(SADKDebugger.dump(certFilePath));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			X509Cert x509Cert = new X509Cert(certFilePath); 
			PublicKey pubKey = x509Cert.getPublicKey();

			// The key's algorithm is not checked here. The Key overload requires only a PublicKey,
			// so an SM2 certificate would still be passed to the Session under the RSA mechanism.
			byte[] base64EncryptBytes = encryptMessageByRSA(sourceData,
					pubKey, session);

			if (logger.isDebugEnabled()) {
				logger.debug("encryptMessageByRSA<<<<<<Finished: base64EncryptBytes="
						+ SADKDebugger.dumpBase64(base64EncryptBytes));
			}

			return base64EncryptBytes;
		} // try 方法结束
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageByRSA<<<<<<Failure", e);
			}
			throw e; 
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageByRSA<<<<<<Failure", e);
			}

			throw new PKIException("encryptMessageByRSA Failure: "
					+ e.getMessage(), e); 
		}
	}

	/**
	 * <p>
	 * 功能说明：重载以支持x509Cert加密
	 * <p>
	 * 方法参数：@param sourceData 明文消息
	 * 方法参数：@param x509Cert cfca.sadk.x509.certificate.X509Cert变量
	 * 方法参数：@return
	 * <p>
	 * 返回类型：byte[] Base64编码结果
	 * 
	 * @throws PKIException
	 */
	public static byte[] encryptMessageByRSA(byte[] sourceData,
			X509Cert x509Cert, Session session) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptMessageByRSA>>>>>>Running");
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n x509Cert: ");
			buffer.append(SADKDebugger.dump(x509Cert));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			// Takes the key from an already parsed certificate and delegates to the Key overload.
			// All key checks and the encryption itself happen there.
			PublicKey pubKey = x509Cert.getPublicKey();

			byte[] base64EncryptBytes = encryptMessageByRSA(sourceData,
					pubKey, session);

			if (logger.isDebugEnabled()) {
				logger.debug("encryptMessageByRSA<<<<<<Finished: base64EncryptBytes="
						+ SADKDebugger.dumpBase64(base64EncryptBytes));
			}

			return base64EncryptBytes;
		} // try 方法结束
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageByRSA<<<<<<Failure", e);
			}

			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageByRSA<<<<<<Failure", e);
			}

			throw new PKIException("encryptMessageByRSA Failure: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * <p>
	 * 功能说明：
	 * <p>
	 * 方法参数：@param sourceData
	 * 方法参数：@param key
	 * 方法参数：@return
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：byte[]
	 * @throws PKIException 
	 */
	public static byte[] encryptMessageByRSA(byte[] sourceData, Key key,
			Session session) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptMessageByRSA>>>>>>Running");
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n PublicKey: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			PublicKey pubKey = null;
			// Accepts any PublicKey, and rejects null and private keys. Which PublicKey
			// implementations the Session accepts for RSA is decided inside the Session.
			if (!(key instanceof PublicKey)) {
				throw new PKIException(
						"key is not Publickey, PublicKey expected!");
			}
			pubKey = (PublicKey) key;
			
			// PKCS#1 padding in ECB mode encrypts a single RSA block. The Session therefore
			// determines how long sourceData may be for a given key size.
			Mechanism mechanism = new Mechanism("RSA/ECB/PKCS1PADDING");
			
			// The "RSA/ECB/PKCS1PADDING" type is not "SM2", so inside encryptForECITIC the SM2
			// formatting step returns the Session bytes unchanged before Base64 encoding.
			byte[] base64EncryptBytes = encryptForECITIC(mechanism,pubKey, sourceData,session);

			if (logger.isDebugEnabled()) {
				logger.debug("encryptMessageByRSA<<<<<<Finished: base64EncryptBytes="
						+ SADKDebugger.dumpBase64(base64EncryptBytes));
			}

			return base64EncryptBytes;// 返回Base64编码结果
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageByRSA<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageByRSA<<<<<<Failure", e);
			}
			throw new PKIException("encryptMessageByRSA Failure: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * 
	 * <p>
	 * 方法名称：decryptMessageByRSA
	 * <p>
	 * 功能说明：使用RSA算法解密消息。
	 * <p>
	 * 方法参数：@param encryptData Base64编码的加密数据
	 * 方法参数：@param pfxFilePath 证书容器
	 * 方法参数：@param pfxFilePwd 证书容器口令
	 * 方法参数：@return
	 * <p>
	 * 返回类型：byte[] 解密后的二进制结果
	 * 
	 * @throws PKIException
	 */
	public static byte[] decryptMessageByRSA(byte[] encryptData,
			String pfxFilePath, String pfxFilePwd, Session session)
			throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptMessageByRSA>>>>>>Running");
			buffer.append("\n encryptData: ");
			buffer.append(SADKDebugger.dump(encryptData));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			// Loads the private key from the PFX container through KeyUtil and delegates to the
			// Key overload. The container path and password are not included in the debug dump
			// above.
			PrivateKey prvKey = KeyUtil.getPrivateKeyFromPFX(pfxFilePath,
					pfxFilePwd);

			byte[] decryptBytes = decryptMessageByRSA(encryptData, prvKey,
					session);

			if (logger.isDebugEnabled()) {
				logger.debug("decryptMessageByRSA<<<<<<Finished: decryptBytes="
						+ SADKDebugger.dump(decryptBytes));
			}

			return decryptBytes;
		} // try 方法结束
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageByRSA<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageByRSA<<<<<<Failure", e);
			}

			throw new PKIException("decryptMessageByRSA Failure: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * 
	 * <p>
	 * 功能说明：
	 * <p>
	 * 方法参数：@param encryptData
	 * 方法参数：@param key
	 * 方法参数：@return
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：byte[]
	 * @throws PKIException
	 */
	public static byte[] decryptMessageByRSA(byte[] encryptData, Key key,
			Session session) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptMessageByRSA>>>>>>Running");
			buffer.append("\n encryptData: ");
			buffer.append(SADKDebugger.dump(encryptData));
			buffer.append("\n PrivateKey: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			PrivateKey prvKey = null;
			// A public key or null is rejected here. Any PrivateKey passes, and the Session
			// decides whether it fits the RSA mechanism.
			if (!(key instanceof PrivateKey)) {
				throw new PKIException(
						"decryptMessageByRSA Failure: key is not PrivateKey, PrivateKey expected!");
			}
			prvKey = (PrivateKey) key;

			Mechanism mechanism = new Mechanism("RSA/ECB/PKCS1PADDING");

			// decrypt Base64-decodes encryptData first, matching the Base64 output of the
			// encryptMessageByRSA overloads.
			byte[] decryptBytes = decrypt(mechanism, prvKey, encryptData,session);

			if (logger.isDebugEnabled()) {
				logger.debug("decryptMessageByRSA<<<<<<Finished: decryptBytes="
						+ SADKDebugger.dump(decryptBytes));
			}

			return decryptBytes;
		} // try 方法结束
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageByRSA<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageByRSA<<<<<<Failure", e);
			}
			throw new PKIException("decryptMessageByRSA Failure: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * 
	 * <p>
	 * 方法名称：encryptFileBySM2
	 * <p>
	 * 功能说明：根据sm2加密证书加密文件。
	 * <p>
	 * 方法参数：@param sourceFilePath 源文件地址
	 * 方法参数：@param encryptFilePath 目的文件地址。无则新建，有则覆盖
	 * 方法参数：@param x509Cert 加密证书
	 * 方法参数：@return
	 * <p>
	 * 返回类型：void
	 * 
	 * @throws PKIException
	 */
	public static void encryptFileBySM2(String sourceFilePath,
			String encryptFilePath, X509Cert x509Cert, Session session)
			throws PKIException {
		// Encrypts a whole file with SM2 in memory. The file is read fully, encrypted through the
		// X509Cert overload, and the Base64 result is written to encryptFilePath, so memory use
		// grows with the file size.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptFileBySM2>>>>>>Running");
			buffer.append("\n sourceFilePath: ");
			buffer.append(SADKDebugger.dump(sourceFilePath));
			buffer.append("\n x509Cert: ");
			buffer.append(SADKDebugger.dump(x509Cert));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			byte[] data = FileHelper.read(sourceFilePath);

			data = encryptMessageBySM2(data, x509Cert, session);
			// The target file holds Base64 text, not raw ciphertext. decryptFileBySM2 depends on
			// this because decryptMessageBySM2 Base64-decodes what it reads.
			FileHelper.write(encryptFilePath, data);

			if (logger.isDebugEnabled()) {
				logger.debug("encryptFileBySM2<<<<<<Finished: encryptFilePath="
						+ encryptFilePath);
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileBySM2<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileBySM2<<<<<<Failure", e);
			}

			throw new PKIException("encryptFileBySM2 Failure: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * 
	 * <p>
	 * 方法名称：decryptFileBySM2
	 * <p>
	 * 功能说明：根据sm2私钥解密文件。
	 * <p>
	 * 方法参数：@param encryptFilePath
	 * 方法参数：@param decryptFilePath
	 * 方法参数：@param sm2PrvKey SM2私钥
	 * 方法参数：@param session
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：void
	 * 
	 * @throws PKIException
	 */
	public static void decryptFileBySM2(String encryptFilePath,
			String decryptFilePath, SM2PrivateKey sm2PrvKey, Session session)
			throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptFileBySM2>>>>>>Running");
			buffer.append("\n encryptFilePath: ");
			buffer.append(SADKDebugger.dump(encryptFilePath));
			buffer.append("\n decryptFilePath: ");
			buffer.append(SADKDebugger.dump(decryptFilePath));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			// Reads the Base64 text written by encryptFileBySM2 and decrypts it through the Key
			// overload, since SM2PrivateKey matches Key. The plaintext is then written out whole.
			byte[] data = FileHelper.read(encryptFilePath);

			data = decryptMessageBySM2(data, sm2PrvKey, session);
			FileHelper.write(decryptFilePath, data);

			if (logger.isDebugEnabled()) {
				logger.debug("decryptFileBySM2<<<<<<Finished: decryptFilePath="
						+ decryptFilePath);
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileBySM2<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileBySM2<<<<<<Failure", e);
			}

			throw new PKIException("decryptFileBySM2 Failure: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * 
	 * <p>
	 * 方法名称：decryptMessageByDES3
	 * <p>
	 * 功能说明：根据密码,用des解密密文消息.采用CBC模式
	 * <p>
	 * 方法参数：@param encryptData base64后的密文消息
	 * 方法参数：@param password 密码(64个字符的16进制串,即32个字节)
	 * 方法参数：@return
	 * <p>
	 * 返回类型：String 明文消息
	 * @throws PKIException 
	 */
	public static String decryptMessageByDES3(String encryptData, String password) throws PKIException
			 {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptMessageByDES3>>>>>>Running");
			buffer.append("\n encryptData: ");
			buffer.append(SADKDebugger.dump(encryptData));
			buffer.append("\n password: ");
			buffer.append(SADKDebugger.dump(password));
			logger.debug(buffer.toString());
		}

		try {
			// The same guard as the encrypt side: isHex runs first so that a null password fails
			// with a PKIException instead of a NullPointerException at length().
			if (!isHex(password) || password.length()!=64) {
				throw new PKIException(
						"decryptMessageByDES3 Failure: the pwd is not hex string or length is not 64!");
			}
			// The Base64 text is converted to bytes as UTF-8 and then decoded, which reverses the
			// Base64-to-String step in encryptMessageByDES3(String, String).
			byte[] encryptData_utf8 = Base64.decode(encryptData.getBytes("UTF-8")); 

			byte[] sourceData = doWithPWD(encryptData_utf8, password, false);

			// Decoding as UTF-8 mirrors the getBytes("UTF-8") on the encrypt side. Decrypting with
			// the wrong password normally fails in the padding check before this line is reached.
			String decryptText = new String(sourceData, "UTF-8"); //使用utf-8编码
			
			if (logger.isDebugEnabled()) {
				logger.debug("decryptMessageByDES3<<<<<<Finished: decryptText="
						+ decryptText);
			}
			return decryptText;

		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageByDES3<<<<<<Failure", e);
			}
			throw e;
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageByDES3<<<<<<Failure", e);
			}
			throw new PKIException("decryptMessageByDES3 Failure: " + e.getMessage(),
					e);
		} 
	}

	/**
	 * 
	 * <p>
	 * 方法名称：encryptFileByDES3
	 * <p>
	 * 功能说明：
	 * <p>
	 * 方法参数：@param sourceFilePath
	 * 方法参数：@param encryptFilePath
	 * 方法参数：@param password
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：void
	 * 
	 * @throws PKIException 
	 */
	public static void encryptFileByDES3(String sourceFilePath,
			String encryptFilePath, String password) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptFileByDES3>>>>>>Running");
			buffer.append("\n sourceFilePath: ");
			buffer.append(SADKDebugger.dump(sourceFilePath));
			buffer.append("\n encryptFilePath: ");
			buffer.append(SADKDebugger.dump(encryptFilePath));
			buffer.append("\n password: ");
			buffer.append(SADKDebugger.dump(password));
			logger.debug(buffer.toString());
		}
		
		// Declared outside the try so the finally block can close the output file after both
		// success and failure.
		FileOutputStream fos = null;
		try {
			// Checks the password before the output file is opened, so a bad password leaves any
			// existing target file untouched.
			if (!isHex(password) || password.length()!=64) {
				throw new PKIException(
						"encryptFileByDES3 Failure: the pwd is not hex string or length is not 64!");
			}
			// Derives the same 8-byte IV and 24-byte key split as doWithPWD. A file encrypted here
			// therefore uses the same key material as a message encrypted with the same password,
			// but the bytes are raw, not Base64.
			byte[] ivKey = HexToByte(password);
			byte[] iv = new byte[8];
			byte[] key = new byte[24];
			System.arraycopy(ivKey, 0, iv, 0, 8);
			System.arraycopy(ivKey, 8, key, 0, 24);

			CBCParam param = new CBCParam(iv);
			// Opening a FileOutputStream creates the file or truncates an existing one. A failure
			// later in the cipher can leave a partly written target file.
			fos=new FileOutputStream(encryptFilePath);
			// Passing a File and a FileOutputStream selects the first bigFileBlockEncrypt
			// overload, which streams the file in BIG_FILE_BUFFER chunks instead of reading it
			// whole.
			bigFileBlockEncrypt(true, key, new DESedeEngine(), param, new File(sourceFilePath), fos);
			
			if (logger.isDebugEnabled()) {
				logger.debug("encryptFileByDES3<<<<<<Finished: encryptFilePath="
						+ encryptFilePath);
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileByDES3<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileByDES3<<<<<<Failure", e);
			}
			throw new PKIException("encryptFileByDES3 Failure: " + e.getMessage(),
					e); 
		} finally {
			// Close errors are ignored here so they cannot replace the exception already
			// propagating from the try block.
			if(fos != null){
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * <p>
	 * 方法名称：decryptFileByDES3
	 * <p>
	 * 功能说明：
	 * <p>
	 * 方法参数：@param encryptFilePath
	 * 方法参数：@param plainTextFilePath
	 * 方法参数：@param password
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：void
	 * 
	 * @throws PKIException 
	 */
	public static void decryptFileByDES3(String encryptFilePath,
			String plainTextFilePath, String password) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptFileByDES3>>>>>>Running");
			buffer.append("\n encryptFilePath: ");
			buffer.append(SADKDebugger.dump(encryptFilePath));
			buffer.append("\n plainTextFilePath: ");
			buffer.append(SADKDebugger.dump(plainTextFilePath));
			buffer.append("\n password: ");
			buffer.append(SADKDebugger.dump(password));
			logger.debug(buffer.toString());
		}

		FileOutputStream fos = null;
		try {
			if (!isHex(password) || password.length()!=64) {
				throw new PKIException(
						"decryptFileByDES3 Failure: the pwd is not hex string or length is not 64!");
			}
			// Same IV and key split as encryptFileByDES3, which is required for the padding check
			// in doFinal to succeed on decryption.
			byte[] ivKey = HexToByte(password) ;
			byte[] iv = new byte[8];
			byte[] key = new byte[24];
			System.arraycopy(ivKey, 0, iv, 0, 8);
			System.arraycopy(ivKey, 8, key, 0, 24);
			CBCParam param = new CBCParam(iv);

			fos=new FileOutputStream(plainTextFilePath);
			// The false flag puts the shared CBC routine into decrypt mode. The padding is checked
			// and removed in the final-chunk doFinal call.
			bigFileBlockEncrypt(false, key, new DESedeEngine(), param, new File(encryptFilePath), fos);
			
			if (logger.isDebugEnabled()) {
				logger.debug("encryptFileByDES3<<<<<<Finished: plainTextFilePath="
						+ plainTextFilePath);
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileByDES3<<<<<<Failure", e);
			}
			throw e; 
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileByDES3<<<<<<Failure", e);
			}
			throw new PKIException("decryptFileByDES3 Failure: " + e.getMessage(),
					e); 
		} finally{
			if(fos != null){
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * <p>
	 * 功能说明 解密文件为输出流
	 * <p>
	 * 方法参数：@param encryptFilePath
	 * 方法参数：@param out
	 * 方法参数：@param password
	 * 方法参数：@throws PKIException void 返回类型
	 * @throws PKIException 
	 */
	public static void decryptFileByDES3(String encryptFilePath,
			ByteArrayOutputStream out, String password) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptFileByDES3>>>>>>Running");
			buffer.append("\n encryptFilePath: ");
			buffer.append(SADKDebugger.dump(encryptFilePath));
			buffer.append("\n password: ");
			buffer.append(SADKDebugger.dump(password));
			logger.debug(buffer.toString());
		}

		try {
			// The constant comes first in the comparison, but the rule is the same as in the other
			// DES3 methods: a hex string of exactly 64 characters.
			if (!isHex(password) || 64 != password.length()) {
				throw new PKIException(
						"decryptFileByDES3 Failure: the pwd is not hex string or length is not 64!");
			}
			byte[] ivKey = HexToByte(password) ;
			byte[] iv = new byte[8];
			byte[] key = new byte[24];
			System.arraycopy(ivKey, 0, iv, 0, 8);
			System.arraycopy(ivKey, 8, key, 0, 24);
			CBCParam param = new CBCParam(iv);
			
			// Because out is a ByteArrayOutputStream, the second bigFileBlockEncrypt overload is
			// chosen. It is more specific than the InputStream/OutputStream one and has the same
			// chunk loop.
			bigFileBlockEncrypt(false, key, new DESedeEngine(), param, new File(encryptFilePath), out);
			if (logger.isDebugEnabled()) {
				logger.debug("encryptFileByDES3<<<<<<Finished");
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileByDES3<<<<<<Failure", e);
			}
			throw e;
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileByDES3<<<<<<Failure", e);
			}
			throw new PKIException("decryptFileByDES3 Failure: " + e.getMessage(),
					e); 
		} 
	}

	/**
	 * <p>
	 * 方法名称：encryptFileBySM4
	 * <p>
	 * 功能说明：
	 * <p>
	 * 方法参数：@param sourceFilePath
	 * 方法参数：@param encryptFilePath
	 * 方法参数：@param password
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：void
	 * 
	 * @throws PKIException 
	 */
	public static void encryptFileBySM4(String sourceFilePath,
			String encryptFilePath, String password) throws PKIException {
		// Encrypts a whole file with SM4 under a text password. The file is read fully into
		// memory, and the raw ciphertext, not Base64, is written to encryptFilePath.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptFileBySM4>>>>>>Running");
			buffer.append("\n sourceFilePath: ");
			buffer.append(SADKDebugger.dump(sourceFilePath));
			buffer.append("\n encryptFilePath: ");
			buffer.append(SADKDebugger.dump(encryptFilePath));
			buffer.append("\n password: ");
			buffer.append(SADKDebugger.dump(password));
			logger.debug(buffer.toString());
		}

		try {
			byte[] plainTextData = FileHelper.read(sourceFilePath);
			// Any string is accepted as the password, with no hex or length rule.
			// pbeWithSM4Encrypt hashes its UTF-8 bytes to get the key and IV, and a null password
			// fails inside and is wrapped.
			byte[] encryptTextData = pbeWithSM4Encrypt(true, password,
					plainTextData);
			FileHelper.write(encryptFilePath, encryptTextData);

			if (logger.isDebugEnabled()) {
				logger.debug("encryptFileBySM4<<<<<<Finished: encryptFilePath="
						+ encryptFilePath);
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileBySM4<<<<<<Failure", e);
			}
			throw e; 
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileBySM4<<<<<<Failure", e);
			}
			throw new PKIException("encryptFileBySM4 Failure: " + e.getMessage(),
					e); 
		} 
	}

	/**
	 * 
	 * <p>
	 * 功能说明：SM4加密
	 * <p>
	 * 方法参数：@param sourceData
	 * 方法参数：@param password
	 * 方法参数：@return
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：byte[]. base64编码过的
	 * 
	 * @throws PKIException 
	 */
	public static byte[] encryptMessageBySM4(byte[] sourceData, String password) throws PKIException {
		// Encrypts bytes with SM4 under a text password and returns Base64.
		// decryptMessageBySM4(byte[], String) reverses this: it decodes the Base64 and then
		// decrypts with the same derived key.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptMessageBySM4>>>>>>Running");
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n password: ");
			buffer.append(SADKDebugger.dump(password));
			logger.debug(buffer.toString());
		}

		byte[] base64EncryptBytes = null;
		try {
			// The same password always yields the same key and IV, so identical plaintexts under
			// one password produce identical Base64 output.
			base64EncryptBytes = Base64.encode(pbeWithSM4Encrypt(true, password,
					sourceData));
			if (logger.isDebugEnabled()) {
				logger.debug("encryptMessageBySM4<<<<<<Finished: base64EncryptBytes="
						+ SADKDebugger.dumpBase64(base64EncryptBytes));
			}
			return base64EncryptBytes;
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageBySM4<<<<<<Failure", e);
			}
			throw e; 
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageBySM4<<<<<<Failure", e);
			}
			throw new PKIException("encryptMessageBySM4 Failure: " + e.getMessage(),
					e); 
		}
	}

	
	/**
	 * 
	 * <p>
	 * 功能说明：SM4解密
	 * <p>
	 * 方法参数：@param encryptData
	 * 方法参数：@param password
	 * 方法参数：@return
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：byte[]
	 * 
	 * @throws PKIException 
	 */
	public static byte[] decryptMessageBySM4(byte[] encryptData ,String password) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptMessageBySM4>>>>>>Running");
			buffer.append("\n encryptData: ");
			buffer.append(SADKDebugger.dump(encryptData));
			buffer.append("\n password: ");
			buffer.append(SADKDebugger.dump(password));
			logger.debug(buffer.toString());
		}

		byte[] returnEncryptBytes = null;
		try {
			// The input must be Base64. The raw ciphertext files written by encryptFileBySM4
			// belong to decryptFileBySM4, not to this method.
			returnEncryptBytes = pbeWithSM4Encrypt(false,
					password, Base64.decode(encryptData));
			if (logger.isDebugEnabled()) {
				logger.debug("decryptMessageBySM4<<<<<<Finished: returnEncryptBytes="
						+ SADKDebugger.dump(returnEncryptBytes));
			}
			return returnEncryptBytes;
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageBySM4<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageBySM4<<<<<<Failure", e);
			}
			throw new PKIException("decryptMessageBySM4 Failure: " + e.getMessage(),
					e); 
		} 
	}
	
	/**
	 * 
	 * <p>
	 * 功能说明：使用iv和key进行SM4 CBC加密
	 * <p>
	 * 方法参数：@param sourceData
	 * 方法参数：@param iv
	 * 方法参数：@param key
	 * 方法参数：@return
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：byte[]
	 * @throws PKIException 
	 */
	public static byte[] encryptMessageBySM4(byte[] sourceData, byte[] iv,
			byte[] key)  throws PKIException {
		// SM4-CBC encryption with a caller-supplied 16-byte IV and 16-byte key, returned as
		// Base64. The lengths are enforced inside doSM4WithCBC.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptMessageBySM4>>>>>>Running");
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n iv: ");
			buffer.append(SADKDebugger.dump(iv));
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			logger.debug(buffer.toString());
		}

		byte[] base64EncryptBytes = null;
		try {
			// No key derivation happens here, so the caller is responsible for giving the decrypt
			// side the same IV and key.
			base64EncryptBytes = Base64.encode(doSM4WithCBC(true, iv, key,
					sourceData));
			if (logger.isDebugEnabled()) {
				logger.debug("encryptMessageBySM4<<<<<<Finished: base64EncryptBytes="
						+ SADKDebugger.dumpBase64(base64EncryptBytes));
			}
			return base64EncryptBytes;
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageBySM4<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageBySM4<<<<<<Failure", e);
			}
			throw new PKIException("encryptMessageBySM4 Failure: " + e.getMessage(),
					e); 
		}
	}

	/**
	 * 
	 * <p>
	 * 功能说明：使用iv和key进行SM4 CBC解密
	 * <p>
	 * 方法参数：@param encryptData
	 * 方法参数：@param iv
	 * 方法参数：@param key
	 * 方法参数：@return
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：byte[]
	 * 
	 * @throws PKIException 
	 */
	public static byte[] decryptMessageBySM4(byte[] encryptData, byte[] iv,
			byte[] key)  throws PKIException {

		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptMessageBySM4>>>>>>Running");
			buffer.append("\n encryptData: ");
			buffer.append(SADKDebugger.dump(encryptData));
			buffer.append("\n iv: ");
			buffer.append(SADKDebugger.dump(iv));
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			logger.debug(buffer.toString());
		}

		byte[] returnEncryptBytes = null;
		try {
			// The Base64 decoding happens before doSM4WithCBC, so the input must be the Base64
			// form returned by encryptMessageBySM4(byte[], byte[], byte[]).
			returnEncryptBytes = doSM4WithCBC(false, iv, key, Base64.decode(encryptData));
			if (logger.isDebugEnabled()) {
				logger.debug("decryptMessageBySM4<<<<<<Finished: returnEncryptBytes="
						+ SADKDebugger.dump(returnEncryptBytes));
			}
			return returnEncryptBytes;
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageBySM4<<<<<<Failure", e);
			}
			throw e;
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageBySM4<<<<<<Failure", e);
			}
			throw new PKIException("decryptMessageBySM4 Failure: " + e.getMessage(),
					e); 
		} 
	}


	/**
	 * <p>
	 * 功能说明：实现文件在sdk内部的解密操作。
	 * <p>
	 * 方法参数：@param encryptFilePath 密文文件地址
	 * 方法参数：@param plainTextFilePath 明文文件地址。无则新建，有则覆盖
	 * 方法参数：@param password sm4加密口令
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：void
	 * 
	 * @throws PKIException
	 */
	public static void decryptFileBySM4(String encryptFilePath,
			String plainTextFilePath, String password) throws PKIException {
		// Reads an encrypted file whole, decrypts it with the password-derived SM4 key, and writes
		// the plaintext to plainTextFilePath, replacing any existing content.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptFileBySM4>>>>>>Running");
			buffer.append("\n encryptFilePath: ");
			buffer.append(SADKDebugger.dump(encryptFilePath));
			buffer.append("\n plainTextFilePath: ");
			buffer.append(SADKDebugger.dump(plainTextFilePath));
			buffer.append("\n password: ");
			buffer.append(SADKDebugger.dump(password));
			logger.debug(buffer.toString());
		}

		try {
			byte[] encryptTextData = FileHelper.read(encryptFilePath);
			// The file content is raw ciphertext, matching what encryptFileBySM4 writes. A file
			// holding Base64 text would fail the block-size or padding check in doFinal.
			byte[] plainTextData = pbeWithSM4Encrypt(false, password,
					encryptTextData);
			FileHelper.write(plainTextFilePath, plainTextData);

			if (logger.isDebugEnabled()) {
				logger.debug("decryptFileBySM4<<<<<<Finished: plainTextFilePath"
						+ plainTextFilePath);
			}
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileBySM4<<<<<<Failure", e);
			}
			throw e; 
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileBySM4<<<<<<Failure", e);
			}
			throw new PKIException("decryptFileBySM4 Failure: " + e.getMessage(),
					e); 
		} 
	}

	/**
	 * decryptFileBySM4
	 * <p>
	 * 功能说明：decryptFileBySM4直接输出到ByteArrayOutputStream
	 * <p>
	 * 方法参数：@param encryptFilePath 加密文件路径
	 * 方法参数：@param out 输出结果的ByteArrayOutputStream
	 * 方法参数：@param password 口令
	 * 方法参数：@throws PKIException void 返回类型
	 * @throws PKIException 
	 */
	public static void decryptFileBySM4(String encryptFilePath,
			ByteArrayOutputStream out, String password) throws PKIException {
		// Same decryption as the path overload, but the plaintext is appended to a caller-owned
		// ByteArrayOutputStream that the caller keeps open.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptFileBySM4>>>>>>Running");
			buffer.append("\n encryptFilePath: ");
			buffer.append(SADKDebugger.dump(encryptFilePath));
			buffer.append("\n password: ");
			buffer.append(SADKDebugger.dump(password));
			logger.debug(buffer.toString());
		}

		try {
			// Rejected before the file is read, so a missing stream fails fast without any I/O or
			// cipher work.
			if (out == null) {
				throw new PKIException(
						"decryptFileBySM4 Failure: missing plainTextByteArrayOutputStream");
			}

			byte[] encryptTextData = FileHelper.read(encryptFilePath);
			byte[] plainTextData = pbeWithSM4Encrypt(false, password,
					encryptTextData);

			// Writes only the bytes that were decrypted. pbeWithSM4Encrypt has already trimmed its
			// array to the exact plaintext length.
			out.write(plainTextData, 0, plainTextData.length);

			if (logger.isDebugEnabled()) {
				logger.debug("decryptFileBySM4<<<<<<Finished");
			}
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileBySM4<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileBySM4<<<<<<Failure", e);
			}
			throw new PKIException("decryptFileBySM4 Failure: " + e.getMessage(),
					e); 
		} 
	}
	
	/**
	 * <p>
	 * 功能说明：decryptFileBySM4直接输出到字节数组
	 * <p>
	 * 方法参数：@param encryptedFilePath
	 * 方法参数：@param outDecryptedBytes
	 * 方法参数：@param password
	 * 方法参数：@return
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：int 返回的是本次函数调用能解密的内容长度。
	 * 
	 * @throws PKIException 
	 */
	public static int decryptFileBySM4(String encryptedFilePath,
			byte[] outDecryptedBytes, String password) throws PKIException
			 {
		// Decrypts into a caller-supplied array and returns how many bytes of it now hold
		// plaintext. Bytes past that count keep whatever the caller's array held before.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptFileBySM4>>>>>>Running");
			buffer.append("\n encryptedFilePath: ");
			buffer.append(SADKDebugger.dump(encryptedFilePath));
			buffer.append("\n outDecryptedBytes: ");
			buffer.append(SADKDebugger.dump(outDecryptedBytes));
			buffer.append("\n password: ");
			buffer.append(SADKDebugger.dump(password));
			logger.debug(buffer.toString());
		}

		byte[] decryptedBytes = null;
		byte[] encryptedBytes = null;
		try {

			// A null array is rejected before the file is read, so there is no I/O when the call
			// cannot succeed.
			if (outDecryptedBytes == null) {
				throw new PKIException(
						"decryptFileBySM4 Failure: null not allowed for outPlainTextBytes");
			}

			encryptedBytes = FileHelper.read(encryptedFilePath);

			// The array is sized against the ciphertext, not the plaintext. With PKCS7 the
			// plaintext is 1 to 16 bytes shorter than the ciphertext, so a 48-byte file yields at
			// most 47 bytes and a 48-byte array always fits.
			if (outDecryptedBytes.length < encryptedBytes.length) {
				throw new PKIException(
						"decryptFileBySM4 Failure: small length not allowed for outPlainTextBytes");
			}

			decryptedBytes = pbeWithSM4Encrypt(false, password,
					encryptedBytes);
			// Copies exactly decryptedBytes.length bytes. The size check above ensures this stays
			// inside outDecryptedBytes.
			System.arraycopy(decryptedBytes, 0, outDecryptedBytes, 0,
					decryptedBytes.length);

			// The caller should read only this many bytes from outDecryptedBytes. For a 32-byte
			// file whose plaintext was 20 bytes, the result is 20.
			int returnLength = decryptedBytes.length;

			if (logger.isDebugEnabled()) {
				logger.debug("decryptFileBySM4<<<<<<Finished: returnLength="
						+ returnLength + ",outDecryptedBytes="
						+ SADKDebugger.dump(outDecryptedBytes));
			}

			return returnLength;
		} // try 方法结束
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileBySM4<<<<<<Failure", e);
			}
			throw e; 
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileBySM4<<<<<<Failure", e);
			}
			throw new PKIException("decryptFileBySM4 Failure: " + e.getMessage(),
					e); 
		} finally {
			decryptedBytes = null;
			encryptedBytes = null;
		}
	}

	
	
	/**
	 * 大文件加解密方法
	 * <p>
	 * 功能说明：
	 * <p>
	 * 方法参数：@param encryptFlag
	 * 方法参数：@param key
	 * 方法参数：@param engine
	 * 方法参数：@param param
	 * 方法参数：@param inFile
	 * 方法参数：@param out
	 * 方法参数：@throws Exception void 返回类型
	 */
	private static void bigFileBlockEncrypt(boolean encryptFlag, byte[] key,
			BlockCipher engine, CBCParam param, File inFile,
			FileOutputStream out) throws Exception {

		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("bigFileBlockEncrypt::>>>>>>Running");
			buffer.append("\n encryptFlag: " + encryptFlag);
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n param: ");
			buffer.append(SADKDebugger.dump(param));
			buffer.append("\n inFile: " + inFile);
			logger.debug(buffer.toString());
		}

		FileInputStream fis  = null;
		try {
			// Builds CBC mode over the given block engine, here DESede with its 8-byte block, with
			// PKCS7 padding. The cipher buffers input internally, so chunks of any size can be fed
			// in.
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine),
					new PKCS7Padding());
			// The key and IV are combined into one parameter object. CBC reads the IV and the
			// engine receives the key, so init fails here if their sizes do not fit the engine.
			ParametersWithIV params = new ParametersWithIV(new KeyParameter(key),
					param.getIv());
			cipher.init(encryptFlag, params);
			int readLen = 0;
			// Input is read in chunks of BIG_FILE_BUFFER bytes, so memory use stays fixed however
			// large the file is.
			byte[] buffer = new byte[FileAndBufferConfig.BIG_FILE_BUFFER];
			// The output array is larger than the input chunk because a processBytes call can also
			// release bytes buffered from the previous chunk, and doFinal may append a full
			// padding block.
			byte[] outBytes = new byte[FileAndBufferConfig.BIG_FILE_BUFFER + 100];

			long readTotalLen = 0;
			// The file length is read once, before the stream is opened. Comparing it with the
			// running total lets the loop recognise the last full-size chunk without an extra
			// read.
			long fileLen = inFile.length();
			int processLen = 0;
			fis=new FileInputStream(inFile);
			while ((readLen = fis.read(buffer)) > 0) {
				// With B standing for BIG_FILE_BUFFER, a file of 2.5B is read as B, then B, then
				// 0.5B, and only the short third chunk takes the final branch. For a file of
				// exactly 2B, the second read makes the total equal the length, so that chunk
				// takes the final branch.
				readTotalLen += readLen;

				// 最后一块：处理剩余数据并完成填充
				if (readLen != FileAndBufferConfig.BIG_FILE_BUFFER
						|| readTotalLen >= fileLen) {
					// In the final branch, processBytes writes len1 bytes and doFinal writes the
					// rest after them at offset len1. Writing len1 + len2 bytes emits both parts
					// together.
					int len1 = cipher.processBytes(buffer, 0, readLen, outBytes, 0);
					// On encryption doFinal adds 1 to 8 PKCS7 bytes; on decryption it checks and
					// strips them. It runs exactly once, then the break ends the loop, so the
					// cipher is never used after being finalized.
					int len2 = cipher.doFinal(outBytes, len1);
					out.write(outBytes, 0, len1 + len2);
					break;
				}
				// For a middle chunk, only the bytes the cipher releases now are written. On
				// decryption the cipher holds back the last block until doFinal.
				processLen = cipher.processBytes(buffer, 0, readLen,
						outBytes, 0);
				out.write(outBytes, 0, processLen);
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("bigFileBlockEncrypt::<<<<<<Finished");
			}
		} catch (Throwable e) {

			if (logger.isErrorEnabled()) {
				logger.error("bigFileBlockEncrypt::<<<<<<Failure", e);
			}

			throw new Exception("bigFileBlockEncrypt Failure with "
					+ e.getMessage(), e);
		}finally {
			// The input stream is opened and closed here. The output stream belongs to the caller,
			// who opened it and closes it after this returns.
			if(fis != null){
				try {
					fis.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * BigFileBlockEncrypt 对文件直接加解密输出到字节数组 <p>
	 * 功能说明： <p>
	 * 方法参数：@param encryptFlag 加解密标识 <br>
	 * 方法参数：@param key 秘钥 <br>
	 * 方法参数：@param engine 算法引擎 <br>
	 * 方法参数：@param param 算法参数 <br>
	 * 方法参数：@param inFile 输入文件 <br>
	 * 方法参数：@param out 输出字节数组流【对于解密时在解密结果中输出】 <br>
	 * void 返回类型
	 */
	private static void bigFileBlockEncrypt(boolean encryptFlag, byte[] key,
			BlockCipher engine, CBCParam param, File inFile,
			ByteArrayOutputStream out) throws Exception {

		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("bigFileBlockEncrypt::>>>>>>Running");
			buffer.append("\n encryptFlag: " + encryptFlag);
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n param: ");
			buffer.append(SADKDebugger.dump(param));
			buffer.append("\n inFile: " + inFile);
			logger.debug(buffer.toString());
		}

		FileInputStream fis  = null;
		
		try {
			// Same chunking, final-chunk test and doFinal handling as the FileOutputStream
			// overload. The only difference is that the output goes to an in-memory
			// ByteArrayOutputStream.
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine),
					new PKCS7Padding());

			ParametersWithIV params = new ParametersWithIV(
					new KeyParameter(key), param.getIv());

			cipher.init(encryptFlag, params);

			int readLen = 0;
			byte[] buffer = new byte[FileAndBufferConfig.BIG_FILE_BUFFER];
			byte[] outBytes = new byte[FileAndBufferConfig.BIG_FILE_BUFFER + 100];

			long readTotalLen = 0;
			long fileLen = inFile.length();
			int processLen = 0;
			fis = new FileInputStream(inFile);
			// A read returning 0 or -1 ends the loop. An empty file therefore writes nothing,
			// because doFinal is only reached inside the final-chunk branch.
			while ((readLen = fis.read(buffer)) > 0) {
				readTotalLen += readLen;

				// 最后一块：处理剩余数据并完成填充
				if (readLen != FileAndBufferConfig.BIG_FILE_BUFFER
						|| readTotalLen >= fileLen) {
					// Writing len1 + len2 bytes appends the whole decrypted tail to the caller's
					// stream, after any earlier chunks.
					int len1 = cipher.processBytes(buffer, 0, readLen, outBytes, 0);
					int len2 = cipher.doFinal(outBytes, len1);
					out.write(outBytes, 0, len1 + len2);
					break;
				}
				processLen = cipher.processBytes(buffer, 0, readLen,
						outBytes, 0);
				out.write(outBytes, 0, processLen);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("bigFileBlockEncrypt::<<<<<<Finished");
			}
		} catch (Throwable e) {

			if (logger.isErrorEnabled()) {
				logger.error("bigFileBlockEncrypt::<<<<<<Failure", e);
			}

			throw new Exception("bigFileBlockEncrypt Failure with "
					+ e.getMessage(), e);
		} finally {
			if(fis != null){
				try {
					fis.close();
				} catch (Exception ex) {
				}
			}
		}

	}

	/**
	 * BigFileBlockEncrypt 对文件直接加解密输出 <p>
	 * 功能说明说明 <p>
	 * 方法参数：@param encryptFlag <br>
	 * 方法参数：@param key <br>
	 * 方法参数：@param engine <br>
	 * 方法参数：@param param <br>
	 * 方法参数：@param in The InputStream with Byte Stream to Encrypt, not files <br>
	 * 方法参数：@param out The OutputStream with Encrypted Bytes, not files <br>
	 * 方法参数：@throws Exception void 返回类型
	 */
	private static void bigFileBlockEncrypt(boolean encryptFlag, byte[] key,
			BlockCipher engine, CBCParam param, InputStream in,
			OutputStream out) throws Exception {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("bigFileBlockEncrypt::>>>>>>Running");
			buffer.append("\n encryptFlag: " + encryptFlag);
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n param: ");
			logger.debug(buffer.toString());
		}

		try {
			// Stream version of the chunked cipher. The total length is unknown, so every chunk
			// goes through processBytes and doFinal runs once after the end of the stream.
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine),
					new PKCS7Padding());

			ParametersWithIV params = new ParametersWithIV(
					new KeyParameter(key), param.getIv());

			cipher.init(encryptFlag, params);

			int readLen = 0;
			byte[] buffer = new byte[FileAndBufferConfig.BIG_FILE_BUFFER];
			byte[] outBytes = new byte[FileAndBufferConfig.BIG_FILE_BUFFER + 100]; 

			long readTotalLen = 0;

			int processLen = 0;
			// Each chunk's released output is written as soon as it is produced. The cipher keeps
			// any partial block buffered until the next chunk or doFinal.
			while ((readLen = in.read(buffer)) > 0) {
				readTotalLen += readLen;
				processLen = cipher.processBytes(buffer, 0, readLen,
						outBytes, 0);
				out.write(outBytes, 0, processLen);
			}
			// 读到流尾：处理剩余数据并完成填充（流的长度无从预知，available()不是剩余长度）
			if (readTotalLen > 0) {
				// Runs only when at least one byte was read, so an empty input stream produces
				// empty output. doFinal writes from offset 0 of outBytes, which is free once the
				// last chunk's output has been written.
				processLen = cipher.doFinal(outBytes, 0);
				out.write(outBytes, 0, processLen);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("bigFileBlockEncrypt::<<<<<<Finished");
			}

		} catch (Throwable e) {

			if (logger.isErrorEnabled()) {
				logger.error("bigFileBlockEncrypt::<<<<<<Failure", e);
			}

			throw new Exception("bigFileBlockEncrypt Failure with "
					+ e.getMessage(), e);
		}

	}

	/**
	 * <p>
	 * 功能说明：通用加密(包括SM4)
	 * <p>
	 * 方法参数：@param encryptAlg 算法标识
	 * 方法参数：@param key 秘钥
	 * 方法参数：@param sourceData 原文
	 * 方法参数：@return BASE64编码
	 * 方法参数：@throws PKIException
	 */
	public static byte[] encrypt(Mechanism encryptAlg, Key key,
			byte[] sourceData, Session session) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encrypt>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(SADKDebugger.dump(encryptAlg));
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			// General-purpose encryption: the Session does the work for any mechanism and key it
			// supports, and the raw result is Base64-encoded. Unlike encryptMessage, this method
			// does not apply the SM2 output reformatting.
			byte[] encryptedBytes = session.encrypt(encryptAlg, key, sourceData);

			// The Base64 step means decrypt(Mechanism, Key, byte[], Session) must receive this
			// exact output, because it decodes before calling the Session.
			byte[] base64EncryptBytes = Base64.encode(encryptedBytes);

			if (logger.isDebugEnabled()) {
				logger.debug("encrypt<<<<<<Finished: base64EncryptBytes="
						+ SADKDebugger.dumpBase64(base64EncryptBytes));
			}

			return base64EncryptBytes;
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encrypt<<<<<<Failure", e);
			}
			throw e;
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encrypt<<<<<<Failure", e);
			}
			throw new PKIException("encrypt Failure: " + e.getMessage(),
					e); 
		}
	}

	/**
	 * 
	 * <p>
	 * 方法名称：encryptForECITIC，内部使用
	 * <p>
	 * 功能说明：参照ECITIC格式加密
	 * <p>
	 * 方法参数：@param encryptAlg
	 * 方法参数：@param key
	 * 方法参数：@param sourceData
	 * 方法参数：@param session
	 * 方法参数：@return
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：byte[]
	 * 
	 * @throws PKIException 
	 */
	private static byte[] encryptForECITIC(Mechanism encryptAlg, Key key,
			byte[] sourceData, Session session) throws PKIException {
		// Shared core of the SM2 and RSA message encryption. The Session encrypts, the SM2
		// reformatting is applied only when the mechanism type is "SM2", and the result is
		// Base64-encoded.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptForECITIC::>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(SADKDebugger.dump(encryptAlg));
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		byte[] encryptedBytes = null;
		byte[] base64EncryptBytes = null;

		try {
			// encryptedBytes is reused for each stage, raw Session output first and reformatted
			// bytes next, so only the final array reaches Base64.
			encryptedBytes = session.encrypt(encryptAlg, key, sourceData);

			// Must come after the Session call and before Base64. For RSA mechanisms this returns
			// the same array unchanged.
			encryptedBytes = sm2FormatEncrypted64Bytes(encryptAlg,
					encryptedBytes);

			base64EncryptBytes = Base64.encode(encryptedBytes);

			if (logger.isDebugEnabled()) {
				logger.debug("encryptForECITIC::<<<<<<Finished: base64EncryptBytes="
						+ SADKDebugger.dumpBase64(base64EncryptBytes));
			}

			return base64EncryptBytes;
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptForECITIC::<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptForECITIC::<<<<<<Failure", e);
			}
			throw new PKIException("encryptForECITIC Failure: " + e.getMessage(),
					e); 
		}
	}

	/**
	 * <p>
	 * 功能说明：通用解密(包括SM4)
	 * <p>
	 * 方法参数：@param encryptAlg 算法标识
	 * 方法参数：@param key 秘钥
	 * 方法参数：@param encryptData 密文(base64编码)
	 * 方法参数：@return 原文
	 * 方法参数：@throws PKIException
	 */
	public static byte[] decrypt(Mechanism encryptAlg, Key key,
			byte[] encryptData, Session session) throws PKIException {
		// General-purpose decryption: the input is Base64-decoded and passed to the Session with
		// the given mechanism and key. Both the SM2 and the RSA decrypt paths in this class end up
		// here.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decrypt>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(SADKDebugger.dump(encryptAlg));
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n encryptData: ");
			buffer.append(SADKDebugger.dump(encryptData));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			// A Base64 decoding failure or a Session failure that is not a PKIException is wrapped
			// by the Throwable handler below, with the "decrypt Failure" prefix.
			byte[] decryptBytes = session.decrypt(encryptAlg, key, Base64.decode(encryptData));

			if (logger.isDebugEnabled()) {
				logger.debug("decrypt<<<<<<Finished: decryptBytes="
						+ SADKDebugger.dump(decryptBytes));
			}

			return decryptBytes;
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decrypt<<<<<<Failure", e);
			}
			throw e;
		}
		
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decrypt<<<<<<Failure", e);
			}
			throw new PKIException("decrypt Failure: " + e.getMessage(),
					e);
		}
	}
	
	/**
	 * <p>
	 * 功能说明：
	 * <p>
	 * 方法参数：@param encryptAlg
	 * 方法参数：@param key
	 * 方法参数：@param sourceFilePath
	 * 方法参数：@param encryptFilePath
	 * 方法参数：@param session
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：void
	 * 
	 * @throws PKIException 
	 */
	public static void encrypt(Mechanism encryptAlg, Key key,
			String sourceFilePath, String encryptFilePath, Session session)
			throws PKIException {
		// File-to-file encryption through the Session's streaming encrypt. Unlike the in-memory
		// paths, the output file receives the Session's stream output with no Base64 step.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decrypt>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(SADKDebugger.dump(encryptAlg));
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n sourceFilePath: ");
			buffer.append(SADKDebugger.dump(sourceFilePath));
			buffer.append("\n encryptFilePath: ");
			buffer.append(SADKDebugger.dump(encryptFilePath));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			// The source is opened before the target is touched, so a missing source file fails
			// without creating or truncating the target.
			fis = new FileInputStream(sourceFilePath);
			File f = new File(encryptFilePath);
			// createNewFile only runs when the target is absent. The FileOutputStream below would
			// create it anyway, and it truncates an existing file.
			if (!f.exists()) {
				f.createNewFile();
			}
			fos = new FileOutputStream(f);

			// The Session reads fis and writes fos. Both streams stay open until the finally block
			// closes them, whether or not the Session succeeds.
			session.encrypt(encryptAlg, key, fis, fos);

			if (logger.isDebugEnabled()) {
				logger.debug("encrypt<<<<<<Finished: encryptFilePath="
						+ encryptFilePath);
			}
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encrypt<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encrypt<<<<<<Failure", e);
			}
			throw new PKIException("encrypt Failure: " + e.getMessage(),
					e);
		} finally {
			// Errors while closing are ignored so they cannot hide an exception already leaving
			// the try block.
			if(fis != null){
				try {
					fis.close();
				} catch (Exception ex) {
				}
			}
			if(fis != null){
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * <p>
	 * 功能说明：
	 * <p>
	 * 方法参数：@param encryptAlg
	 * 方法参数：@param key
	 * 方法参数：@param encryptFilePath
	 * 方法参数：@param plainTextFilePath
	 * 方法参数：@param session
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：void
	 * 
	 * @throws PKIException 
	 */
	public static void decrypt(Mechanism encryptAlg, Key key,
			String encryptFilePath, String plainTextFilePath, Session session)
			throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decrypt>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(SADKDebugger.dump(encryptAlg));
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n encryptFilePath: ");
			buffer.append(SADKDebugger.dump(encryptFilePath));
			buffer.append("\n plainTextFilePath: ");
			buffer.append(SADKDebugger.dump(plainTextFilePath));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			// Mirror of the file encrypt above: the ciphertext file is opened first, then the
			// plaintext target is created or truncated, and the Session decrypts stream to stream.
			fis = new FileInputStream(encryptFilePath);
			File f = new File(plainTextFilePath);
			if (!f.exists()) {
				f.createNewFile();
			}
			fos = new FileOutputStream(f);

			// Expects the raw stream format written by the file encrypt method, not Base64,
			// because no decoding happens on this path.
			session.decrypt(encryptAlg, key, fis, fos);

			if (logger.isDebugEnabled()) {
				logger.debug("decrypt<<<<<<Finished: plainTextFilePath="
						+ SADKDebugger.dump(plainTextFilePath));
			}
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decrypt<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decrypt<<<<<<Failure", e);
			}
			throw new PKIException("decrypt Failure: " + e.getMessage(),
					e); 
		} finally {
			if(fis != null){
				try {
					fis.close();
				} catch (Exception ex) {
				}
			}
			if(fis != null){
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * KDF
	 * <p>
	 * 功能说明：用SM3实现的KDF。杂凑算法的输出长度为256位(32个字节)。
	 * <p>
	 * 方法参数：@param message 用于计算的原串(自己编码)
	 * 方法参数：@return byte[] 返回类型
	 */
	private static byte[] KDF(byte[] message) {
		
		if (logger.isDebugEnabled()) {
			logger.debug("KDF::>>>>>>Running: message="
					+ SADKDebugger.dump(message));
		}

		// A big-endian counter of 1 appended after the message, as in the SM3-based key derivation
		// function. A single SM3 output gives the 32 bytes needed, so the counter is never
		// incremented.
		byte[] ct = { 0x00, 0x00, 0x00, 0x01 };
		SM3Digest sm3 = new SM3Digest();
		sm3.update(message, 0, message.length);
		sm3.update(ct, 0, ct.length);
		// SM3 produces 256 bits, so 32 bytes always receive the full digest. pbeWithSM4Encrypt
		// splits it into two 16-byte halves.
		byte[] hash = new byte[32];
		sm3.doFinal(hash, 0);

		if (logger.isDebugEnabled()) {
			logger.debug("KDF::<<<<<<Finished: hash=" + SADKDebugger.dump(hash));
		}
		return hash;
	}

	// 用SM3-KDF将口令转化加解密密钥(128位)和IV(128位)，再运用SM4进行PBE的加密和解密
	// 加密模式是CBC，填充模式PKCS5Padding|PKCS7Padding
	/**
	 * pbeWithSM4Encrypt
	 * <p>
	 * 功能说明：加密或者解密过程
	 * <p>
	 * 方法参数：@param isEncrypted 加密还是解密
	 * 方法参数：@param pass 口令
	 * 方法参数：@param data 原文或者密文
	 * 方法参数：@return byte[] 返回类型
	 * @throws PKIException 
	 */
	private static byte[] pbeWithSM4Encrypt(boolean isEncrypted, String pass,
			byte[] data) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("pbeWithSM4Encrypt::>>>>>>Running");
			buffer.append("\n isEncrypted: " + isEncrypted);
			buffer.append("\n pass: ");
			buffer.append(SADKDebugger.dump(pass));
			buffer.append("\n data: ");
			buffer.append(SADKDebugger.dump(data));
			logger.debug(buffer.toString());
		}

		try {
			// "UTF8" is a charset alias Java accepts, so the password bytes match the UTF-8
			// encoding used elsewhere. The same text therefore always gives the same hash on every
			// platform.
			byte[] src = pass.getBytes("UTF8"); 
			// A password is turned into key material by a single unsalted hash. Equal passwords
			// always produce equal keys and IVs, which is what lets decryption rebuild them.
			byte[] hash = KDF(src);

			// 前128位(16字节)用于CBC的IV
			byte[] iv = new byte[16];
			// Bytes 0 to 15 of the hash become the IV, which matches SM4's 16-byte block size that
			// CBC requires.
			System.arraycopy(hash, 0, iv, 0, 16);

			// 后128位(16字节)用于加解密密钥
			byte[] key = new byte[16];
			// Bytes 16 to 31 become the 128-bit SM4 key, so the IV and the key never share a hash
			// byte.
			System.arraycopy(hash, 16, key, 0, 16);

			// SM4 in CBC mode with PKCS7 padding, which matches the PKCS5 convention for 16-byte
			// blocks as the trailing note says. The same construction serves both directions,
			// depending on isEncrypted.
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
					new SM4Engine()), new PKCS7Padding()); // PKCS5Padding与PKCS7Padding

			ParametersWithIV params = new ParametersWithIV(
					new KeyParameter(key), iv);
			cipher.init(isEncrypted, params);

			// getOutputSize gives an upper bound, not the exact length. Encrypting 20 bytes gives
			// 32, and encrypting exactly 32 bytes gives 48 because a full padding block is added.
			int len = cipher.getOutputSize(data.length);
			byte[] tempData = new byte[len];

			// processBytes writes from offset 0, and doFinal continues at offset len1, so the two
			// parts sit back to back in tempData.
			int len1 = cipher.processBytes(data, 0, data.length, tempData, 0);
			// On decryption, doFinal checks and removes the padding. A wrong password or corrupted
			// data usually throws here, and the handler below wraps it in a PKIException.
			int len2 = cipher.doFinal(tempData, len1);
			int total = len1 + len2; // 计算真实可用的密文数组

			//返回长度正确的数组
			byte[] returnBytes = null;
			// On decryption the real length is shorter than the bound: 32 ciphertext bytes can
			// decode to 20. The copy trims the result so callers never see the leftover zero
			// bytes.
			if (total < len) {
				returnBytes = new byte[total];
				System.arraycopy(tempData, 0, returnBytes, 0, total);
			} else {
				// On encryption the bound is usually exact, so the working array is returned
				// without copying.
				returnBytes = tempData;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("pbeWithSM4Encrypt::<<<<<<Finished: returnBytes="
						+ SADKDebugger.dump(returnBytes));
			}

			return returnBytes;
		} 
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("pbeWithSM4Encrypt::<<<<<<Failure", e);
			}
			throw new PKIException("pbeWithSM4Encrypt Failure: " + e.getMessage(),
					e); 
		}
	}

	/**
	 * doSM4WithCBC
	 * <p>
	 * 功能说明：
	 * <p>
	 * 方法参数：@param isEncrypted
	 * 方法参数：@param iv 16字节
	 * 方法参数：@param key 16字节
	 * 方法参数：@param data 原文或者密文
	 * 方法参数：@return byte[] 返回类型
	 * @throws PKIException 
	 */
	private static byte[] doSM4WithCBC(boolean isEncrypted, byte[] iv,
			byte[] key, byte[] data) throws PKIException {
		// SM4-CBC with PKCS7 padding over a whole array, using a caller-supplied IV and key. The
		// sizing and trimming follow the same steps as pbeWithSM4Encrypt.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("doSM4WithCBC::>>>>>>Running");
			buffer.append("\n isEncrypted: " + isEncrypted);
			buffer.append("\n iv: ");
			buffer.append(SADKDebugger.dump(iv));
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n data: ");
			buffer.append(SADKDebugger.dump(data));
			logger.debug(buffer.toString());
		}

		try {
			// SM4 uses 16-byte blocks and 128-bit keys. The PKIException thrown here is caught by
			// the Throwable handler below and wrapped in another PKIException that carries the
			// doSM4WithCBC prefix.
			if (iv.length != 16 || key.length != 16) {
				throw new PKIException(
						"doSM4WithCBC Failure: iv.length and key.length must be 16 bytes!");
			}

			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
					new SM4Engine()), new PKCS7Padding()); // PKCS5Padding与PKCS7Padding

			ParametersWithIV params = new ParametersWithIV(
					new KeyParameter(key), iv);
			cipher.init(isEncrypted, params);

			// Upper bound on the output size. After decryption the real length is known only from
			// len1 + len2, so the array is trimmed below.
			int len = cipher.getOutputSize(data.length);
			byte[] tempData = new byte[len];

			int len1 = cipher.processBytes(data, 0, data.length, tempData, 0);
			int len2 = cipher.doFinal(tempData, len1);
			int total = len1 + len2; // 计算真实可用的密文数组

			//返回长度正确的数组
			byte[] returnBytes = null;
			// Trims a decrypted result to its unpadded length, for example 32 ciphertext bytes
			// down to 20 plaintext bytes.
			if (total < len) {
				returnBytes = new byte[total];
				System.arraycopy(tempData, 0, returnBytes, 0, total);
			} else {
				returnBytes = tempData;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("doSM4WithCBC::<<<<<<Finished: returnBytes="
						+ SADKDebugger.dump(returnBytes));
			}

			return returnBytes;
		} 
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("doSM4WithCBC::<<<<<<Failure", e);
			}
			throw new PKIException("doSM4WithCBC Failure: " + e.getMessage(),
					e); 
		}
	}

	/**
	 * <p>
	 * 方法名称：encryptMessageByDES3
	 * <p>
	 * 功能说明：根据密码,用des加密明文消息.采用CBC模式
	 * <p>
	 * 方法参数：@param sourceData 明文消息
	 * 方法参数：@param password 密码(64个字符的16进制串,即32个字节)
	 * 方法参数：@return
	 * <p>
	 * 返回类型：byte[] Base64后的密文消息
	 * @throws PKIException 
	 */
	public static byte[] encryptMessageByDES3(byte[] sourceData, String password) throws PKIException {
		// Byte-array form of the password-based DES3 encryption. The same IV and key split as the
		// String overload is used, but the caller's bytes are encrypted directly with no UTF-8
		// step.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptMessageByDES3>>>>>>Running");
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n password: ");
			buffer.append(SADKDebugger.dump(password));
			logger.debug(buffer.toString());
		}

		
		try {
			if (!isHex(password) || password.length()!=64) {
				throw new PKIException(
						"encryptMessageByDES3 Failure: the pwd is not hex string or length is not 64!");
			}

			// Same doWithPWD call as the String overload. For the same password and plaintext
			// bytes, the two overloads produce the same Base64.
			byte[] encryptData = doWithPWD(sourceData, password, true); // 加密

			byte[] base64EncryptBytes = Base64.encode(encryptData);

			if (logger.isDebugEnabled()) {
				logger.debug("encryptMessageByDES3<<<<<<Finished: base64EncryptBytes="
						+ SADKDebugger.dumpBase64(base64EncryptBytes));
			}

			return base64EncryptBytes;

		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageByDES3<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageByDES3<<<<<<Failure", e);
			}
			throw new PKIException("encryptMessageByDES3 Failure: " + e.getMessage(),
					e); 
		}
	}

	/**
	 * <p>
	 * 方法名称：decryptMessageByDES3
	 * <p>
	 * 功能说明：根据密码,用des解密base64处理过的密文消息. 采用CBC模式
	 * <p>
	 * 方法参数：@param base64EncryptedBytes base64编码的密文消息
	 * 方法参数：@param password 密码(64个字符的16进制串,即32个字节)
	 * 方法参数：@return
	 * <p>
	 * 返回类型：byte[] 明文消息
	 * @throws PKIException 
	 */
	public static byte[] decryptMessageByDES3(byte[] base64EncryptedBytes,
			String password) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptMessageByDES3>>>>>>Running");
			buffer.append("\n base64EncryptedBytes: ");
			buffer.append(SADKDebugger.dump(base64EncryptedBytes));
			buffer.append("\n password: ");
			buffer.append(SADKDebugger.dump(password));
			logger.debug(buffer.toString());
		}

		try {
			// The password rule is checked before the Base64 input is decoded, so a bad password
			// is reported before any decoding error.
			if (!isHex(password) || password.length()!=64) {
				throw new PKIException(
						"decryptMessageByDES3 Failure: the pwd is not hex string or length is not 64!");
			}

			// Base64-decodes the input and decrypts with the password-derived IV and key. A wrong
			// password usually fails in the padding check and comes back as a PKIException.
			byte[] decryptBytes = doWithPWD(Base64.decode(base64EncryptedBytes),
					password, false);

			if (logger.isDebugEnabled()) {
				logger.debug("decryptMessageByDES3<<<<<<Finished: decryptBytes="
						+ SADKDebugger.dump(decryptBytes));
			}

			return decryptBytes;
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageByDES3<<<<<<Failure", e);
			}
			throw e;
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageByDES3<<<<<<Failure", e);
			}
			throw new PKIException("decryptMessageByDES3 Failure: " + e.getMessage(),
					e); 
		} 
	}


	/**
	 * 使用 iv 和 key 对sourceData进行des加密
	 * <p>
	 * 功能说明：
	 * <p>
	 * 方法参数：@param sourceData
	 * 方法参数：@param des3iv
	 * 方法参数：@param des3key
	 * 方法参数：@return
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：byte[] Base64编码结果
	 * @throws PKIException 
	 */
	public static byte[] encryptMessageByDES3(byte[] sourceData, byte[] des3iv,
			byte[] des3key) throws PKIException
			 {

		// DES3-CBC with a caller-supplied IV and key, returned as Base64. doDES3WithCBC requires 8
		// and 24 bytes and throws a PKIException otherwise.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptMessageByDES3>>>>>>Running");
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n des3iv: ");
			buffer.append(SADKDebugger.dump(des3iv));
			buffer.append("\n des3key: ");
			buffer.append(SADKDebugger.dump(des3key));
			logger.debug(buffer.toString());
		}

		byte[] encryptData = null;
		byte[] base64EncryptBytes = null;

		try {
			// The PKIException for wrong lengths passes through the first handler below unchanged,
			// so callers see the length message itself.
			encryptData = doDES3WithCBC(sourceData, des3iv, des3key, true);

			base64EncryptBytes = Base64.encode(encryptData);

			if (logger.isDebugEnabled()) {
				logger.debug("encryptMessageByDES3<<<<<<Finished: base64EncryptBytes="
						+ SADKDebugger.dumpBase64(base64EncryptBytes));
			}

		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageByDES3<<<<<<Failure", e);
			}
			throw e; 
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessageByDES3<<<<<<Failure", e);
			}
			throw new PKIException("encryptMessageByDES3 Failure: " + e.getMessage(),
					e); 
		}

		// Reached only after the try block completes, because both handlers throw. The result is
		// therefore never null.
		return base64EncryptBytes;
	}
	
	/**
	 * 使用iv和key对base64编码过的数据进行des解密
	 * <p>
	 * 功能说明：
	 * <p>
	 * 方法参数：@param base64EncryptedBytes
	 * 方法参数：@param des3iv
	 * 方法参数：@param des3key
	 * 方法参数：@return
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：byte[]
	 * 
	 * @throws PKIException 
	 */
	public static byte[] decryptMessageByDES3(byte[] base64EncryptedBytes,
			byte[] des3iv, byte[] des3key) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptMessageByDES3>>>>>>Running");
			buffer.append("\n base64EncryptedBytes: ");
			buffer.append(SADKDebugger.dump(base64EncryptedBytes));
			buffer.append("\n des3iv: ");
			buffer.append(SADKDebugger.dump(des3iv));
			buffer.append("\n des3key: ");
			buffer.append(SADKDebugger.dump(des3key));
			logger.debug(buffer.toString());
		}

		try {
			// Decodes the Base64 input and then decrypts with the given 8-byte IV and 24-byte key,
			// which must match the ones used to encrypt.
			byte[] decryptBytes = doDES3WithCBC(Base64.decode(base64EncryptedBytes),
					des3iv, des3key, false);
			if (logger.isDebugEnabled()) {
				logger.debug("decryptMessageByDES3<<<<<<Finished: decryptBytes="
						+ SADKDebugger.dump(decryptBytes));
			}

			return decryptBytes;
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageByDES3<<<<<<Failure", e);
			}
			throw e;
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessageByDES3<<<<<<Failure", e);
			}
			throw new PKIException("decryptMessageByDES3 Failure: " + e.getMessage(),
					e); 
		} 
	}

	/**
	 * encryptFileByDES3
	 * <p>
	 * 功能说明：使用口令对文件inputStream进行des加密,输出到out
	 * <p>
	 * 方法参数：@param plainFileInputStream
	 * 方法参数：@param out
	 * 方法参数：@param password
	 * 方法参数：@throws PKIException void 返回类型
	 * @throws PKIException 
	 */
	public static void encryptFileByDES3(FileInputStream plainFileInputStream,
			FileOutputStream out, String password) throws PKIException
			 {

		// Chunked DES3 encryption of an open stream, with the IV and key split from a 64-character
		// hex password. The output is raw ciphertext, and both streams stay open for the caller to
		// close.
		if (logger.isDebugEnabled()) {
			logger.debug("encryptFileByDES3>>>>>>Running");
		}

		try {
			if (!isHex(password) || password.length()!=64) {
				throw new PKIException(
						"encryptFileByDES3 Failure: the pwd is not hex string or length is not 64!");
			}

			// The password check above ensures 32 bytes here: 8 for the IV and 24 for the key, the
			// same split the file-path overloads use.
			byte[] ivKey = HexToByte(password);
			byte[] iv = new byte[8];
			byte[] key = new byte[24];
			System.arraycopy(ivKey, 0, iv, 0, 8);
			System.arraycopy(ivKey, 8, key, 0, 24);
			CBCParam param = new CBCParam(iv);

			// A FileInputStream and a FileOutputStream select the InputStream/OutputStream
			// overload. It does not rely on a known length and calls doFinal once after the end of
			// the stream.
			bigFileBlockEncrypt(true, key, new DESedeEngine(), param,
					plainFileInputStream, out);

			if (logger.isDebugEnabled()) {
				logger.debug("encryptFileByDES3<<<<<<Finished");
			}
		} // try 方法结束
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileByDES3<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		}

		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileByDES3<<<<<<Failure", e);
			}
			throw new PKIException("encryptFileByDES3 Failure: " + e.getMessage(),
					e); 
		} 
	}

	/**
	 * Stream counterpart of the password-based DES3 decryption. It rebuilds the same IV and key
	 * from the password and writes plaintext to the caller's still-open output stream.
	 */
	public static void decryptFileByDES3(FileInputStream encryptedFileInputStream,
			FileOutputStream out, String password) throws PKIException {
		
		if (logger.isDebugEnabled()) {
			logger.debug("decryptFileByDES3>>>>>>Running");
		}
		
		try {
			if (!isHex(password) || password.length()!=64) {
				throw new PKIException(
						"decryptFileByDES3 Failure: the pwd is not hex string or length is not 64!");
			}
			
			byte[] ivKey = HexToByte(password); 
			byte[] iv = new byte[8];
			byte[] key = new byte[24];
			System.arraycopy(ivKey, 0, iv, 0, 8);
			System.arraycopy(ivKey, 8, key, 0, 24);
			CBCParam param = new CBCParam(iv);
			
			// The stream overload withholds the last block until doFinal, so the padding of the
			// final ciphertext block is checked and stripped only after the whole stream has been
			// read.
			bigFileBlockEncrypt(false, key, new DESedeEngine(), param,
					encryptedFileInputStream, out);
			
			if (logger.isDebugEnabled()) {
				logger.debug("decryptFileByDES3<<<<<<Finished");
			}
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileByDES3<<<<<<Failure", e);
			}
			throw e;
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileByDES3<<<<<<Failure", e);
			}
			throw new PKIException("decryptFileByDES3 Failure: " + e.getMessage(),
					e); 
		} 
	} 

	/**
	 * encryptFileByDES3
	 * <p>
	 * 功能说明：使用 iv 和 key 对文件inputStream进行des加密,输出到out
	 * <p>
	 * 方法参数：@param plainFileInputStream
	 * 方法参数：@param out
	 * 方法参数：@param des3iv
	 * 方法参数：@param des3key
	 * 方法参数：@throws PKIException void 返回类型
	 * @throws PKIException 
	 */
	public static void encryptFileByDES3(FileInputStream plainFileInputStream,
			FileOutputStream out, byte[] des3iv, byte[] des3key) throws PKIException
			 {

		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptFileByDES3>>>>>>Running");
			buffer.append("\n des3iv: ");
			buffer.append(SADKDebugger.dump(des3iv));
			buffer.append("\n des3key: ");
			buffer.append(SADKDebugger.dump(des3key));
			logger.debug(buffer.toString());
		}

		try {
			// There is no length check here, unlike doDES3WithCBC. An IV or key that does not fit
			// DESede is rejected when the cipher is initialised, and that error arrives wrapped in
			// a PKIException.
			CBCParam param = new CBCParam(des3iv);
			
			// Uses the caller's IV and key directly. The file can then only be decrypted by the
			// matching stream overload, or any DES3-CBC-PKCS7 reader given the same 8-byte IV and
			// 24-byte key.
			bigFileBlockEncrypt(true, des3key, new DESedeEngine(), param,
					plainFileInputStream, out);
			
			if (logger.isDebugEnabled()) {
				logger.debug("encryptFileByDES3<<<<<<Finished");
			}

		} // try 方法结束
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileByDES3<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		} 

		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileByDES3<<<<<<Failure", e);
			}
			throw new PKIException("encryptFileByDES3 Failure: " + e.getMessage(),
					e); 
		}
	}

	/**
	 * decryptFileByDES3
	 * <p>
	 * 功能说明：使用 iv 和 key 对文件inputStream进行des解密,输出到out
	 * <p>
	 * 方法参数：@param encryptedFileInputStream
	 * 方法参数：@param out
	 * 方法参数：@param des3iv
	 * 方法参数：@param des3key
	 * 方法参数：@throws PKIException void 返回类型
	 * @throws PKIException 
	 */
	public static void decryptFileByDES3(FileInputStream encryptedFileInputStream,
			FileOutputStream out, byte[] des3iv, byte[] des3key) throws PKIException
			 {

		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptFileByDES3>>>>>>Running");
			buffer.append("\n des3iv: ");
			buffer.append(SADKDebugger.dump(des3iv));
			buffer.append("\n des3key: ");
			buffer.append(SADKDebugger.dump(des3key));
			logger.debug(buffer.toString());
		}

		try {
			// The IV and key are used exactly as given. A mismatch with the encrypting side shows
			// up as a padding failure when doFinal runs at the end of the stream.
			CBCParam param = new CBCParam(des3iv);
			
			bigFileBlockEncrypt(false, des3key, new DESedeEngine(), param,
					encryptedFileInputStream, out);
			
			if (logger.isDebugEnabled()) {
				logger.debug("decryptFileByDES3<<<<<<Finished");
			}

		} // try 方法结束
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileByDES3<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		} 

		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileByDES3<<<<<<Failure", e);
			}
			throw new PKIException("decryptFileByDES3 Failure: " + e.getMessage(),
					e); 
		}
	}

	/**
	 * encryptFileBySM4
	 * <p>
	 * 功能说明：使用口令对文件inputStream进行sm4加密,输出到out
	 * <p>
	 * 方法参数：@param plainFileInputStream 原文文件InputStream
	 * 方法参数：@param out 加密后的文件FileOutputStream
	 * 方法参数：@param password 口令
	 * 方法参数：@throws PKIException void 返回类型
	 * @throws PKIException 
	 */
	public static void encryptFileBySM4(FileInputStream plainFileInputStream,
			FileOutputStream out, String password) throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("encryptFileBySM4>>>>>>Running");
		}

		byte[] plainTextData = null;
		byte[] encryptTextData = null;

		try {
			// 读取全部字节
			plainTextData = Streams.readAll(plainFileInputStream);

			// 进行口令方案加密
			encryptTextData = pbeWithSM4Encrypt(true, password, plainTextData);
			// The whole input stream is read into memory before encrypting, unlike the chunked
			// DES3 stream path. The raw ciphertext is written in one call, and closing the streams
			// is left to the caller.
			out.write(encryptTextData);

			if (logger.isDebugEnabled()) {
				logger.debug("encryptFileBySM4<<<<<<Finished");
			}
		} // try 方法结束
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileBySM4<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileBySM4<<<<<<Failure", e);
			}
			throw new PKIException("encryptFileBySM4 Failure: " + e.getMessage(),
					e); 
		} 
	}

	/**
	 * decryptFileBySM4
	 * <p>
	 * 功能说明：使用口令对文件inputStream进行sm4解密,输出到out
	 * <p>
	 * 方法参数：@param encryptedFileInputStream 加密文件InputStream
	 * 方法参数：@param out 解密后文件的outputStream
	 * 方法参数：@param password 口令
	 * 方法参数：@throws PKIException void 返回类型
	 * @throws PKIException 
	 */
	public static void decryptFileBySM4(FileInputStream encryptedFileInputStream,
			FileOutputStream out, String password) throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("decryptFileBySM4>>>>>>Running");
		}

		byte[] decryptedData = null;
		byte[] encryptedData = null;

		try {

			// The whole ciphertext is read first because pbeWithSM4Encrypt works on complete
			// arrays. The input must be raw, not Base64, as written by the SM4 file encrypt
			// methods.
			encryptedData = Streams.readAll(encryptedFileInputStream);

			// 进行口令方案解密
			decryptedData = pbeWithSM4Encrypt(false, password, encryptedData);
			// Writes the trimmed plaintext only after decryption fully succeeds, so a wrong
			// password leaves the output stream unwritten.
			out.write(decryptedData);

			if (logger.isDebugEnabled()) {
				logger.debug("decryptFileBySM4<<<<<<Finished");
			}
		} // try 方法结束
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileBySM4<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileBySM4<<<<<<Failure", e);
			}
			throw new PKIException("decryptFileBySM4 Failure: " + e.getMessage(),
					e); 
		} // catch 块结束

	}

	/**
	 * encryptFileBySM4
	 * <p>
	 * 功能说明：使用 iv 和 key 对文件inputStream进行sm4加密,输出到out
	 * <p>
	 * 方法参数：@param plainFileInputStream 原文文件InputStream
	 * 方法参数：@param out 加密后的文件FileOutputStream
	 * 方法参数：@param sm4iv
	 * 方法参数：@param sm4key
	 * 方法参数：@throws PKIException void 返回类型
	 * @throws PKIException 
	 */
	public static void encryptFileBySM4(FileInputStream plainFileInputStream,
			FileOutputStream out, byte[] sm4iv, byte[] sm4key) throws PKIException {
		
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptFileBySM4>>>>>>Running");
			buffer.append("\n sm4iv: ");
			buffer.append(SADKDebugger.dump(sm4iv));
			buffer.append("\n sm4key: ");
			buffer.append(SADKDebugger.dump(sm4key));
			logger.debug(buffer.toString());
		}

		byte[] plainTextData = null;
		byte[] encryptTextData = null;

		try {

			// 读取全部字节
			plainTextData = Streams.readAll(plainFileInputStream);

			// 进行CBC加密
			encryptTextData = doSM4WithCBC(true, sm4iv, sm4key, plainTextData);
			// Encrypts the whole stream content in memory with the caller's 16-byte IV and key,
			// which doSM4WithCBC checks, and writes raw ciphertext to the still-open output
			// stream.
			out.write(encryptTextData);

			if (logger.isDebugEnabled()) {
				logger.debug("encryptFileBySM4<<<<<<Finished");
			}
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileBySM4<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		} 
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileBySM4<<<<<<Failure", e);
			}
			throw new PKIException("encryptFileBySM4 Failure: " + e.getMessage(),
					e); 
		}
	}

	/**
	 * decryptFileBySM4
	 * <p>
	 * 功能说明：使用 iv 和 key 对文件inputStream进行sm4解密,输出到out
	 * <p>
	 * 方法参数：@param encryptedFileInputStream 加密文件InputStream
	 * 方法参数：@param out 解密后文件的outputStream
	 * 方法参数：@param sm4iv
	 * 方法参数：@param sm4key
	 * 方法参数：@throws PKIException void 返回类型
	 * @throws PKIException 
	 */
	public static void decryptFileBySM4(FileInputStream encryptedFileInputStream,
			FileOutputStream out, byte[] sm4iv, byte[] sm4key) throws PKIException
			 {
		
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptFileBySM4>>>>>>Running");
			buffer.append("\n sm4iv: ");
			buffer.append(SADKDebugger.dump(sm4iv));
			buffer.append("\n sm4key: ");
			buffer.append(SADKDebugger.dump(sm4key));
			logger.debug(buffer.toString());
		}

		byte[] decryptedData = null;
		byte[] encryptedData = null;

		try {
			// 读取全部字节
			encryptedData = Streams.readAll(encryptedFileInputStream);

			// 进行CBC解密
			decryptedData = doSM4WithCBC(false, sm4iv, sm4key, encryptedData);
			// Writes the unpadded plaintext in one call after the whole ciphertext has been
			// decrypted. If the IV or key is wrong, nothing is written.
			out.write(decryptedData);

			if (logger.isDebugEnabled()) {
				logger.debug("decryptFileBySM4<<<<<<Finished");
			}
		} // try 方法结束
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileBySM4<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		} 
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileBySM4<<<<<<Failure", e);
			}
			throw new PKIException("decryptFileBySM4 Failure: " + e.getMessage(),
					e); 
		} 
	}


	/**
	 * <p>
	 * 方法名称：encryptMessage
	 * <p>
	 * 功能说明：使用公钥加密消息。
	 * <p>
	 * 方法参数：@param encryptAlg 加密算法
	 * 方法参数：@param publicKey 密钥
	 * 方法参数：@param sourceData 明文消息
	 * 方法参数：@param session
	 * 方法参数：@return
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：byte[] 返回Base64编码结果
	 * @throws PKIException 
	 */
	public static byte[] encryptMessage(Mechanism encryptAlg,
			PublicKey publicKey, byte[] sourceData, Session session)
			throws PKIException {
		// Public-key encryption through the Session with SM2 output reformatting and Base64. It
		// accepts any mechanism, not only SM2 and RSA as the fixed-mechanism helpers do.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptMessage>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(SADKDebugger.dump(encryptAlg));
			buffer.append("\n publicKey: ");
			buffer.append(SADKDebugger.dump(publicKey));
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			byte[] encryptedBytes = session.encrypt(encryptAlg,
					publicKey, sourceData);

			// The reformatting applies only when the mechanism type is "SM2". Other mechanisms
			// pass through unchanged, so the output matches encryptForECITIC for the same inputs.
			encryptedBytes = sm2FormatEncrypted64Bytes(encryptAlg,
					encryptedBytes);

			byte[] base64EncryptBytes = Base64.encode(encryptedBytes);

			// 返回Base64编码结果
			if (logger.isDebugEnabled()) {
				logger.debug("encryptMessage<<<<<<Finished: base64EncryptBytes="
						+ SADKDebugger.dumpBase64(base64EncryptBytes));
			}

			return base64EncryptBytes;
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessage<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptMessage<<<<<<Failure", e);
			}
			throw new PKIException("encryptMessage Failure: " + e.getMessage(),
					e); 
		}
	}

	/**
	 * <p>
	 * 方法名称：decryptMessage
	 * <p>
	 * 功能说明：根据密钥和算法解密消息。
	 * <p>
	 * 方法参数：@param encryptAlg 加密算法
	 * 方法参数：@param key 私钥
	 * 方法参数：@param base64EncryptedBytes Base64编码的密文
	 * 方法参数：@param session
	 * 方法参数：@return
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：byte[] 明文
	 * @throws PKIException 
	 */
	public static byte[] decryptMessage(Mechanism encryptAlg, Key key,
			byte[] base64EncryptedBytes, Session session)
			throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptMessage>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(SADKDebugger.dump(encryptAlg));
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n base64EncryptedBytes: ");
			buffer.append(SADKDebugger.dump(base64EncryptedBytes));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			// Same steps as decrypt(Mechanism, Key, byte[], Session): Base64-decode the input,
			// then Session decrypt with no extra format step.
			byte[] decryptBytes = session.decrypt(encryptAlg, key,
					Base64.decode(base64EncryptedBytes));

			if (logger.isDebugEnabled()) {
				logger.debug("decryptMessage<<<<<<Finished: decryptBytes="
						+ SADKDebugger.dump(decryptBytes));
			}

			return decryptBytes;
		} 
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessage<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptMessage<<<<<<Failure", e);
			}
			throw new PKIException("decryptMessage Failure: " + e.getMessage(),
					e); 
		}
	}

	/**
	 * <p>
	 * 方法名称：encrypt
	 * <p>
	 * 功能说明：使用key进行加密，加密结果(不是Base64编码)写入输出流。
	 * <p>
	 * 方法参数：@param mechanism 指定算法
	 * 方法参数：@param key 密钥
	 * 方法参数：@param plainFileInputStream 输入流（要求：可用数据要和目标文件的大小相同）。
	 * 方法参数：@param out 输出流。
	 * 方法参数：@param session 当前Session对象。
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：void
	 * 
	 * @throws PKIException 
	 */
	public static void encrypt(Mechanism mechanism, Key key,
			FileInputStream plainFileInputStream, FileOutputStream out,
			Session session) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encrypt>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(SADKDebugger.dump(mechanism));
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			// The Session streams from the input to the output without Base64. This class does not
			// close either stream, so both stay with the caller.
			session.encrypt(mechanism, key, plainFileInputStream, out);
			if (logger.isDebugEnabled()) {
				logger.debug("encrypt<<<<<<Finished");
			}

		} // try 方法结束
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encrypt<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encrypt<<<<<<Failure", e);
			}
			throw new PKIException("encrypt Failure: " + e.getMessage(),
					e); 
		}
	}

	/**
	 * <p>
	 * 方法名称：decrypt
	 * <p>
	 * 功能说明：使用key进行解密，解密结果(不是Base64编码)写入输出流。
	 * <p>
	 * 方法参数：@param encryptAlg 指定算法
	 * 方法参数：@param key 密钥
	 * 方法参数：@param encryptFileInputStream 输入流（要求：可用数据要和目标文件的大小相同）。
	 * 方法参数：@param out 输出流。
	 * 方法参数：@param session 当前Session对象。
	 * 方法参数：@throws PKIException
	 * <p>
	 * 返回类型：void
	 * 
	 * @throws PKIException 
	 */
	public static void decrypt(Mechanism encryptAlg, Key key,
			FileInputStream encryptFileInputStream, FileOutputStream out,
			Session session) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decrypt>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(SADKDebugger.dump(encryptAlg));
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}
		
		try {
			// Stream decryption for data written by the matching encrypt overload. The raw Session
			// format is expected, and the caller keeps ownership of both streams.
			session.decrypt(encryptAlg, key, encryptFileInputStream, out);
			if (logger.isDebugEnabled()) {
				logger.debug("decrypt<<<<<<Finished");
			}

		} // try 方法结束
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decrypt<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		} 
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decrypt<<<<<<Failure", e);
			}
			throw new PKIException("decrypt Failure: " + e.getMessage(),
					e); 
		} 
	}

	/**
	 * <p>
	 * 方法名称：encryptFileBySM2
	 * <p>
	 * 功能说明：根据sm2加密证书加密文件。
	 * <p>
	 * 方法参数：@param plainFileInputStream 明文文件输入流
	 * 方法参数：@param out 输出加密文件流
	 * 方法参数：@param sm2cert sm2加密证书
	 * 方法参数：@param session
	 * <p>
	 * 返回类型：void
	 * 
	 * @throws PKIException 
	 */
	public static void encryptFileBySM2(FileInputStream plainFileInputStream,
			FileOutputStream out, X509Cert sm2cert, Session session)
			throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptFileBySM2>>>>>>Running");
			buffer.append("\n X509Cert: ");
			buffer.append(SADKDebugger.dump(sm2cert));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			// Only the public key is taken from the certificate here. The SM2 type check happens
			// later, in encryptMessageBySM2(byte[], Key, Session).
			PublicKey sm2pubKey = sm2cert.getPublicKey();
			// A PublicKey argument resolves to the PublicKey overload of encryptFileBySM2 rather
			// than this X509Cert one, so there is no recursion.
			encryptFileBySM2(plainFileInputStream, out, sm2pubKey, session);
			
			if (logger.isDebugEnabled()) {
				logger.debug("encryptFileBySM2<<<<<<Finished");
			}
		} // try 方法结束
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileBySM2<<<<<<Failure", e);
			}
			throw e; //返回PKIException类型
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileBySM2<<<<<<Failure", e);
			}
			throw new PKIException("encryptFileBySM2 Failure: " + e.getMessage(),
					e); 
		}
	} // encryptFileBySM2 方法结束

	/**
	 * <p>
	 * 方法名称：encryptFileBySM2
	 * <p>
	 * 功能说明：使用sm2 公钥对文件进行加密
	 * <p>
	 * 方法参数：@param plainFileInputStream
	 * 方法参数：@param out
	 * 方法参数：@param sm2pubKey
	 * 方法参数：@param session
	 * 方法参数：@throws PKIException void 返回类型
	 * @throws PKIException 
	 */
	public static void encryptFileBySM2(FileInputStream plainFileInputStream,
			FileOutputStream out, PublicKey sm2pubKey, Session session)
			throws PKIException {
		
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptFileBySM2>>>>>>Running");
			buffer.append("\n PublicKey: ");
			buffer.append(SADKDebugger.dump(sm2pubKey));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		try {
			// The whole stream is read into memory, because SM2 encryption here works on a single
			// array and not in chunks.
			byte[] plainData = Streams.readAll(plainFileInputStream);

			// 用SM2加密
			byte[] encryptedData = encryptMessageBySM2(plainData, sm2pubKey,
					session);
			// Writes the Base64 bytes returned by encryptMessageBySM2, so the output stream
			// receives text that decryptFileBySM2 later Base64-decodes.
			out.write(encryptedData);

			if (logger.isDebugEnabled()) {
				logger.debug("encryptFileBySM2<<<<<<Finished");
			}

		} // try 方法结束
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileBySM2<<<<<<Failure", e);
			}
			throw e; 
		} 
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("encryptFileBySM2<<<<<<Failure", e);
			}
			throw new PKIException("encryptFileBySM2 Failure: " + e.getMessage(),
					e); 
		} // catch 块结束
	} // encryptFileBySM2 方法结束

	/**
	 * <p>
	 * 方法名称：decryptFileBySM2
	 * <p>
	 * 功能说明：根据sm2私钥解密文件。
	 * <p>
	 * 方法参数：@param encryptedFileInputStream
	 * 方法参数：@param out
	 * 方法参数：@param sm2priKey
	 * 方法参数：@param session
	 * <p>
	 * 返回类型：void
	 * 
	 * @throws PKIException 
	 */
	public static void decryptFileBySM2(FileInputStream encryptedFileInputStream,
			FileOutputStream out, PrivateKey sm2priKey, Session session)
			throws PKIException {
		
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptFileBySM2>>>>>>Running");
			buffer.append("\n PrivateKey: ");
			buffer.append(SADKDebugger.dump(sm2priKey));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}
		
		try {
			byte[] encryptedData = Streams.readAll(encryptedFileInputStream);

			// 用SM2解密
			byte[] decryptedData = decryptMessageBySM2(encryptedData, sm2priKey,
					session);
			// The input stream must hold the Base64 text that the SM2 file encrypt methods write,
			// because decryptMessageBySM2 decodes it before decrypting.
			out.write(decryptedData);
			
			if (logger.isDebugEnabled()) {
				logger.debug("decryptFileBySM2<<<<<<Finished");
			}
		} // try 方法结束
		catch (PKIException e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileBySM2<<<<<<Failure", e);
			}
			throw e; // 返回PKIException类型
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("decryptFileBySM2<<<<<<Failure", e);
			}
			throw new PKIException("decryptFileBySM2 Failure: " + e.getMessage(),
					e); 
		} 
	} // decryptFileBySM2 方法结束

    /**
     * Applies SM2OutputFormat's raw-bytes formatting to Session output when the mechanism type is
     * "SM2", and returns any other ciphertext as it is. Both encryptForECITIC and encryptMessage
     * call it between the Session call and the Base64 step.
     */
    private static final byte[] sm2FormatEncrypted64Bytes(
			Mechanism mechanism, byte[] encryptedBytes) {
    	
    	if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("sm2FormatEncrypted64Bytes::>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(SADKDebugger.dump(mechanism));
			buffer.append("\n encryptedBytes: ");
			buffer.append(SADKDebugger.dump(encryptedBytes));
			logger.debug(buffer.toString());
		}
    	
    	// A null mechanism skips the reformatting instead of throwing. The string comparison is
    	// written so that a null mechanism type also falls through unchanged.
    	if (mechanism != null
				&& "SM2".equals(mechanism.getMechanismType())) {
    		// The reformatted array replaces the parameter, so the single return below serves both
    		// the SM2 branch and the pass-through case.
    		encryptedBytes = SM2OutputFormat.sm2FormatEncryptedRAWBytes(encryptedBytes);
		}
    	
    	if (logger.isDebugEnabled()) {
			logger.debug("sm2FormatEncrypted64Bytes::<<<<<<Finished: encryptedBytes="
					+ SADKDebugger.dump(encryptedBytes));
		}
    	
		return encryptedBytes;
	}

}
