package cfca.sadk.system;

/**
 * 兼容性设置
 */
public final class CompatibleConfig {

    /** 初始化C200密码卡时是否用配置的口令登录 */
    public static boolean C200CARDLOGIN = true;

    private CompatibleConfig() {
    }
}
