/*
 * Wraps the CBC initialization vector array, which is stored and returned as the same reference.
 */
package cfca.sadk.algorithm.common;

/**
 * CBC模式的初始向量
 */
public class CBCParam {

    private final byte[] iv;

    public CBCParam(byte[] iv) {
        this.iv = iv;
    }

    public byte[] getIv() {
        return iv;
    }
}
