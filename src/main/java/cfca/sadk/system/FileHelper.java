/*
 * Reads and writes whole files through java.nio.file.Files.
 */
package cfca.sadk.system;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 文件读写
 */
public final class FileHelper {

    private FileHelper() {
    }

    /**
     * 读取整个文件
     */
    public static byte[] read(String filePath) throws IOException {
        return Files.readAllBytes(new File(filePath).toPath());
    }

    /**
     * 写入整个文件（覆盖）
     */
    public static void write(String filePath, byte[] data) throws IOException {
        // Files.write with no options creates the file or truncates an existing one before
        // writing.
        Files.write(new File(filePath).toPath(), data);
    }
}
