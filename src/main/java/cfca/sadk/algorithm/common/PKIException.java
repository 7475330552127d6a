/*
 * A checked exception whose message is prefixed with an optional error code; the code is also kept
 * on its own so callers can test it without parsing text.
 */
package cfca.sadk.algorithm.common;

/**
 * PKI异常，带可选的错误码
 */
public class PKIException extends Exception {

    private static final long serialVersionUID = 1L;

    /** 不支持的对称加密算法（数字信封）错误码 */
    public static final String UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR = "8112";
    /** 不支持的对称加密算法（数字信封）错误描述 */
    public static final String UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR_DES = "不支持的对称加密算法 ";

    /**
     * This is null for every constructor that takes no code.
     */
    private final String errCode;

    public PKIException(String message) {
        this(null, message, null);
    }

    public PKIException(String message, Throwable cause) {
        this(null, message, cause);
    }

    public PKIException(String errCode, String message) {
        this(errCode, message, null);
    }

    public PKIException(String errCode, String message, Throwable cause) {
        // With code "8112" and message "x", the text becomes "8112: x". A null code leaves the
        // message as given.
        super(errCode == null ? message : errCode + ": " + message, cause);
        this.errCode = errCode;
    }

    /**
     * @return 错误码，没有时为null
     */
    public String getErrCode() {
        return errCode;
    }
}
