/*
 * Keeps a process-wide registry that maps a device name to a Session. initialize creates the
 * session for one of three known names and stores it, and openSession returns the stored one.
 * initialize must therefore succeed for a name before openSession is called with it. The registry
 * belongs to the single instance returned by getInstance.
 */
package cfca.sadk.lib.crypto;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.card.CardLib;
import cfca.sadk.lib.crypto.jni.JNISoftLib;
import cfca.sadk.system.SADKDebugger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 密码设备入口：先initialize设备，再openSession取得会话
 */
public final class JCrypto {

    /** 软件密码库 */
    public static final String JSOFT_LIB = "JSOFT_LIB";
    /** 本地（JNI）密码库 */
    public static final String JNISOFT_LIB = "JNISOFT_LIB";
    /** 密码卡，配置文件如config/card-cfca.ini */
    public static final String JHARD_LIB = "JHARD_LIB";

    static {
        // Static initializers run in text order, so the debugger is set before the logger field
        // below is created.
        SADKDebugger.setDebugger();
    }

    static final Logger logger = LoggerFactory.getLogger(JCrypto.class);

    private static final JCrypto instance = new JCrypto();

    /**
     * ConcurrentHashMap lets openSession read without a lock while the synchronized initialize
     * writes.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    private JCrypto() {
    }

    public static JCrypto getInstance() {
        return instance;
    }

    /**
     * 初始化设备；已初始化的设备不重复初始化
     *
     * @param deviceName 设备名称
     * @param config 设备配置文件路径（密码卡用，软件库不用）
     * @return 初始化是否成功
     */
    public synchronized boolean initialize(String deviceName, String config) throws PKIException {
        if (deviceName == null) {
            throw new PKIException("JCrypto initialize failure: null deviceName");
        }
        // A repeated call returns true without reading config, so passing a different config later
        // has no effect.
        if (sessions.containsKey(deviceName)) {
            return true;
        }
        Session session;
        if (JSOFT_LIB.equals(deviceName)) {
            // The software library is one shared instance, while the JNI and card devices each get
            // a new object.
            session = BCSoftLib.INSTANCE();
        } else if (JNISOFT_LIB.equals(deviceName)) {
            session = new JNISoftLib();
        } else if (JHARD_LIB.equals(deviceName)) {
            // config is passed only to the card library, and the other devices ignore it.
            session = new CardLib(config);
        } else {
            throw new PKIException("JCrypto initialize failure: unsupported device " + deviceName);
        }
        sessions.put(deviceName, session);
        if (logger.isInfoEnabled()) {
            logger.info("JCrypto initialize<<<<<<Successfully: deviceName=" + deviceName);
        }
        return true;
    }

    /**
     * @param deviceName 已初始化的设备名称
     * @return 设备会话
     */
    public Session openSession(String deviceName) throws PKIException {
        // A null name fails with the same message as an unknown name; the check comes first
        // because ConcurrentHashMap rejects null keys.
        Session session = deviceName == null ? null : sessions.get(deviceName);
        if (session == null) {
            throw new PKIException("JCrypto openSession failure: device not initialized: " + deviceName);
        }
        return session;
    }
}
