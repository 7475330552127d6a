/*
 * Implements Session entirely in software. SM2 runs through the bundled Bouncy Castle engine and
 * signer, RSA through the JCA, and SM4, DESede and RC4 through SymmetricCipher. The four encrypt
 * and decrypt methods feed two crypto helpers. The byte-array helper picks the algorithm by
 * mechanism type. The stream helper either buffers the whole input and calls the byte-array helper
 * (SM2 and RSA) or streams the data through SymmetricCipher. One SecureRandom per instance
 * supplies key generation, SM2 encryption and signing, and RSA padding.
 */
package cfca.sadk.lib.crypto.bcsoft;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import cfca.sadk.org.bouncycastle.crypto.engines.SM2Engine;
import cfca.sadk.org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import cfca.sadk.org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithRandom;
import cfca.sadk.org.bouncycastle.crypto.signers.SM2Signer;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.system.SM2OutputFormat;

import javax.crypto.Cipher;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

/**
 * 软件密码库会话（设备名JSOFT_LIB）：SM2、RSA与对称算法均以软件实现
 */
public class BCSoftLib implements Session {

    static {
        SADKDebugger.setDebugger();
    }

    static final Logger logger = LoggerFactory.getLogger(BCSoftLib.class);

    private static final BCSoftLib instance = new BCSoftLib();
    /**
     * Chunk size for reading streams, 64 KiB.
     */
    private static final int BUFFER_SIZE = 65536;

    private final SecureRandom random = new SecureRandom();

    /**
     * Outside the package, only subclasses can construct one; other callers use INSTANCE.
     */
    protected BCSoftLib() {
    }

    public static BCSoftLib INSTANCE() {
        return instance;
    }

