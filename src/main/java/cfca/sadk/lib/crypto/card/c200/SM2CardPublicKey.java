/*
 * Represents an SM2 public key that carries a Z value, a handle, a CKID and a usage alongside the
 * coordinates held by SM2PublicKey. A CKID of null marks a wrapped software key. For such a key,
 * buildExternalData prefixes the coordinates to the data so the card's external mechanisms can use
 * the key.
 */
package cfca.sadk.lib.crypto.card.c200;

import cfca.sadk.algorithm.sm2.SM2PublicKey;

/**
 * 密码卡SM2公钥：卡上的公钥（带句柄、CKID、用途），或包装的软件公钥（句柄0，经外部机制使用）
 */
public final class SM2CardPublicKey extends SM2PublicKey implements SM2CardKey {

    private static final long serialVersionUID = 1L;

    private final byte[] defaultZ;
    private final long keyHandle;
    private final String CKID;
    private final int keyUsage;

    SM2CardPublicKey(byte[] defaultZ, long keyHandle, byte[] x, byte[] y, String CKID, int keyUsage) {
        super(x, y);
        // Z is cloned both on the way in and on the way out, so a caller cannot alter the stored
        // value. A null defaultZ throws NullPointerException here.
        this.defaultZ = defaultZ.clone();
        this.keyHandle = keyHandle;
        this.CKID = CKID;
        this.keyUsage = keyUsage;
    }

    SM2CardPublicKey(SM2PublicKey publicKey) {
        // Handle 0, CKID null and usage 0 mark a software key. Its Z value is taken from the
        // wrapped key.
        this(publicKey.getDefaultZ(), 0, publicKey.getPubX(), publicKey.getPubY(), null, 0);
    }

    @Override
    public byte[] getDefaultZ() {
        return defaultZ.clone();
    }

    @Override
    public long getKeyHandle() {
        return keyHandle;
    }

    /**
     * @return 是否为卡上的密钥
     */
    boolean isCardKey() {
        // Whether a key is on the card is decided by the CKID alone, not by the handle.
        return CKID != null;
    }

    /**
     * 外部机制的输入：x(32)||y(32)||data
     */
    byte[] buildExternalData(byte[] data) {
        // Copies exactly 32 bytes from each coordinate, and arraycopy throws if either coordinate
        // is shorter. For example, 32 bytes of data give a 96-byte result.
        byte[] x = getPubX();
        byte[] y = getPubY();
        byte[] external = new byte[64 + data.length];
        System.arraycopy(x, 0, external, 0, 32);
        System.arraycopy(y, 0, external, 32, 32);
        System.arraycopy(data, 0, external, 64, data.length);
        return external;
    }

    @Override
    public String toString() {
        return "SM2CardPublicKey[CKID=" + CKID + ", keyUsage=" + keyUsage + ", keyHandle=" + keyHandle + "]";
    }
}
