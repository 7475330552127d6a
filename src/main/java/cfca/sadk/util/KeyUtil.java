/*
 * Provides static helpers that generate a key pair through a given Session and load private keys
 * from SM2 container and PFX files. Both loaders read the whole file through FileHelper, wrapping
 * read errors in PKIException, then load, decrypt with the password and return the key.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.asn1.pkcs.PKCS12;
import cfca.sadk.asn1.pkcs.PKCS12_SM2;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.FileHelper;

import java.security.KeyPair;
import java.security.PrivateKey;

/**
 * 密钥工具：生成密钥对，从SM2容器和PFX文件读取私钥
 */
public final class KeyUtil {

    private KeyUtil() {
    }

    public static KeyPair generateKeyPair(Mechanism mechanism, int keyLength, Session session) throws PKIException {
        // Null arguments are rejected up front; keyLength is passed on without checks.
        if (mechanism == null || session == null) {
            throw new PKIException("generateKeyPair failure: null mechanism or session");
        }
        return session.generateKeyPair(mechanism, keyLength);
    }

    /**
     * @param sm2FilePath SM2容器文件路径
     * @param password 口令
     */
    public static SM2PrivateKey getPrivateKeyFromSM2(String sm2FilePath, String password) throws PKIException {
        PKCS12_SM2 container = new PKCS12_SM2();
        container.load(read(sm2FilePath));
        // Unlike the PFX loader, a null password is not checked here; it goes straight to the
        // container.
        container.decrypt(password);
        return container.getPrivateKey();
    }

    /**
     * @param pfxFilePath PFX文件路径
     * @param password 口令
     */
    public static PrivateKey getPrivateKeyFromPFX(String pfxFilePath, String password) throws PKIException {
        // A null password is rejected before toCharArray would throw NullPointerException.
        if (password == null) {
            throw new PKIException("getPrivateKeyFromPFX failure: null password");
        }
        PKCS12 pfx = new PKCS12();
        pfx.load(read(pfxFilePath));
        pfx.decrypt(password.toCharArray());
        return pfx.getPrivateKey();
    }

    /**
     * Any failure, such as a missing file, becomes a PKIException that names the path.
     */
    private static byte[] read(String filePath) throws PKIException {
        try {
            return FileHelper.read(filePath);
        } catch (Exception e) {
            throw new PKIException("read file failure: " + filePath, e);
        }
    }
}
