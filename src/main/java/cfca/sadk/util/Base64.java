package cfca.sadk.util;

/**
 * Base64编解码，即BouncyCastle的Base64实现（encode、decode、toBase64String）
 */
public class Base64 extends cfca.sadk.org.bouncycastle.util.encoders.Base64 {
}
