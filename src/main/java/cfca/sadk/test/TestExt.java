/*
 * Provides test helpers. One prints a line to standard error. The other issues a one-year SM2
 * certificate with fixed test names and a random serial, signed through the given session with the
 * issuer's key.
 */
package cfca.sadk.test;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.sadk.x509.certificate.X509CertGenerator;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;

/**
 * 测试程序的辅助方法
 */
public final class TestExt {

    /**
     * One SecureRandom shared by every call, used only for serial numbers.
     */
    private static final SecureRandom random = new SecureRandom();

    private TestExt() {
    }

    /**
     * 向标准错误输出一行
     */
    public static void err(Object message) {
        System.err.println(message);
    }

    /**
     * 用颁发者私钥为主体公钥签发一张SM2测试证书（sm3WithSM2Encryption，有效期一年）
     */
    public static X509Cert buildX509CertGenerator(PrivateKey issuerKey, PublicKey subjectKey, Session session)
            throws PKIException {
        X509CertGenerator generator = new X509CertGenerator();
        generator.setIssuer("CN=SADK TEST CA,O=CFCA TEST,C=CN");
        generator.setSubject("CN=SADK TEST USER,O=CFCA TEST,C=CN");
        // A random 64-bit non-negative value plus one gives a serial from 1 to 2^64, never zero.
        generator.setSerialNumber(new BigInteger(64, random).add(BigInteger.ONE));
        long now = System.currentTimeMillis();
        // notBefore is 24 hours before now and notAfter 365 days after, so the certificate is
        // valid as soon as it is issued.
        generator.setNotBefore(new Date(now - 24L * 3600 * 1000));
        generator.setNotAfter(new Date(now + 365L * 24 * 3600 * 1000));
        generator.setPublicKey(subjectKey);
        generator.setSignatureAlg("sm3WithSM2Encryption");
        // The signature is computed by the session with issuerKey. The generated encoding is then
        // parsed into an X509Cert.
        return new X509Cert(generator.generateX509Cert(issuerKey, session));
    }
}
