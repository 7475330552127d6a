package cfca.sadk.lib.crypto;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 密码设备会话：密钥生成、加解密、签名验签
 */
public interface Session {

    /**
     * 生成密钥对（"SM2"或"RSA"）
     */
    KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException;

    /**
     * 加密数据；SM2密文为GM/T 0009的ASN.1结构
     */
    byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException;

    /**
     * 解密数据；SM2密文可为ASN.1结构或x||y||C3||C2
     */
    byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptedData) throws PKIException;

    /**
     * 加密数据流，读完in后写完out（不关闭两个流）
     */
    void encrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException;

    /**
     * 解密数据流，读完in后写完out（不关闭两个流）
     */
    void decrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException;

    /**
     * 签名（"sm3WithSM2Encryption"或"sha256WithRSAEncryption"），SM2签名值为DER编码
     */
    byte[] sign(Mechanism mechanism, PrivateKey privateKey, byte[] sourceData) throws PKIException;

    /**
     * 验签，签名不符时返回false
     */
    boolean verify(Mechanism mechanism, PublicKey publicKey, byte[] sourceData, byte[] signature) throws PKIException;
}
