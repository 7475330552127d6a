/*
 * Pairs a fixed algorithm name with an optional parameter object, such as a CBCParam. Unlike the
 * name, the parameter can be replaced after construction, and callers pick the mode or IV from its
 * runtime type.
 */
package cfca.sadk.algorithm.common;

/**
 * 算法机制：算法名称（如"SM2"、"SM4/CBC/PKCS7Padding"、"sm3WithSM2Encryption"）及其参数
 */
public class Mechanism {

    private final String mechanismType;
    private Object param;

    public Mechanism(String mechanismType) {
        this(mechanismType, null);
    }

    public Mechanism(String mechanismType, Object param) {
        this.mechanismType = mechanismType;
        this.param = param;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }

    public void setParam(Object param) {
        this.param = param;
    }

    @Override
    public String toString() {
        // Only the name is printed, so a parameter such as an IV never appears in logs built from
        // this text.
        return "Mechanism[" + mechanismType + "]";
    }
}
