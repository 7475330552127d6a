/*
 * Carries out SM2 operations through an SM2Card built from a configuration file, and hands every
 * other mechanism to the BCSoftLib superclass. For SM2 private keys, cardPrivateKey decides the
 * path: a null result means a software key, which also goes to the superclass. Encryption results
 * from the card come back raw and are rewritten as the ASN.1 SEQUENCE. Decryption input of either
 * form is reduced to raw x||y||C3||C2 before it reaches the card. Signing and verifying hash
 * SM3(Z||data) locally and send only the 32-byte digest to the card.
 */
package cfca.sadk.lib.crypto.card;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.card.c200.SM2Card;
import cfca.sadk.lib.crypto.card.c200.SM2CardInfo;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.system.SM2OutputFormat;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 密码卡会话（设备名JHARD_LIB）：SM2运算在密码卡内完成（软件私钥除外），其他算法以软件完成
 */
public final class CardLib extends BCSoftLib {

    /**
     * Matched case-insensitively in sign and verify, so "SM3withSM2encryption" also goes to the
     * card, while every other name goes to software.
     */
    private static final String SM3_WITH_SM2 = "sm3WithSM2Encryption";

    private final SM2Card card;

    /**
     * @param configPath 密码卡配置文件路径，如config/card-cfca.ini
     */
    public CardLib(String configPath) throws PKIException {
        // The configuration file is read here, so a missing file or a missing entry fails at
        // construction rather than at first use.
        this.card = new SM2Card(new SM2CardInfo(configPath));
    }

    /**
     * 登录密码卡
     *
     * @return 登录返回码，0为成功
     */
    public long loginSM2Card(String password) throws PKIException {
        return card.loginSM2Card(password);
    }

    /**
     * "SM2"且带GenKeyAttribute时取卡上的密钥对（或可导出的软件密钥对），其余以软件生成
     */
    @Override
    public KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
        // The match on "SM2" is case-sensitive, unlike the signature name. An SM2 mechanism
        // without a GenKeyAttribute parameter falls through to software key generation.
        if ("SM2".equals(mechanism.getMechanismType()) && mechanism.getParam() instanceof GenKeyAttribute) {
            return card.generateKeyPair((GenKeyAttribute) mechanism.getParam());
        }
        return super.generateKeyPair(mechanism, keyLength);
    }

    @Override
    protected byte[] crypto(boolean encrypt, Mechanism mechanism, Key key, byte[] data) throws PKIException {
        // A null mechanism is not rejected here; it is passed on to the superclass unchanged.
        if (mechanism == null || !"SM2".equals(mechanism.getMechanismType())) {
            return super.crypto(encrypt, mechanism, key, data);
        }
        // The key type must suit the direction. For example, decrypting with a PublicKey throws
        // before anything reaches the card.
        if (encrypt ? !(key instanceof PublicKey) : !(key instanceof PrivateKey)) {
            throw new PKIException("SM2 " + (encrypt ? "encrypt requires a PublicKey" : "decrypt requires a PrivateKey"));
        }
        if (encrypt) {
            // The card returns raw x||y||C3||C2, and this call wraps it as SEQUENCE{x, y, hash,
            // cipher}.
            return SM2OutputFormat.sm2FormatEncryptedASN1Bytes(card.encrypt((PublicKey) key, data));
        }
        // A null here means a software private key. That key is decrypted by the superclass with
        // the caller's data untouched.
        PrivateKey cardKey = card.cardPrivateKey((PrivateKey) key);
        if (cardKey == null) {
            return super.crypto(false, mechanism, key, data);
        }
        // sm2FormatEncryptedRAWBytes returns input that is not the ASN.1 form unchanged, so
        // callers may pass either raw or ASN.1 ciphertext.
        return card.decrypt(cardKey, SM2OutputFormat.sm2FormatEncryptedRAWBytes(data));
    }

    /**
     * SM2签名：对SM3(Z||data)在卡内签名，签名值为DER编码
     */
    @Override
    public byte[] sign(Mechanism mechanism, PrivateKey privateKey, byte[] sourceData) throws PKIException {
        if (!SM3_WITH_SM2.equalsIgnoreCase(mechanism.getMechanismType())) {
            return super.sign(mechanism, privateKey, sourceData);
        }
        PrivateKey cardKey = card.cardPrivateKey(privateKey);
        if (cardKey == null) {
            return super.sign(mechanism, privateKey, sourceData);
        }
        // The card result is read as 64 bytes: r is bytes 0 to 31 and s is bytes 32 to 63.
        byte[] rs = card.sign(cardKey, hash(card.getDefaultZ(cardKey), sourceData));
        try {
            ASN1EncodableVector vector = new ASN1EncodableVector();
            // Signum 1 keeps a value whose first byte is 0x80 or above positive. Its DER INTEGER
            // then gets a leading zero byte instead of turning negative.
            vector.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 0, 32))));
            vector.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 32, 64))));
            return new DERSequence(vector).getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new PKIException("SM2 signature encoding failure", e);
        }
    }

    /**
     * SM2验签：对SM3(Z||data)在卡内验签；签名值既非64字节也非DER时为false
     */
    @Override
    public boolean verify(Mechanism mechanism, PublicKey publicKey, byte[] sourceData, byte[] signature)
            throws PKIException {
        if (!SM3_WITH_SM2.equalsIgnoreCase(mechanism.getMechanismType())) {
            return super.verify(mechanism, publicKey, sourceData, signature);
        }
        // A null signature returns false instead of throwing. A 63-byte value that is not DER also
        // returns false without touching the card.
        if (signature == null || (signature.length != 64 && !ASN1SM2Signature.isASN1SignType(signature))) {
            return false;
        }
        // The signature is passed on in whatever form it arrived, raw 64 bytes or DER.
        return card.verify(publicKey, hash(card.getDefaultZ(publicKey), sourceData), signature);
    }

    /**
     * Digests Z first and then the data, giving a 32-byte SM3 value. A null z or data throws
     * NullPointerException at the length access.
     */
    private static byte[] hash(byte[] z, byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(z, 0, z.length);
        digest.update(data, 0, data.length);
        byte[] hash = new byte[32];
        digest.doFinal(hash, 0);
        return hash;
    }
}
