/*
 * A PKIException subtype for card device errors, with constructors for a message alone or for a
 * message and its cause.
 */
package cfca.sadk.lib.crypto.card;

import cfca.sadk.algorithm.common.PKIException;

/**
 * 密码卡操作异常
 */
public class CardException extends PKIException {

    private static final long serialVersionUID = 1L;

    public CardException(String message) {
        super(message);
    }

    public CardException(String message, Throwable cause) {
        super(message, cause);
    }
}
