/*
 * Acts as a thin facade over one SM2CardP11: each method converts the incoming JCA key into
 * SM2CardPrivateKey or SM2CardPublicKey through cardP11, then calls the matching P11 operation.
 * Public keys split by isCardKey. Card keys are used directly, and wrapped software keys go to the
 * external mechanisms. For private keys, only cardPrivateKey filters out software keys; sign and
 * decrypt convert whatever key they receive and pass it straight on.
 */
package cfca.sadk.lib.crypto.card.c200;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.lib.crypto.card.CardException;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * C200密码卡的对外入口：按配置初始化P11密码卡，转交密钥生成、签名验签、加解密与登录。
 * 卡上的密钥在卡内运算，软件公钥经外部机制在卡内运算，软件私钥由调用方以软件运算。
 */
public final class SM2Card {

    /**
     * Created once in the constructor, and every operation of this object goes through it.
     */
    private final SM2CardP11 cardP11;

    /**
     * @param info 密码卡配置
     */
    public SM2Card(SM2CardInfo info) throws CardException {
        this.cardP11 = new SM2CardP11(info);
    }

    /**
     * 取卡上的密钥对（不可导出，按密钥号和用途），或生成可导出的软件密钥对
     */
    public KeyPair generateKeyPair(GenKeyAttribute attr) throws CardException {
        return cardP11.generateKeyPair(attr);
    }

    /**
     * @return 私钥对应的卡上私钥；不在卡上时为null，由调用方以软件运算
     */
    public PrivateKey cardPrivateKey(PrivateKey privateKey) throws CardException {
        SM2CardPrivateKey cardKey = cardP11.SM2CardPrivateKey(privateKey);
        // A card key comes back as the converted SM2CardPrivateKey, not as the caller's original
        // object. A wrapped software key yields null.
        return cardKey.getSoftKey() == null ? cardKey : null;
    }

    /**
     * @return 公钥的Z值（缺省用户标识）
     */
    public byte[] getDefaultZ(PublicKey publicKey) throws CardException {
        return cardP11.SM2CardPublicKey(publicKey).getDefaultZ();
    }

    /**
     * @return 私钥的Z值（缺省用户标识）
     */
    public byte[] getDefaultZ(PrivateKey privateKey) throws CardException {
        return cardP11.SM2CardPrivateKey(privateKey).getDefaultZ();
    }

    /**
     * 用卡上私钥对32字节杂凑值签名
     *
     * @return 64字节r||s
     */
    public byte[] sign(PrivateKey privateKey, byte[] hashValue) throws CardException {
        // The key is converted again here even if the caller already holds the object returned by
        // cardPrivateKey.
        return cardP11.SM2CardSign(cardP11.SM2CardPrivateKey(privateKey), hashValue);
    }

    /**
     * 验证32字节杂凑值的签名（64字节r||s或DER）
     */
    public boolean verify(PublicKey publicKey, byte[] hashValue, byte[] signValue) throws CardException {
        SM2CardPublicKey cardKey = cardP11.SM2CardPublicKey(publicKey);
        // isCardKey is true only when a CKID is present. Software public keys carry a null CKID,
        // so they take the external-mechanism path.
        if (cardKey.isCardKey()) {
            return cardP11.SM2CardVerify(cardKey, hashValue, signValue);
        }
        return cardP11.SM2CardExternalVerify(cardKey, hashValue, signValue);
    }

    /**
     * @return 密文x||y||C3||C2
     */
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CardException {
        SM2CardPublicKey cardKey = cardP11.SM2CardPublicKey(publicKey);
        // Uses the same split as verify: card keys encrypt directly, and other keys go through the
        // external mechanism.
        if (cardKey.isCardKey()) {
            return cardP11.SM2CardEncrypt(cardKey, sourceData);
        }
        return cardP11.SM2CardExternalEncrypt(cardKey, sourceData);
    }

    /**
     * 用卡上私钥解密x||y||C3||C2
     */
    public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CardException {
        return cardP11.SM2CardDecrypt(cardP11.SM2CardPrivateKey(privateKey), encryptData);
    }

    /**
     * @return 登录返回码，0为成功
     */
    public long loginSM2Card(String password) throws CardException {
        return cardP11.loginSM2Card(password);
    }
}
