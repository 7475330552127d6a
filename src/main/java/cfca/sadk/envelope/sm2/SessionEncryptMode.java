/*
 * Two modes, each carrying a numeric session type: JSOFTSESSION is 0 and JHARDSESSION is 1.
 */
package cfca.sadk.envelope.sm2;

/**
 * SM2数字信封加密对称密钥的方式：以软件库加密，或以调用方的会话加密
 */
public enum SessionEncryptMode {

    JSOFTSESSION(0), JHARDSESSION(1);

    public final int sessionType;

    SessionEncryptMode(int sessionType) {
        this.sessionType = sessionType;
    }
}
