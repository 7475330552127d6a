/*
 * Carries key-generation options as public, mutable fields. The two-argument constructor sets the
 * usage to 2, the signing value.
 */
package cfca.sadk.algorithm.common;

/**
 * 生成密钥对的属性：是否可导出、密钥号、密钥用途（2签名，1加密）
 */
public class GenKeyAttribute {

    public boolean isExport;
    public int keyNum;
    public int keyUsage;

    public GenKeyAttribute(boolean isExport, int keyNum) {
        this(isExport, keyNum, 2);
    }

    public GenKeyAttribute(boolean isExport, int keyNum, int keyUsage) {
        this.isExport = isExport;
        this.keyNum = keyNum;
        this.keyUsage = keyUsage;
    }
}
