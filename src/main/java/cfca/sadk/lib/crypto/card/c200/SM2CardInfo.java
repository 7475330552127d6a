/*
 * Reads a properties file once in the constructor and fills five package-visible fields, so other
 * classes in this package can read them. Each entry is required and trimmed, and the three numeric
 * ones are parsed. Any missing, blank or unparsable entry aborts construction with a
 * CardException.
 */
package cfca.sadk.lib.crypto.card.c200;

import cfca.sadk.lib.crypto.card.CardException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * 密码卡配置，读自配置文件（如config/card-cfca.ini，每行 名称=值）：
 * p11LibPath、cardToken、cardSessionNumb、p11Password、cardSessionTimeout
 */
public final class SM2CardInfo {

    /** PKCS#11库路径 */
    String p11LibPath;
    /** 使用的Token */
    int cardToken;
    /** 会话数 */
    int cardSessionNumb;
    /** 用户口令 */
    String p11Password;
    /** 等待空闲会话的秒数 */
    long cardSessionTimeout;

    /**
     * @param configPath 配置文件路径
     */
    public SM2CardInfo(String configPath) throws CardException {
        Properties properties = new Properties();
        // try-with-resources closes the stream both on success and when a parse or lookup fails.
        try (InputStream in = new FileInputStream(configPath)) {
            properties.load(in);
            this.p11LibPath = required(properties, "p11LibPath");
            // A non-numeric value such as "abc" throws NumberFormatException. The last catch wraps
            // it with the config path and the message.
            this.cardToken = Integer.parseInt(required(properties, "cardToken"));
            this.cardSessionNumb = Integer.parseInt(required(properties, "cardSessionNumb"));
            this.p11Password = required(properties, "p11Password");
            this.cardSessionTimeout = Long.parseLong(required(properties, "cardSessionTimeout"));
        } catch (CardException e) {
            throw e;
        } catch (Exception e) {
            throw new CardException("SM2CardInfo failure with config " + configPath + ": " + e.getMessage(), e);
        }
    }

    private static String required(Properties properties, String name) throws CardException {
        String value = properties.getProperty(name);
        // A value of only whitespace counts as missing; for example, "cardToken=   " fails here.
        if (value == null || value.trim().length() == 0) {
            throw new CardException("SM2CardInfo failure: missing " + name);
        }
        // The returned value is trimmed, so " 2 " parses as 2.
        return value.trim();
    }
}
