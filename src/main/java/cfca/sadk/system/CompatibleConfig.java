/*
 * Holds global settings as plain mutable static fields, shared by all code in the JVM.
 */
package cfca.sadk.system;

/**
 * 兼容性设置
 */
public final class CompatibleConfig {

    /** 初始化C200密码卡时是否用配置的口令登录 */
    public static boolean C200CARDLOGIN = true;

    /**
     * SM2数字信封用软件库以外的会话时，对称密钥的加密方式（SessionEncryptMode的sessionType）：
     * 0 以软件库加密，1 以该会话加密
     */
    public static int SM2EnvelopeEncryptMode = 0;

    private CompatibleConfig() {
    }
}
