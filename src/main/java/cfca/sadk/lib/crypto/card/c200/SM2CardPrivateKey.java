/*
 * Represents two kinds of private key in one class. A card key is built from handle, coordinates,
 * CKID and usage, and has softKey null. A wrapped software key has handle 0 and softKey set.
 * getSoftKey tells the two apart. The public half is always kept as an SM2CardPublicKey, which
 * supplies the Z value and the text for toString.
 */
package cfca.sadk.lib.crypto.card.c200;

import cfca.sadk.algorithm.sm2.SM2PrivateKey;

import java.security.PrivateKey;

/**
 * 密码卡SM2私钥：卡上的私钥（带句柄、CKID、用途，不可导出），或包装的软件私钥
 */
public final class SM2CardPrivateKey implements PrivateKey, SM2CardKey {

    private static final long serialVersionUID = 1L;

    private final SM2CardPublicKey publicKey;
    private final long keyHandle;
    private final SM2PrivateKey softKey;

    /**
     * The card form: the public key shares this handle, and softKey stays null, which marks the
     * key as living on the card.
     */
    SM2CardPrivateKey(byte[] defaultZ, long keyHandle, byte[] x, byte[] y, String CKID, int keyUsage) {
        this.publicKey = new SM2CardPublicKey(defaultZ, keyHandle, x, y, CKID, keyUsage);
        this.keyHandle = keyHandle;
        this.softKey = null;
    }

    SM2CardPrivateKey(SM2PrivateKey privateKey) {
        // The public half is built from the software key's public key, so its CKID is null and
        // isCardKey reports false.
        this.publicKey = new SM2CardPublicKey(privateKey.getSM2PublicKey());
        this.keyHandle = 0;
        this.softKey = privateKey;
    }

    @Override
    public long getKeyHandle() {
        return keyHandle;
    }

    public byte[] getDefaultZ() {
        return publicKey.getDefaultZ();
    }

    /**
     * @return 包装的软件私钥，卡上的私钥为null
     */
    SM2PrivateKey getSoftKey() {
        return softKey;
    }

    @Override
    public String getAlgorithm() {
        return "SM2";
    }

    @Override
    public String getFormat() {
        // getFormat is null in both forms, even when getEncoded returns the software key's bytes.
        return null;
    }

    /**
     * @return 卡上的私钥不可导出，为null
     */
    @Override
    public byte[] getEncoded() {
        // A wrapped software key returns that key's own encoding; a card key returns null.
        return softKey == null ? null : softKey.getEncoded();
    }

    @Override
    public String toString() {
        return "SM2CardPrivateKey[" + publicKey + "]";
    }
}
