/*
 * Stand-in for the session of the product's native (JNI) crypto library, which cannot be had
 * here. It is the JNISOFT_LIB session and does its work as the software session does; the
 * native symmetric cipher calls stand in JNISymAlg.
 */
package cfca.sadk.lib.crypto.jni;

import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;

/**
 * 本地密码库会话（设备名JNISOFT_LIB）
 */
public final class JNISoftLib extends BCSoftLib {
}