    @Override
    public KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
        String type = mechanism.getMechanismType();
        try {
            if ("SM2".equals(type)) {
                ECKeyPairGenerator generator = new ECKeyPairGenerator();
                // SM2 ignores keyLength because the curve is fixed by SM2Params.DOMAIN.
                generator.init(new ECKeyGenerationParameters(SM2Params.DOMAIN, random));
                AsymmetricCipherKeyPair pair = generator.generateKeyPair();
                SM2PublicKey publicKey = new SM2PublicKey(((ECPublicKeyParameters) pair.getPublic()).getQ());
                // The private key is built holding its matching public key.
                SM2PrivateKey privateKey = new SM2PrivateKey(((ECPrivateKeyParameters) pair.getPrivate()).getD(), publicKey);
                return new KeyPair(publicKey, privateKey);
            }
            if ("RSA".equals(type)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // For RSA, keyLength is the modulus size in bits.
                generator.initialize(keyLength, random);
                return generator.generateKeyPair();
            }
        } catch (Exception e) {
            // Generator failures, such as an unusable RSA key length, are wrapped. An unknown type
            // never enters a branch and reaches the unsupported error below.
            throw new PKIException("generateKeyPair failure: " + type, e);
        }
        throw new PKIException("generateKeyPair unsupported mechanism: " + type);
    }

    @Override
    public byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
        return crypto(true, mechanism, key, sourceData);
    }

    @Override
    public byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptedData) throws PKIException {
        return crypto(false, mechanism, key, encryptedData);
    }

    @Override
    public void encrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException {
        crypto(true, mechanism, key, in, out);
    }

    @Override
    public void decrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException {
        crypto(false, mechanism, key, in, out);
    }

    /**
     * 加解密数据
     */
    protected byte[] crypto(boolean encrypt, Mechanism mechanism, Key key, byte[] data) throws PKIException {
        // Null inputs are rejected before the type is read, so every branch below can use them
        // directly.
        if (mechanism == null || key == null || data == null) {
            throw new PKIException("crypto failure: null mechanism, key or data");
        }
        String type = mechanism.getMechanismType();
        try {
            if ("SM2".equals(type)) {
                return encrypt ? sm2Encrypt(key, data) : sm2Decrypt(key, data);
            }
            // The name is matched case-insensitively but always run as RSA/ECB/PKCS1Padding. The
            // random supplies the padding bytes when encrypting.
            if ("RSA/ECB/PKCS1PADDING".equalsIgnoreCase(type)) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, random);
                return cipher.doFinal(data);
            }
            // Any other type is treated as symmetric, with the key's encoded bytes as the raw key.
            // SymmetricCipher rejects names it cannot parse with its own PKIException.
            return SymmetricCipher.getInstance(mechanism, key.getEncoded(), encrypt).process(data);
        } catch (PKIException e) {
            // PKIException passes through unwrapped, so messages from the SM2 helpers and
            // SymmetricCipher reach the caller as they are. Other exceptions are wrapped with the
            // direction and the type.
            throw e;
        } catch (Exception e) {
            throw new PKIException((encrypt ? "encrypt" : "decrypt") + " failure: " + type, e);
        }
    }

    /**
     * 加解密数据流：对称算法分段处理，非对称算法整块处理
     */
    protected void crypto(boolean encrypt, Mechanism mechanism, Key key, InputStream in, OutputStream out)
            throws PKIException {
        if (mechanism == null || key == null || in == null || out == null) {
            throw new PKIException("crypto failure: null mechanism, key or stream");
        }
        try {
            String type = mechanism.getMechanismType();
            // SM2 and RSA work on the whole input at once, so the stream is read fully into memory
            // first, and memory use grows with the input. Any type starting with RSA, in any case,
            // takes this path. The byte-array helper then handles only RSA/ECB/PKCS1PADDING and
            // sends other RSA names to SymmetricCipher.
            if ("SM2".equals(type) || type.toUpperCase().startsWith("RSA")) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] bytes = new byte[BUFFER_SIZE];
                int length;
                while ((length = in.read(bytes)) != -1) {
                    buffer.write(bytes, 0, length);
                }
                // Neither stream is closed here; out is only flushed.
                out.write(crypto(encrypt, mechanism, key, buffer.toByteArray()));
                out.flush();
            } else {
                // Symmetric data is processed chunk by chunk, so memory use stays bounded by the
                // chunk size.
                SymmetricCipher.getInstance(mechanism, key.getEncoded(), encrypt).process(in, out, BUFFER_SIZE);
            }
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException((encrypt ? "encrypt" : "decrypt") + " stream failure", e);
        }
    }

    /**
     * Empty input is refused before the engine is built. The engine output starts with the 0x04
     * point marker, which is removed before conversion to the ASN.1 structure.
     */
    private byte[] sm2Encrypt(Key key, byte[] data) throws Exception {
        if (!(key instanceof SM2PublicKey)) {
            throw new PKIException("SM2 encrypt requires SM2PublicKey");
        }
        if (data.length == 0) {
            throw new PKIException("SM2 encrypt requires data");
        }
        // Both directions use C1C3C2 ordering, so decryption reads the layout that encryption
        // produced.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(((SM2PublicKey) key).getKeyParameters(), random));
        byte[] out = engine.processBlock(data, 0, data.length);
        // 04||x||y||C3||C2 --> x||y||C3||C2
        return SM2OutputFormat.sm2FormatEncryptedASN1Bytes(Arrays.copyOfRange(out, 1, out.length));
    }

    private byte[] sm2Decrypt(Key key, byte[] data) throws Exception {
        if (!(key instanceof SM2PrivateKey)) {
            throw new PKIException("SM2 decrypt requires SM2PrivateKey");
        }
        // The input is first reduced to raw x||y||C3||C2, then 0x04 is put back in front to match
        // the engine's layout. For a 3-byte message this gives 32+32+32+3 = 99 raw bytes, and 100
        // with the marker.
        byte[] raw = Arrays.prepend(SM2OutputFormat.sm2FormatEncryptedRAWBytes(data), (byte) 0x04);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, ((SM2PrivateKey) key).getKeyParameters());
        return engine.processBlock(raw, 0, raw.length);
    }

    @Override
    public byte[] sign(Mechanism mechanism, PrivateKey privateKey, byte[] sourceData) throws PKIException {
        String type = mechanism.getMechanismType();
        try {
            // SM2 signing needs both this name and an SM2PrivateKey. With the name but another key
            // type, the call falls past the RSA check to the unsupported error.
            if ("sm3WithSM2Encryption".equalsIgnoreCase(type) && privateKey instanceof SM2PrivateKey) {
                SM2Signer signer = new SM2Signer();
                // No user ID parameter is passed, so the signer uses its default ID, and
                // verification must use the same default.
                signer.init(true, new ParametersWithRandom(((SM2PrivateKey) privateKey).getKeyParameters(), random));
                signer.update(sourceData, 0, sourceData.length);
                return signer.generateSignature();
            }
            if ("sha256WithRSAEncryption".equalsIgnoreCase(type)) {
                // Any PrivateKey the JCA provider accepts works here; a wrong key type fails in
                // initSign and is wrapped.
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(privateKey);
                signature.update(sourceData);
                return signature.sign();
            }
        } catch (Exception e) {
            throw new PKIException("sign failure: " + type, e);
        }
        throw new PKIException("sign unsupported mechanism or key: " + type);
    }

    @Override
    public boolean verify(Mechanism mechanism, PublicKey publicKey, byte[] sourceData, byte[] signature)
            throws PKIException {
        String type = mechanism.getMechanismType();
        try {
            // The same pairing rule applies as in sign: the name and an SM2PublicKey are both
            // required.
            if ("sm3WithSM2Encryption".equalsIgnoreCase(type) && publicKey instanceof SM2PublicKey) {
                SM2Signer signer = new SM2Signer();
                signer.init(false, ((SM2PublicKey) publicKey).getKeyParameters());
                signer.update(sourceData, 0, sourceData.length);
                // A signature that does not match returns false rather than throwing.
                return signer.verifySignature(signature);
            }
            if ("sha256WithRSAEncryption".equalsIgnoreCase(type)) {
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(publicKey);
                verifier.update(sourceData);
                // Only the verify call is guarded. A malformed RSA signature returns false with a
                // warning, the same as a mismatch, while failures in getInstance, initVerify or
                // update still become PKIException.
                try {
                    return verifier.verify(signature);
                } catch (SignatureException e) {
                    logger.warn("verify failure with invalid signature: " + e.getMessage());
                    return false;
                }
            }
        } catch (Exception e) {
            throw new PKIException("verify failure: " + type, e);
        }
        throw new PKIException("verify unsupported mechanism or key: " + type);
    }
}
