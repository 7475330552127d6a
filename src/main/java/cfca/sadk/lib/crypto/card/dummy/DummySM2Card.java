/*
 * Acts as a singleton that ignores its arguments and generates a 256-bit SM2 key pair through
 * BCSoftLib. Any failure is wrapped in a CardException that carries the original message.
 */
package cfca.sadk.lib.crypto.card.dummy;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.card.CardException;

import java.security.KeyPair;

/**
 * 软件SM2“卡”：生成可导出的软件SM2密钥对
 */
public final class DummySM2Card {

    /**
     * The only instance, since the constructor is private.
     */
    public static final DummySM2Card dummy = new DummySM2Card();

    private DummySM2Card() {
    }

    /**
     * @param export 是否可导出（软件密钥总是可导出）
     * @param keyNum 密钥号（不用）
     * @param keyUsage 密钥用途（不用）
     */
    public KeyPair generateKeyPair(boolean export, int keyNum, int keyUsage) throws CardException {
        try {
            // export, keyNum and keyUsage are never read, so every call returns a fresh software
            // key pair.
            return BCSoftLib.INSTANCE().generateKeyPair(new Mechanism("SM2"), 256);
        } catch (Exception e) {
            throw new CardException("DummySM2Card generateKeyPair failure: " + e.getMessage(), e);
        }
    }
}
