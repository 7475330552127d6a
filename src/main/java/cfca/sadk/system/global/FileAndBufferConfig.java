/*
 * Holds a single mutable static for the chunk size used in big-file processing, 65,536 bytes by
 * default.
 */
package cfca.sadk.system.global;

/**
 * 文件处理的缓冲区设置
 */
public final class FileAndBufferConfig {

    /** 大文件分段处理时每段的字节数 */
    public static int BIG_FILE_BUFFER = 64 * 1024;

    private FileAndBufferConfig() {
    }
}
