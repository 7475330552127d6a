/*
 * Seeds default settings for the bundled SLF4J simple logger as system properties. A volatile flag
 * skips the work after the first call. It also turns arbitrary arguments into short log text:
 * strings and hex dumps are cut to 256 characters, and object arrays are dumped element by
 * element.
 */
package cfca.sadk.system;

import cfca.sadk.org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 调试辅助：配置内置的SLF4J简单日志，并把参数转成便于日志输出的短文本
 */
public final class SADKDebugger {

    private static final String PREFIX = "cfca.org.slf4j.simpleLogger.";
    private static final int MAX_DUMP = 256;

    /**
     * Volatile lets the check without the lock see a true value set by another thread.
     */
    private static volatile boolean configured = false;

    private SADKDebugger() {
    }

    /**
     * 在创建第一个日志对象之前设置简单日志的缺省参数；已由系统属性指定的不覆盖。可重复调用。
     */
    public static void setDebugger() {
        // Callers racing past this check may each run the defaults inside the lock. That has no
        // effect, because setDefault never overwrites a property that is already set.
        if (configured) {
            return;
        }
        synchronized (SADKDebugger.class) {
            setDefault("defaultLogLevel", "info");
            setDefault("logFile", "System.err");
            setDefault("showDateTime", "true");
            setDefault("dateTimeFormat", "yyyy-MM-dd HH:mm:ss.SSS");
            configured = true;
        }
    }

    private static void setDefault(String name, String value) {
        // A property set earlier, such as defaultLogLevel=debug passed with -D, is left as it is.
        if (System.getProperty(PREFIX + name) == null) {
            System.setProperty(PREFIX + name, value);
        }
    }

    /**
     * @param object 任意对象
     * @return 便于日志输出的短文本：byte[]为Hex，数组逐项输出
     */
    public static String dump(Object object) {
        if (object == null) {
            return "null";
        }
        if (object instanceof String) {
            return cut((String) object);
        }
        if (object instanceof byte[]) {
            byte[] data = (byte[]) object;
            return "byte[" + data.length + "]:" + cut(Hex.toHexString(data));
        }
        // Each element is dumped recursively and cut on its own. The joined result itself is not
        // cut.
        if (object instanceof Object[]) {
            Object[] items = (Object[]) object;
            StringBuilder text = new StringBuilder("[");
            for (int i = 0; i < items.length; i++) {
                text.append(i == 0 ? "" : ", ").append(dump(items[i]));
            }
            return text.append("]").toString();
        }
        // Primitive arrays other than byte[] are wrapped so deepToString prints their contents.
        // For example, an int[]{1,2} becomes "[[1, 2]]".
        if (object.getClass().isArray()) {
            return cut(Arrays.deepToString(new Object[] { object }));
        }
        return cut(object.getClass().getName() + ":" + object);
    }

    /**
     * @param base64Data Base64编码的数据
     * @return 其ASCII文本（过长时截断）
     */
    public static String dumpBase64(byte[] base64Data) {
        if (base64Data == null) {
            return "null";
        }
        // The bytes are read as US-ASCII, since Base64 text uses only ASCII characters.
        return "base64[" + base64Data.length + "]:" + cut(new String(base64Data, StandardCharsets.US_ASCII));
    }

    private static String cut(String text) {
        // Text longer than 256 characters keeps its first 256 and appends the total length. For
        // example, 300 characters end in "...(300)".
        return text.length() <= MAX_DUMP ? text : text.substring(0, MAX_DUMP) + "...(" + text.length() + ")";
    }
}
