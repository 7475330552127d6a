/*
 * Stand-in for the JNI wrapper of a PKCS#11 SM2 crypto card (a device that cannot be had here).
 * It simulates one card in memory: one token (1), sessions, a user login with the card's PIN
 * "123456", and for each CKID of the key list "1|1|2|2" a signature key pair (usage 2) and an
 * encryption key pair (usage 1), made when init() runs. It signs and verifies 32-byte digests
 * (raw 64-byte r||s), encrypts and decrypts in the raw form x(32)||y(32)||C3(32)||C2, and runs
 * the external mechanisms whose input starts with the 64-byte public key x||y. The SM2 work is
 * real, done with the bundled BouncyCastle. Return codes follow PKCS#11 (0 is success).
 */
package cryptokit.jni;

import cfca.sadk.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import cfca.sadk.org.bouncycastle.crypto.engines.SM2Engine;
import cfca.sadk.org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import cfca.sadk.org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithRandom;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class JNIP11 {

    public static final long CKU_USER = 1;

    static final int CKR_GENERAL_ERROR = 0x05;
    static final int CKR_ARGUMENTS_BAD = 0x07;
    static final int CKR_ENCRYPTED_DATA_INVALID = 0x40;
    static final int CKR_KEY_HANDLE_INVALID = 0x60;
    static final int CKR_MECHANISM_INVALID = 0x70;
    static final int CKR_OPERATION_NOT_INITIALIZED = 0x91;
    static final int CKR_PIN_INCORRECT = 0xA0;
    static final int CKR_SESSION_HANDLE_INVALID = 0xB3;
    static final int CKR_SIGNATURE_INVALID = 0xC0;
    static final int CKR_USER_NOT_LOGGED_IN = 0x101;
    static final int CKR_CRYPTOKI_NOT_INITIALIZED = 0x190;

    static final int CKM_SM2_EXTERNAL_VERIFY = 65548;
    static final int CKM_SM2_EXTERNAL_ENCRYPT = 65549;

    static final int TOKEN = 1;
    static final String PIN = "123456";
    static final String CKID_LIST = "1|1|2|2";

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong nextHandle = new AtomicLong(1);
    // keyHandle --> key pair on the card (public and private handles share the pair)
    private final Map<Long, AsymmetricCipherKeyPair> keys = new HashMap<Long, AsymmetricCipherKeyPair>();
    private final Map<String, Long> keyHandles = new HashMap<String, Long>();
    // sessionHandle --> current operation {mechanism, keyHandle}, or an empty array
    private final Map<Long, long[]> sessions = new ConcurrentHashMap<Long, long[]>();
    private String libPath;
    private volatile boolean initialized;
    private volatile boolean loggedIn;

    public void loadLib(String libPath) {
        if (libPath == null) {
            throw new IllegalArgumentException("PKCS#11 library path required");
        }
        this.libPath = libPath;
    }

    public synchronized void init() {
        if (libPath == null) {
            throw new IllegalStateException("PKCS#11 library not loaded");
        }
        if (initialized) {
            return;
        }
        for (String ckid : new String[] { "1", "2" }) {
            for (int usage = 1; usage <= 2; usage++) {
                ECKeyPairGenerator generator = new ECKeyPairGenerator();
                generator.init(new ECKeyGenerationParameters(SM2Params.DOMAIN, random));
                AsymmetricCipherKeyPair pair = generator.generateKeyPair();
                for (boolean isPublic : new boolean[] { true, false }) {
                    long handle = nextHandle.getAndIncrement();
                    keys.put(handle, pair);
                    keyHandles.put(ckid + "/" + usage + "/" + isPublic, handle);
                }
            }
        }
        initialized = true;
    }

    public void uninit() {
        initialized = false;
        loggedIn = false;
        sessions.clear();
    }

    public void unloadLib() {
        libPath = null;
    }

    public int getTokenList(int[] tokens) {
        if (!initialized) {
            return -CKR_CRYPTOKI_NOT_INITIALIZED;
        }
        tokens[0] = TOKEN;
        return 1;
    }

    public String getTokenInfo(int token) {
        if (token != TOKEN) {
            throw new IllegalArgumentException("No such token: " + token);
        }
        return "token=" + TOKEN + ", label=SM2 card (simulated), library=" + libPath;
    }

    public long openSession(int token) {
        if (!initialized || token != TOKEN) {
            throw new IllegalStateException("openSession failure: token=" + token);
        }
        long handle = nextHandle.getAndIncrement();
        sessions.put(handle, new long[0]);
        return handle;
    }

    public int login(long session, int userType, byte[] pin, int pinLength) {
        if (!sessions.containsKey(session)) {
            return CKR_SESSION_HANDLE_INVALID;
        }
        if (userType != CKU_USER || pin == null || !PIN.equals(new String(pin, 0, pinLength))) {
            return CKR_PIN_INCORRECT;
        }
        loggedIn = true;
        return 0;
    }

    public String getCKIDList(long session) {
        return sessions.containsKey(session) ? CKID_LIST : null;
    }

    /**
     * @return 密钥句柄，卡上没有该密钥时为0
     */
    public synchronized long getKeyHandle(long session, byte[] CKID, int keyUsage, boolean isPublic, boolean isToken) {
        Long handle = keyHandles.get(new String(CKID) + "/" + keyUsage + "/" + isPublic);
        return handle == null || !sessions.containsKey(session) ? 0 : handle.longValue();
    }

    public synchronized int exportSM2PublicKey(long session, long keyHandle, byte[] x, byte[] y) {
        AsymmetricCipherKeyPair pair = keys.get(keyHandle);
        if (pair == null) {
            return CKR_KEY_HANDLE_INVALID;
        }
        ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
        System.arraycopy(q.getAffineXCoord().getEncoded(), 0, x, 0, 32);
        System.arraycopy(q.getAffineYCoord().getEncoded(), 0, y, 0, 32);
        return 0;
    }

    public int signInit(long session, long keyHandle, int mechanism, int withZ) {
        return operationInit(session, keyHandle, mechanism, true);
    }

    public int verifyInit(long session, long keyHandle, int mechanism, int withZ) {
        return operationInit(session, keyHandle, mechanism, false);
    }

    public int encryptInit(long session, long keyHandle, int mechanism) {
        return operationInit(session, keyHandle, mechanism, false);
    }

    public int decryptInit(long session, long keyHandle) {
        return operationInit(session, keyHandle, 0, true);
    }

    private int operationInit(long session, long keyHandle, int mechanism, boolean usesPrivateKey) {
        if (!sessions.containsKey(session)) {
            return CKR_SESSION_HANDLE_INVALID;
        }
        if (usesPrivateKey && !loggedIn) {
            return CKR_USER_NOT_LOGGED_IN;
        }
        boolean external = mechanism == CKM_SM2_EXTERNAL_VERIFY || mechanism == CKM_SM2_EXTERNAL_ENCRYPT;
        synchronized (this) {
            if (!external && !keys.containsKey(keyHandle)) {
                return CKR_KEY_HANDLE_INVALID;
            }
        }
        sessions.put(session, new long[] { mechanism, keyHandle });
        return 0;
    }

    // the operation set by the last *Init on this session; it ends with the call that uses it
    private long[] operation(long session) {
        long[] operation = sessions.get(session);
        if (operation == null || operation.length == 0) {
            return null;
        }
        sessions.put(session, new long[0]);
        return operation;
    }

    private synchronized AsymmetricCipherKeyPair pair(long keyHandle) {
        return keys.get(keyHandle);
    }

    /**
     * @return 签名值长度（64），出错时为负的返回码
     */
    public int signHash(long session, byte[] hash, byte[] signature) {
        long[] operation = operation(session);
        if (operation == null) {
            return -CKR_OPERATION_NOT_INITIALIZED;
        }
        if (hash == null || hash.length != 32 || signature.length < 64) {
            return -CKR_ARGUMENTS_BAD;
        }
        BigInteger n = SM2Params.DOMAIN.getN();
        BigInteger d = ((ECPrivateKeyParameters) pair(operation[1]).getPrivate()).getD();
        BigInteger e = new BigInteger(1, hash);
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
            BigInteger x1 = SM2Params.DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            r = e.add(x1).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                break;
            }
        } while (true);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, r), 0, signature, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, s), 0, signature, 32, 32);
        return 64;
    }

    /**
     * @return 0验签通过，否则为返回码
     */
    public int verify(long session, byte[] data, byte[] signature) {
        long[] operation = operation(session);
        if (operation == null) {
            return CKR_OPERATION_NOT_INITIALIZED;
        }
        ECPoint q;
        byte[] hash = data;
        if (operation[0] == CKM_SM2_EXTERNAL_VERIFY) {
            if (data == null || data.length != 96) {
                return CKR_ARGUMENTS_BAD;
            }
            q = externalKey(data);
            hash = Arrays.copyOfRange(data, 64, 96);
        } else {
            q = ((ECPublicKeyParameters) pair(operation[1]).getPublic()).getQ();
        }
        if (hash == null || hash.length != 32 || signature == null || signature.length != 64) {
            return CKR_ARGUMENTS_BAD;
        }
        BigInteger n = SM2Params.DOMAIN.getN();
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0) {
            return CKR_SIGNATURE_INVALID;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return CKR_SIGNATURE_INVALID;
        }
        ECPoint point = SM2Params.DOMAIN.getG().multiply(s).add(q.multiply(t)).normalize();
        BigInteger expected = new BigInteger(1, hash).add(point.getAffineXCoord().toBigInteger()).mod(n);
        return expected.equals(r) ? 0 : CKR_SIGNATURE_INVALID;
    }

    /**
     * @return 密文长度（明文长度+96），出错时为负的返回码
     */
    public int encryptMsg(long session, byte[] data, byte[] encrypted) {
        long[] operation = operation(session);
        if (operation == null) {
            return -CKR_OPERATION_NOT_INITIALIZED;
        }
        ECPoint q;
        byte[] plain = data;
        if (operation[0] == CKM_SM2_EXTERNAL_ENCRYPT) {
            if (data == null || data.length <= 64) {
                return -CKR_ARGUMENTS_BAD;
            }
            q = externalKey(data);
            plain = Arrays.copyOfRange(data, 64, data.length);
        } else if (operation[0] == 0) {
            q = ((ECPublicKeyParameters) pair(operation[1]).getPublic()).getQ();
        } else {
            return -CKR_MECHANISM_INVALID;
        }
        if (plain == null || plain.length == 0 || encrypted.length < plain.length + 96) {
            return -CKR_ARGUMENTS_BAD;
        }
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, SM2Params.DOMAIN), random));
            byte[] out = engine.processBlock(plain, 0, plain.length);
            System.arraycopy(out, 1, encrypted, 0, out.length - 1);
            return out.length - 1;
        } catch (Exception e) {
            return -CKR_GENERAL_ERROR;
        }
    }

    /**
     * @return 明文长度（密文长度-96），出错时为负的返回码
     */
    public int decryptMsg(long session, byte[] encrypted, byte[] plain) {
        long[] operation = operation(session);
        if (operation == null) {
            return -CKR_OPERATION_NOT_INITIALIZED;
        }
        if (encrypted == null || encrypted.length <= 96 || plain.length < encrypted.length - 96) {
            return -CKR_ARGUMENTS_BAD;
        }
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, pair(operation[1]).getPrivate());
            byte[] raw = Arrays.prepend(encrypted, (byte) 0x04);
            byte[] out = engine.processBlock(raw, 0, raw.length);
            System.arraycopy(out, 0, plain, 0, out.length);
            return out.length;
        } catch (Exception e) {
            return -CKR_ENCRYPTED_DATA_INVALID;
        }
    }

    private static ECPoint externalKey(byte[] data) {
        return SM2Params.sm2p256v1.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(data, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(data, 32, 64)));
    }
}
