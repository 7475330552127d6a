/*
 * Drives a card through JNIP11 to sign, verify, encrypt and decrypt with SM2 keys held on it. The
 * constructor loads the library at the configured path, initialises it, lists tokens, opens a pool
 * of sessions on one token, optionally logs in on one of them, then reads the CKID list and builds
 * a cache of card key pairs keyed by HashKey, that is by the Z value of each public key. Every
 * card operation borrows a session from the blocking queue with a timeout, runs an init call and
 * then the operation on that same session, and puts the session back in finally. SM2CardPublicKey
 * and SM2CardPrivateKey map software SM2 keys onto cached card keys so callers may pass either
 * form, and finalize releases the library.
 */
package cfca.sadk.lib.crypto.card.c200;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.dummy.DummySM2Card;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;
import cfca.sadk.system.CompatibleConfig;
import cfca.sadk.system.SADKDebugger;

import cryptokit.jni.JNIP11;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds one loaded library, a pool of open sessions and a key cache; all are final fields set in
 * the constructor, so a failed construction leaves no usable instance and only finalize can
 * release what was already loaded.
 */
final class SM2CardP11 {

    /**
     * Shared by all instances; every message is guarded by a level check so the string building,
     * including dumps of keys and data, only runs when that level is enabled.
     */
    static final Logger logger = LoggerFactory.getLogger(SM2CardP11.class);

    /**
     * Passed as the last argument of signInit and verifyInit in the sign, verify and external
     * verify paths alike.
     */
    final int CKM_SM2_WITH_Z = 1;
    /**
     * Mechanism given to signInit and verifyInit for keys held on the card; the external verify
     * path passes CKM_SM2_EXTERNAL_VERIFY in its place.
     */
    final int CKM_SM2_SIGN_VERIFY = 65538;
    final int CKM_SM2_EXTERNAL_VERIFY = 65548;
    /**
     * Mechanism given to encryptInit only in the external encrypt path; SM2CardEncrypt passes 0
     * there instead.
     */
    final int CKM_SM2_EXTERNAL_ENCRYPT = 65549;

    // JNIP11实例
    final JNIP11 sm2JNIP11;
    // Token列表
    final int[] tokens;
    // 会话sessionHandle
    final long sessionHandle;
    /**
     * Seconds takeSessionHandle waits for a free session; a negative configured value becomes 120,
     * while 0 is kept and makes the wait return at once.
     */
    final long sessionHandleTimeout;
    // KeyPair List
    final String CKIDList;
    /**
     * Serialises the three native calls in cardInitKeyPair, which runs both during construction
     * and from generateKeyPair on any caller thread.
     */
    final ReentrantLock cardLock = new ReentrantLock();
    /**
     * Pool shared by the card operations; each one removes a handle and adds it back in a finally
     * block, so no more operations run at once than there are handles in the queue.
     */
    final LinkedBlockingQueue<Long> sessionHandles;

    /**
     * Key pairs found on the card or looked up through generateKeyPair, keyed by the Z value of
     * the public key; used to turn software SM2 keys into card keys that carry key handles.
     */
    final ConcurrentMap<HashKey, KeyPair> cardKeys;

    /**
     * 初始化P11密码卡接口
     */
    public SM2CardP11(SM2CardInfo info) throws CardException {
        // The steps run in a fixed order because each needs the one before: the library is loaded
        // before init, init comes before tokens and sessions, a session before login, and login
        // (when enabled) before the key lookups. Every failing step throws CardException except
        // the login and the loading of single keys, whose failures are only logged.
        if (logger.isDebugEnabled()) {
            logger.debug("SM2Card>>>>>>Running: info=" + info);
        }

        // (1)loadLib
        JNIP11 sm2JNIP11 = new JNIP11();
        // Both Exception and Throwable are caught so linkage errors raised while loading the
        // native library also reach the caller as CardException.
        try {
            sm2JNIP11.loadLib(info.p11LibPath);
            logger.debug("SM2Card::::::loadLib successfully");
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2Card<<<<<<loadLib Failure: " + e.getMessage(), e);
            }
            throw new CardException("SM2Card loadLib failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2Card<<<<<<loadLib Failure: " + e.getMessage(), e);
            }
            throw new CardException("SM2Card loadLib failure: " + e.getMessage(), e);
        }

        // (2)init
        try {
            sm2JNIP11.init();
            logger.debug("SM2Card::::::init successfully");
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2Card<<<<<<init Failure: " + e.getMessage(), e);
            }
            throw new CardException("SM2Card init failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2Card<<<<<<init Failure: " + e.getMessage(), e);
            }
            throw new CardException("SM2Card init failure: " + e.getMessage(), e);
        }

        // 完成JNIP11的初始化! Set before the later steps, so finalize releases it if one of them fails.
        this.sm2JNIP11 = sm2JNIP11;

        // (3)Get Tokens
        this.tokens = cardInitGetTokens(sm2JNIP11);

        // (4)Open Session
        // Select Token
        int token = info.cardToken;
        // Open Session
        this.sessionHandles = cardInitOpenSession(sm2JNIP11, token, info.cardSessionNumb);

        // (5)Login
        Long sessionHandle = this.sessionHandles.poll();
        // poll returns null instead of blocking when the queue is empty, which is the case when no
        // session was opened.
        if (sessionHandle == null) {
            throw new CardException("SM2Card init failure with invalid sessionHandle");
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("SM2Card<<<<<<sessionHandle: " + sessionHandle);
            }
            // Login is switched by the global CompatibleConfig flag, not by this card's
            // SM2CardInfo.
            if (CompatibleConfig.C200CARDLOGIN) {
                if (logger.isInfoEnabled()) {
                    logger.info("SM2Card<<<<<< Login: " + sessionHandle);
                }

                // A failed login does not abort construction; the instance is still built and the
                // key lookups proceed on the same session, and loginSM2Card can log in later on
                // this handle.
                try {
                    cardInitLogin(sm2JNIP11, sessionHandle.longValue(), info.p11Password);
                } catch (Exception e) {
                    logger.error("SM2Card<<<<<<cardInitLogin failed: ", e);
                }
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("SM2Card<<<<<< not Login: " + sessionHandle);
                }
            }
        }
        // The handle polled above is kept for login, key lookups and loginSM2Card and is never put
        // back in the queue, so card operations share the remaining cardSessionNumb minus one
        // handles: with 4 sessions, three serve sign, verify, encrypt and decrypt, and with 1
        // every takeSessionHandle waits its full timeout and throws.
        this.sessionHandle = sessionHandle.longValue();
        // For example a configured -1 gives 120 seconds and 30 stays 30.
        this.sessionHandleTimeout = info.cardSessionTimeout < 0 ? 120l : info.cardSessionTimeout;

        // (6)Get KeyPair List
        this.CKIDList = cardInitGetCKIDList(sm2JNIP11, this.sessionHandle);

        // (7)Cache All KeyPair
        this.cardKeys = cardInitAllKeyPairs(sm2JNIP11, this.sessionHandle);

        if (logger.isDebugEnabled()) {
            logger.debug("SM2Card<<<<<<Successfully");
        }
    }

    /**
     * 生成KeyPair
     * 
     * @param attr
     *            生成密钥属性
     * @return 新的KeyPair
     * @throws CardException
     */
    final KeyPair generateKeyPair(GenKeyAttribute attr) throws CardException {
        if (logger.isDebugEnabled()) {
            logger.debug("GenerateKeyPair>>>>>>running: " + attr);
        }
        KeyPair keypair = null;
        // Exportable keys never touch the card: they come from the software dummy generator and
        // are not added to cardKeys, so the cache size logged below is unchanged.
        if (attr.isExport) {
            keypair = DummySM2Card.dummy.generateKeyPair(true, 0, 0);
        } else {
            // No key is generated on the card in this branch; the key pair already stored under
            // CKID keyNum with the given usage is looked up and wrapped with its handles.
            int keyIndex = attr.keyNum;
            int keyUsage = attr.keyUsage;
            String CKID;
            try {
                // keyNum 3 becomes the CKID text "3", which cardInitKeyPair sends to the card as
                // its UTF-8 bytes.
                CKID = Integer.toString(keyIndex);
            } catch (Exception e) {
                throw new CardException("GenerateKeyPair failure with invalid keyIndex=" + keyIndex, e);
            }
            keypair = cardInitKeyPair(this.sm2JNIP11, this.sessionHandle, CKID, keyUsage);

            if (logger.isDebugEnabled()) {
                logger.debug("GenerateKeyPair<<<<<<Successfully");
                logger.debug("GenerateKeyPair<<<<<<" + keypair.getPublic());
                logger.debug("GenerateKeyPair<<<<<<" + keypair.getPrivate());
            }

            // The cast holds because cardInitKeyPair always builds its public half as an
            // SM2CardPublicKey.
            HashKey hashKey = new HashKey((SM2CardPublicKey) keypair.getPublic());

            // An existing entry for the same Z is kept, so the cache holds the first pair seen for
            // that public point while the caller still receives the newly built pair.
            if (this.cardKeys.containsKey(hashKey)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("GenerateKeyPair<<<<<<HashKey: contains-->" + hashKey);
                }
            } else {
                this.cardKeys.put(hashKey, keypair);
                if (logger.isDebugEnabled()) {
                    logger.debug("GenerateKeyPair<<<<<<HashKey: add--> " + hashKey);
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("GenerateKeyPair<<<<<<Finished: cardKeys=" + this.cardKeys.size());
        }
        return keypair;
    }

    /**
     * 利用P11密码卡中存储的指定签名私钥对指定数据进行SM2_Sign签名，并返回签名结果
     * <p>
     * 不改变hashValue
     * 
     * @param cardKey
     *            私钥KEY
     * @param hashValue
     *            签名数据
     * @return 签名结果
     * @throws CardException
     */
    final byte[] SM2CardSign(SM2CardKey cardKey, byte[] hashValue) throws CardException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2CardSign>>>>>>Running");
            buffer.append("\n cardKey: ");
            buffer.append(SADKDebugger.dump(cardKey));
            buffer.append("\n hashValue: ");
            buffer.append(SADKDebugger.dump(hashValue));
            logger.debug(buffer.toString());
        }

        // Null and any SM2CardKey that is not the private form are refused, because signing needs
        // the private key handle.
        if ((cardKey == null) || !(cardKey instanceof SM2CardPrivateKey)) {
            throw new CardException("SM2CardSign<<<<<<Failure with invalid SM2CardPrivateKey");
        }
        // (1)校验HashValue
        if (hashValue == null || hashValue.length != 32) {
            throw new CardException("SM2CardSign<<<<<<Failure with invalid hashValue(Required 32)");
        }
        // signHash fills this buffer and must report exactly 64 bytes written; any other count,
        // including a negative error code, throws.
        byte[] cardSignData = new byte[64];
        // 取出KeyHandle
        long keyHandle = cardKey.getKeyHandle();
        // (3)签名
        Long sessionHandle = null;
        // Taking the session inside the try turns a timeout or interrupt while waiting into
        // CardException too; sessionHandle then stays null and finally has nothing to return.
        try {
            // signInit and signHash must run on the same session, which is held exclusively from
            // here until finally, so no other thread can start another operation on it in between.
            sessionHandle = takeSessionHandle();
            if (logger.isDebugEnabled()) {
                logger.debug("SM2CardSign<<<<<<sessionHandle: " + sessionHandle + ",keyHandle=" + keyHandle);
            }

            // 签名初始化
            int returnValue = this.sm2JNIP11.signInit(sessionHandle.longValue(), keyHandle, CKM_SM2_SIGN_VERIFY,
                    CKM_SM2_WITH_Z);
            if (logger.isDebugEnabled()) {
                logger.debug("SM2CardSign::::::signInit: retrunValue=" + returnValue);
            }
            // A nonzero init result aborts before signHash is ever called.
            if (returnValue != 0) {
                throw new CardException("SM2CardSign<<<<<<Failure with signInit returnValue=" + returnValue);
            }
            // 签名
            returnValue = this.sm2JNIP11.signHash(sessionHandle.longValue(), hashValue, cardSignData);
            if (returnValue != cardSignData.length) {
                throw new CardException("SM2CardSign<<<<<<Failure with signHash returnValue=" + returnValue);
            }
        } catch (CardException e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardSign<<<<<<Failure: " + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardSign<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("SM2CardSign<<<<<<Failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardSign Failure::<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("SM2CardSign<<<<<<Failure: " + e.getMessage(), e);
        } finally {
            // Returning the handle in finally keeps the pool size constant across failures;
            // without it each failed operation would shrink the pool until takeSessionHandle only
            // timed out.
            if (sessionHandle != null) {
                this.sessionHandles.add(sessionHandle);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("SM2CardSign::<<<<<<Finished: cardSignData=" + SADKDebugger.dump(cardSignData));
        }
        return cardSignData;
    }

    /**
     * 利用P11密码卡中存储的指定公钥对指定数据的SM2_Sign签名进行SM2验签
     * <p>
     * 不改变hashValue, signValue
     *
     * @param cardKey
     *            公钥KEY
     * @param hashValue
     *            签名数据
     * @param signValue
     *            签名结果
     * @return 验签结果
     * @throws CardException
     */
    final boolean SM2CardVerify(SM2CardKey cardKey,
            byte[] hashValue,
            byte[] signValue) throws CardException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2CardVerify>>>>>>Running");
            buffer.append("\n cardKey: ");
            buffer.append(SADKDebugger.dump(cardKey));
            buffer.append("\n hashValue: ");
            buffer.append(SADKDebugger.dump(hashValue));
            buffer.append("\n signValue: ");
            buffer.append(SADKDebugger.dump(signValue));
            logger.debug(buffer.toString());
        }

        // Requires the public key form; a private key object is refused even though it holds the
        // same coordinates.
        if ((cardKey == null) || !(cardKey instanceof SM2CardPublicKey)) {
            throw new CardException("SM2CardVerify<<<<<<Failure with invalid SM2CardPublicKey");
        }

        // (1)校验hashValue
        if (hashValue == null || hashValue.length != 32) {
            throw new CardException("SM2CardVerify<<<<<<Failure with invalid hashValue(Required 32)!");
        }
        // (2)校验signValue
        if (signValue == null) {
            throw new CardException("SM2CardVerify<<<<<<Failure with invalid signValue!");
        }
        byte[] cardSignValue = null;
        try {
            // A 64-byte value is passed through untouched without checking whether it parses as
            // ASN.1; any other length must be an ASN.1 signature, from which getRS gives the form
            // sent to the card.
            if (signValue.length == 64) {
                cardSignValue = signValue;
            } else {
                if (ASN1SM2Signature.isASN1SignType(signValue)) {
                    ASN1SM2Signature asn1Signature = new ASN1SM2Signature(signValue);
                    cardSignValue = asn1Signature.getRS();
                } else {
                    throw new CardException(
                            "SM2CardVerify<<<<<<Failure with invalid signValue(Required 64 or asn1)!!!");
                }
            }
        } catch (CardException e) {
            // Parsing failures are wrapped without logging, unlike the card failures further down.
            throw e;
        } catch (Exception e) {
            throw new CardException(
                    "SM2CardVerify<<<<<<Failure with invalid signValue: " + e.getMessage(), e);
        } catch (Throwable e) {
            throw new CardException(
                    "SM2CardVerify<<<<<<Failure  with invalid signValue: " + e.getMessage(), e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("SM2CardVerify::::::cardSignValue=" + SADKDebugger.dump(cardSignValue));
        }

        // 取出KeyHandle
        long keyHandle = cardKey.getKeyHandle();
        // (3)验签
        boolean verifyResult = false;
        // Borrowed and returned exactly as in SM2CardSign, with the same wrapping of timeout and
        // interrupt.
        Long sessionHandle = null;
        try {
            sessionHandle = takeSessionHandle();
            if (logger.isDebugEnabled()) {
                logger.debug("SM2CardVerify<<<<<<sessionHandle: " + sessionHandle + ",keyHandle=" + keyHandle);
            }
            // 验签初始化
            int returnValue = this.sm2JNIP11.verifyInit(sessionHandle.longValue(), keyHandle, CKM_SM2_SIGN_VERIFY,
                    CKM_SM2_WITH_Z);
            if (logger.isDebugEnabled()) {
                logger.debug("SM2CardVerify::::::verifyInit: retrunValue=" + returnValue);
            }
            if (returnValue != 0) {
                throw new CardException("SM2CardVerify<<<<<<Failure with verifyInit returnValue=" + returnValue);
            }
            // 验签
            returnValue = this.sm2JNIP11.verify(sessionHandle.longValue(), hashValue, cardSignValue);
            // Only the verify result code decides the outcome: 0 means valid and any other code
            // means invalid without an exception, while a nonzero verifyInit result throws.
            if (returnValue == 0) {
                verifyResult = true;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("SM2CardVerify<<<<<<Failure with verifyHash returnValue: " + returnValue);
                }
                verifyResult = false;
            }
        } catch (CardException e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardVerify<<<<<<Failure: " + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardVerify<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("SM2CardVerify<<<<<<Failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardVerify<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("SM2CardVerify<<<<<<Failure: " + e.getMessage(), e);
        } finally {
            if (sessionHandle != null) {
                this.sessionHandles.add(sessionHandle);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("SM2CardVerify<<<<<<Finished: verifyResult=" + verifyResult);
        }
        return verifyResult;
    }

    /**
     * 利用P11密码卡中存储的指定公钥对指定数据进行SM2_Encrypt加密，并返回加密后数据
     * 
     * @param cardKey
     *            公钥
     * @param sourceData
     *            原文
     * @return 加密后数据
     * @throws CardException
     */
    final byte[] SM2CardEncrypt(SM2CardKey cardKey, byte[] sourceData) throws CardException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2CardEncrypt>>>>>>Running");
            buffer.append("\n cardKey: ");
            buffer.append(SADKDebugger.dump(cardKey));
            buffer.append("\n sourceData: ");
            buffer.append(SADKDebugger.dump(sourceData));
            logger.debug(buffer.toString());
        }
        // Encryption needs only the public key; the key handle it carries selects the card key.
        if ((cardKey == null) || !(cardKey instanceof SM2CardPublicKey)) {
            throw new CardException("SM2CardEncrypt<<<<<<Failure with invalid SM2CardPublicKey");
        }
        // (1)校验数据
        if (sourceData == null || sourceData.length == 0) {
            throw new CardException("SM2CardEncrypt Failure with invalid sourceData(Required > 0)!");
        }
        // The output must be exactly 96 bytes longer than the input: a 10-byte message gets a
        // 106-byte buffer and encryptMsg must report 106.
        byte[] encryptData = new byte[sourceData.length + 96];
        // 取出KeyHandle
        long keyHandle = cardKey.getKeyHandle();
        // (3)加密
        int encLength = 0;
        Long sessionHandle = null;
        try {
            sessionHandle = takeSessionHandle();
            if (logger.isDebugEnabled()) {
                logger.debug("SM2CardEncrypt<<<<<<sessionHandle: " + sessionHandle + ",keyHandle=" + keyHandle);
            }
            // 加密初始化
            int returnValue = this.sm2JNIP11.encryptInit(sessionHandle.longValue(), keyHandle, 0);
            // encryptInit takes 0 as its third argument here, where the external path passes
            // CKM_SM2_EXTERNAL_ENCRYPT.
            if (returnValue != 0) {
                throw new CardException("SM2CardEncrypt<<<<<<Failure with decryptInit returnValue=" + returnValue);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("SM2CardEncrypt::::::encryptInit: retrunValue=" + returnValue);
            }
            encLength = this.sm2JNIP11.encryptMsg(sessionHandle.longValue(), sourceData, encryptData);
            // Shorter and longer reported lengths throw alike, as does a negative error code.
            if (encryptData.length != encLength) {
                throw new CardException("SM2CardEncrypt<<<<<<Failure with encryptMsg returnValue=" + returnValue
                        + ", requiredLength=" + encryptData.length);
            }
        } catch (CardException e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardEncrypt<<<<<<Failure: " + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardEncrypt<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("SM2CardEncrypt<<<<<<Failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardEncrypt<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("SM2CardEncrypt<<<<<<Failure: " + e.getMessage(), e);
        } finally {
            if (sessionHandle != null) {
                this.sessionHandles.add(sessionHandle);
            }
        }
        byte[] cardEncryptData = null;
        // Returns an exact-size copy when the reported length is shorter than the buffer, and the
        // buffer itself otherwise.
        if (encLength < encryptData.length) {
            cardEncryptData = new byte[encLength];
            System.arraycopy(encryptData, 0, cardEncryptData, 0, cardEncryptData.length);
        } else {
            cardEncryptData = encryptData;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("SM2CardEncrypt<<<<<<Finished: cardEncryptData=" + SADKDebugger.dump(cardEncryptData));
        }
        return cardEncryptData;
    }

    /**
     * 利用P11密码卡中存储的指定私钥对指定数据进行SM2_Decrypt解密，并返回解密后数据
     * 
     * @param cardKey
     *            私钥
     * @param encryptData
     *            加密数据
     * @return 解密数据
     * @throws CardException
     */
    final byte[] SM2CardDecrypt(SM2CardKey cardKey, byte[] encryptData) throws CardException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2CardDecrypt>>>>>>Running");
            buffer.append("\n cardKey: ");
            buffer.append(SADKDebugger.dump(cardKey));
            buffer.append("\n encryptData: ");
            buffer.append(SADKDebugger.dump(encryptData));
            logger.debug(buffer.toString());
        }

        // Decryption needs the private key handle, so the public form is refused.
        if ((cardKey == null) || !(cardKey instanceof SM2CardPrivateKey)) {
            throw new CardException("SM2CardDecrypt<<<<<<Failure with invalid SM2CardPrivateKey");
        }

        // (1)校验数据
        if (encryptData == null || encryptData.length <= 96) {
            throw new CardException("SM2CardDecrypt<<<<<<Failure with invalid encryptData(Required > 96)!");
        }
        byte[] decryptData = new byte[encryptData.length - 96];
        // 取出KeyHandle
        long keyHandle = cardKey.getKeyHandle();
        // (3)解密
        int decLength = 0;
        Long sessionHandle = null;
        try {
            sessionHandle = takeSessionHandle();
            if (logger.isDebugEnabled()) {
                logger.debug("SM2CardDecrypt<<<<<<sessionHandle: " + sessionHandle + ",keyHandle=" + keyHandle);
            }
            // 解密初始化
            int returnValue = this.sm2JNIP11.decryptInit(sessionHandle.longValue(), keyHandle);
            if (returnValue != 0) {
                throw new CardException("SM2CardDecrypt<<<<<<Failure with decryptInit returnValue=" + returnValue);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("SM2CardDecrypt::::::decryptInit: retrunValue=" + returnValue);
            }
            decLength = this.sm2JNIP11.decryptMsg(sessionHandle.longValue(), encryptData, decryptData);
            // Any length other than the full buffer, including a negative error code, throws.
            if (decryptData.length != decLength) {
                throw new CardException("SM2CardDecrypt<<<<<<Failure with encryptMsg returnValue=" + returnValue
                        + ", requiredLength=" + decryptData.length);
            }
        } catch (CardException e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardDecrypt<<<<<<Failure: " + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardEncrypt<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("SM2CardDecrypt<<<<<<Failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardDecrypt<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("SM2CardDecrypt<<<<<<Failure: " + e.getMessage(), e);
        } finally {
            if (sessionHandle != null) {
                this.sessionHandles.add(sessionHandle);
            }
        }
        byte[] cardDecryptData = null;
        // Same trimming rule as the encrypt path: a shorter reported length yields an exact-size
        // copy.
        if (decLength < decryptData.length) {
            cardDecryptData = new byte[decLength];
            System.arraycopy(decryptData, 0, cardDecryptData, 0, cardDecryptData.length);
        } else {
            cardDecryptData = decryptData;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("SM2CardDecrypt::<<<<<<Finished: cardDecryptData=" + SADKDebugger.dump(cardDecryptData));
        }
        return cardDecryptData;
    }

    /**
     * 利用P11密码卡对外部公钥的SM2_Sign签名进行SM2验签
     * <p>
     * 不改变hashValue, signValue
     * 
     * @param cardKey
     *            交换用公钥KEY
     * @param hashValue
     *            签名数据
     * @param signValue
     *            签名结果
     * @return 验签结果
     * @throws CardException
     */
    final boolean SM2CardExternalVerify(SM2CardPublicKey cardKey,
            byte[] hashValue,
            byte[] signValue) throws CardException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2CardExternalVerify>>>>>>Running");
            buffer.append("\n cardKey: ");
            buffer.append(SADKDebugger.dump(cardKey));
            buffer.append("\n hashValue: ");
            buffer.append(SADKDebugger.dump(hashValue));
            buffer.append("\n signValue: ");
            buffer.append(SADKDebugger.dump(signValue));
            logger.debug(buffer.toString());
        }

        // Any SM2CardPublicKey is accepted, as the parameter type already fixes the key form; only
        // null is refused.
        if (cardKey == null) {
            throw new CardException("SM2CardExternalVerify<<<<<<Failure with invalid SM2CardPublicKey");
        }

        // (1)校验ShaValue
        if (hashValue == null || hashValue.length != 32) {
            throw new CardException("SM2CardExternalVerify<<<<<<Failure with invalid hashValue(Required 32)!");
        }
        // (2)校验signValue
        if (signValue == null) {
            throw new CardException("SM2CardExternalVerify<<<<<<Failure with invalid signValue!");
        }
        byte[] cardSignValue = null;
        try {
            // Same signature rule as SM2CardVerify: 64 bytes pass through as is, other lengths
            // must parse as ASN.1.
            if (signValue.length == 64) {
                cardSignValue = signValue;
            } else {
                if (ASN1SM2Signature.isASN1SignType(signValue)) {
                    ASN1SM2Signature asn1Signature = new ASN1SM2Signature(signValue);
                    cardSignValue = asn1Signature.getRS();
                } else {
                    throw new CardException(
                            "SM2CardExternalVerify<<<<<<Failure with invalid signValue(Required 64 or asn1)!!!");
                }
            }
        } catch (CardException e) {
            throw e;
        } catch (Exception e) {
            throw new CardException(
                    "SM2CardExternalVerify<<<<<<Failure with invalid signValue: " + e.getMessage(), e);
        } catch (Throwable e) {
            throw new CardException(
                    "SM2CardExternalVerify<<<<<<Failure  with invalid signValue: " + e.getMessage(), e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("SM2CardExternalVerify::::::cardSignValue=" + SADKDebugger.dump(cardSignValue));
        }
        // 构造外部公钥数据
        byte[] sourceExternalData = cardKey.buildExternalData(hashValue);

        // 取出KeyHandle
        long keyHandle = cardKey.getKeyHandle();
        // (3)验签
        boolean verifyResult = false;
        Long sessionHandle = null;
        try {
            sessionHandle = takeSessionHandle();
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "SM2CardExternalVerify<<<<<<sessionHandle: " + sessionHandle + ",keyHandle=" + keyHandle);
            }
            // 验签初始化
            int returnValue = this.sm2JNIP11.verifyInit(sessionHandle.longValue(), keyHandle,
                    CKM_SM2_EXTERNAL_VERIFY, CKM_SM2_WITH_Z);
            if (logger.isDebugEnabled()) {
                logger.debug("SM2CardExternalVerify::::::verifyInit: retrunValue=" + returnValue);
            }
            // A nonzero result from the external verifyInit throws; a nonzero verify result only
            // yields false.
            if (returnValue != 0) {
                throw new CardException("SM2CardExternalVerify<<<<<<Failure with verifyInit returnValue="
                        + returnValue);
            }
            // 验签
            returnValue = this.sm2JNIP11.verify(sessionHandle.longValue(), sourceExternalData, cardSignValue);
            if (returnValue == 0) {
                verifyResult = true;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "SM2CardExternalVerify<<<<<<Failure with verifyHash returnValue: " + returnValue);
                }
                verifyResult = false;
            }
        } catch (CardException e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardExternalVerify<<<<<<Failure: " + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardExternalVerify<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("SM2CardExternalVerify<<<<<<Failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardExternalVerify<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("SM2CardExternalVerify<<<<<<Failure: " + e.getMessage(), e);
        } finally {
            if (sessionHandle != null) {
                this.sessionHandles.add(sessionHandle);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("SM2CardExternalVerify<<<<<<Finished: verifyResult=" + verifyResult);
        }
        return verifyResult;
    }

    /**
     * 利用P11密码卡对外部公钥对指定数据进行SM2_Encrypt加密，并返回加密后数据
     * 
     * @param cardKey
     *            交换用公钥KEY
     * @param sourceData
     *            原文
     * @return 加密数据
     * @throws CardException
     */
    final byte[] SM2CardExternalEncrypt(SM2CardPublicKey cardKey, byte[] sourceData) throws CardException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2CardExternalEncrypt>>>>>>Running");
            buffer.append("\n cardKey: ");
            buffer.append(SADKDebugger.dump(cardKey));
            buffer.append("\n sourceData: ");
            buffer.append(SADKDebugger.dump(sourceData));
            logger.debug(buffer.toString());
        }

        // Only null is refused; the key is not looked up in cardKeys here.
        if (cardKey == null) {
            throw new CardException("SM2CardExternalEncrypt<<<<<<Failure with invalid SM2CardPublicKey");
        }

        // (1)校验数据
        if (sourceData == null || sourceData.length == 0) {
            throw new CardException("SM2CardExternalEncrypt Failure with invalid sourceData(Required > 0)!");
        }
        // The buffer size comes from the original sourceData length, not from the built external
        // data, so a 10-byte message still expects exactly 106 bytes back.
        byte[] encryptData = new byte[sourceData.length + 96];
        // 构造外部公钥数据
        byte[] sourceExternalData = cardKey.buildExternalData(sourceData);
        // 取出KeyHandle
        long keyHandle = cardKey.getKeyHandle();
        // (3)加密
        int encLength = 0;
        Long sessionHandle = null;
        try {
            sessionHandle = takeSessionHandle();
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "SM2CardExternalEncrypt<<<<<<sessionHandle: " + sessionHandle + ",keyHandle=" + keyHandle);
            }
            // 加密初始化
            int returnValue = this.sm2JNIP11.encryptInit(sessionHandle.longValue(), keyHandle,
                    CKM_SM2_EXTERNAL_ENCRYPT);
            // A nonzero init result throws before any data is sent.
            if (returnValue != 0) {
                throw new CardException(
                        "SM2CardExternalEncrypt<<<<<<Failure with decryptInit returnValue=" + returnValue);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("SM2CardExternalEncrypt::::::encryptInit: retrunValue=" + returnValue);
            }
            // Encrypts the output of buildExternalData, not sourceData itself.
            encLength = this.sm2JNIP11.encryptMsg(sessionHandle.longValue(), sourceExternalData, encryptData);
            if (encryptData.length != encLength) {
                throw new CardException(
                        "SM2CardExternalEncrypt<<<<<<Failure with encryptMsg returnValue=" + returnValue
                                + ", requiredLength=" + encryptData.length);
            }
        } catch (CardException e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardExternalEncrypt<<<<<<Failure: " + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardExternalEncrypt<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("SM2CardExternalEncrypt<<<<<<Failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardExternalEncrypt<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("SM2CardExternalEncrypt<<<<<<Failure: " + e.getMessage(), e);
        } finally {
            if (sessionHandle != null) {
                this.sessionHandles.add(sessionHandle);
            }
        }
        byte[] cardEncryptData = null;
        if (encLength < encryptData.length) {
            cardEncryptData = new byte[encLength];
            System.arraycopy(encryptData, 0, cardEncryptData, 0, cardEncryptData.length);
        } else {
            cardEncryptData = encryptData;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("SM2CardExternalEncrypt<<<<<<Finished: cardEncryptData="
                    + SADKDebugger.dump(cardEncryptData));
        }
        return cardEncryptData;
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs when the instance becomes unreachable and releases the library through
        // cardUninitFinalize after the superclass step.
        super.finalize();
        cardUninitFinalize();
    }

    // 物理终结化，关闭句柄，与init对应
    final void cardUninitFinalize() {
        if (logger.isDebugEnabled()) {
            logger.debug("cardUninitFinalize>>>>>>Running");
        }

        // Null only if the constructor failed during loadLib or init, before the field was set; a
        // failure in any later step leaves it set, so both release calls run.
        if (this.sm2JNIP11 != null) {
            // Uninit
            try {
                // uninit and unloadLib are guarded separately so a failing uninit does not stop
                // unloadLib; errors from either are only logged, never thrown.
                this.sm2JNIP11.uninit();
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("cardUninitFinalize<<<<<<uninit Failure: " + e.getMessage(), e);
                }
            } catch (Throwable e) {
                if (logger.isErrorEnabled()) {
                    logger.error("cardUninitFinalize<<<<<<uninit Failure: " + e.getMessage(), e);
                }
            }
            try {
                this.sm2JNIP11.unloadLib();
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("cardUninitFinalize<<<<<<unloadLib Failure: " + e.getMessage(), e);
                }
            } catch (Throwable e) {
                if (logger.isErrorEnabled()) {
                    logger.error("cardUninitFinalize<<<<<<unloadLib Failure: " + e.getMessage(), e);
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("cardInitGetTokens<<<<<<Successfully");
        }
    }

    // Get Token
    private final int[] cardInitGetTokens(JNIP11 sm2JNIP11) throws CardException {
        if (logger.isDebugEnabled()) {
            logger.debug("cardInitGetTokens::>>>>>>Running");
        }
        // getTokenList writes token ids into this 16-slot buffer and returns how many it wrote.
        int[] buffer = new int[16];
        int returnValue = -1;
        try {
            returnValue = sm2JNIP11.getTokenList(buffer);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("cardInitGetTokens::<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("cardInitGetTokens::<<<<<<Failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("cardInitGetTokens::<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("cardInitGetTokens::<<<<<<Failure: " + e.getMessage(), e);
        }

        // Zero tokens and a negative error code both abort construction.
        if (returnValue <= 0) {
            throw new CardException("cardInitGetTokens::<<<<<<Failure with retrunValue=" + returnValue);
        }

        // Copies only the reported count, so a return of 2 keeps buffer[0] and buffer[1].
        int[] tokens = new int[returnValue];
        System.arraycopy(buffer, 0, tokens, 0, tokens.length);

        // Token info is fetched only for the debug log, yet a failure for any single token still
        // aborts construction.
        for (int i = 0; i < tokens.length; i++) {
            String tokenInfo = null;
            try {
                tokenInfo = sm2JNIP11.getTokenInfo(tokens[i]);
            } catch (Throwable e) {
                String message = "cardInitGetTokens::<<<<<<getTokenInfo(" + tokens[i] + ") Failure: "
                        + e.getMessage();
                if (logger.isErrorEnabled()) {
                    logger.error(message, e);
                }
                throw new CardException(message, e);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("cardInitGetTokens::<<<<<<getTokenInfo(" + tokens[i] + ") : " + tokenInfo);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("cardInitGetTokens::<<<<<<Successfully");
        }
        return tokens;
    }

    // OpenSession
    private final LinkedBlockingQueue<Long> cardInitOpenSession(JNIP11 sm2JNIP11,
            int token,
            int numSessionHandles) throws CardException {
        if (logger.isDebugEnabled()) {
            logger.debug("cardInitOpenSession::>>>>>>Running");
        }

        // Every opened handle goes into this queue; the constructor then removes one as its fixed
        // session.
        LinkedBlockingQueue<Long> sessionHandles = new LinkedBlockingQueue<Long>();
        try {
            // A count of 0 or less opens nothing and returns an empty queue, which the constructor
            // reports as an invalid sessionHandle.
            for (int i = 0; i < numSessionHandles; i++) {
                // All sessions are opened on the single token chosen in SM2CardInfo; that token is
                // not checked against the list from cardInitGetTokens.
                long session = sm2JNIP11.openSession(token);

                if (logger.isDebugEnabled()) {
                    logger.debug("cardInitOpenSession::<<<<<<session#" + (i + 1) + "=" + session);
                }

                sessionHandles.add(Long.valueOf(session));
            }
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("cardInitOpenSession::<<<<<<openSession Failure: " + e.getMessage(), e);
            }
            throw new CardException("cardInitOpenSession openSession failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("cardInitOpenSession::<<<<<<openSession Failure: " + e.getMessage(), e);
            }
            throw new CardException("cardInitOpenSession openSession failure: " + e.getMessage(), e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("cardInitOpenSession::<<<<<<Successfully!");
        }
        return sessionHandles;
    }

    // Login
    private final void cardInitLogin(JNIP11 sm2JNIP11,
            long sessionHandle,
            String password) throws CardException {
        if (logger.isDebugEnabled()) {
            logger.debug("cardInitLogin::>>>>>>Running");
        }

        try {
            // The PIN is sent as its UTF-8 bytes together with their length; a null password
            // raises an exception that ends up wrapped as CardException.
            byte[] pinBytes = password.getBytes("UTF8");
            long returnValue = sm2JNIP11.login(sessionHandle, (int) JNIP11.CKU_USER, pinBytes,
                    pinBytes.length);
            if (logger.isDebugEnabled()) {
                logger.debug("cardInitLogin::<<<<<<returnValue=" + returnValue);
            }

            // The CardException thrown here is caught by the Exception clause below and wrapped
            // again, so callers see it as the cause of an outer CardException.
            if (returnValue != 0) {
                throw new CardException("cardInitLogin::<<<<<<Failure: returnValue=" + returnValue);
            }
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("cardInitLogin::<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("cardInitLogin failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("cardInitLogin::<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("cardInitLogin failure: " + e.getMessage(), e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("cardInitLogin::<<<<<<Successfully!");
        }
    }

    // CKIDList
    private final String cardInitGetCKIDList(JNIP11 sm2JNIP11,
            long sessionHandle) throws CardException {
        if (logger.isDebugEnabled()) {
            logger.debug("cardInitGetCKIDList::>>>>>>Running");
        }
        String CKIDText = null;
        try {
            // The text is returned unchanged and may be null; cardInitAllKeyPairs treats null as a
            // card without keys.
            CKIDText = sm2JNIP11.getCKIDList(sessionHandle);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("cardInitGetCKIDList::<<<<<< Failure: " + e.getMessage(), e);
            }
            throw new CardException("cardInitGetCKIDList failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("cardInitGetCKIDList<<<<<<Failure: " + e.getMessage(), e);
            }
            throw new CardException("cardInitGetCKIDList failure: " + e.getMessage(), e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("cardInitGetCKIDList::::::Successfully: CKIDText=" + CKIDText);
        }
        return CKIDText;
    }

    // CKID-->KeyPair
    private final KeyPair cardInitKeyPair(JNIP11 sm2JNIP11,
            long sessionHandle,
            String CKIDText,
            int keyUsage) throws CardException {
        if (logger.isDebugEnabled()) {
            logger.debug("cardInitKeyPair::>>>>>>Running: CKID=" + CKIDText + ",keyUsage=" + keyUsage);
        }

        // Receive the 32-byte X and Y coordinates of the public point from exportSM2PublicKey.
        byte[] pubKeyX = new byte[32];
        byte[] pubKeyY = new byte[32];
        byte[] CKID = null;
        try {
            // The CKID reaches the card as UTF-8 bytes; a null CKIDText fails here and is reported
            // as CardException.
            CKID = CKIDText.getBytes("UTF8");
        } catch (Exception e) {
            throw new CardException("cardInitKeyPair::<<<<<<failure with invalid CKID: " + e.getMessage(), e);
        }
        long publicKeyHandle;
        long privateKeyHandle;
        int returnValue;
        try {
            // The lock makes the two handle lookups and the export one unit, so concurrent
            // generateKeyPair calls do not interleave native calls on the shared fixed session.
            cardLock.lock();

            // Both handles are looked up with the same CKID and usage and differ only in the
            // fourth flag; the first is the one used for the export and the public key object.
            publicKeyHandle = sm2JNIP11.getKeyHandle(sessionHandle, CKID, keyUsage, true, true);
            privateKeyHandle = sm2JNIP11.getKeyHandle(sessionHandle, CKID, keyUsage, false, true);
            returnValue = sm2JNIP11.exportSM2PublicKey(sessionHandle, publicKeyHandle, pubKeyX, pubKeyY);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("cardInitKeyPair::<<<<<<Failure", e);
            }
            throw new CardException("cardInitKeyPair::<<<<<<failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("cardInitKeyPair::<<<<<<Failure", e);
            }
            throw new CardException("cardInitKeyPair::<<<<<<failure: " + e.getMessage(), e);
        } finally {
            cardLock.unlock();
        }
        // The export result is checked only after the lock is released; a nonzero code discards
        // both handles and builds no keys.
        if (0 != returnValue) {
            throw new CardException("cardInitKeyPair::<<<<<<failure when export PublicKey with"
                    + "returnValue=" + returnValue);
        }
        // Z depends only on the coordinates, so any key with the same point, on the card or in
        // software, gets the same Z and therefore the same HashKey.
        byte[] defaultZ = SM2Params.calcZ(pubKeyX, pubKeyY);
        // Both halves carry the same Z, coordinates, CKID and usage; only the key handle differs
        // between them.
        SM2CardPublicKey publicKey = new SM2CardPublicKey(defaultZ, publicKeyHandle, pubKeyX, pubKeyY,
                CKIDText, keyUsage);
        SM2CardPrivateKey privateKey = new SM2CardPrivateKey(defaultZ, privateKeyHandle, pubKeyX, pubKeyY,
                CKIDText, keyUsage);
        KeyPair keypair = new KeyPair(publicKey, privateKey);
        if (logger.isDebugEnabled()) {
            logger.debug("cardInitKeyPair::<<<<<<Successfully");
        }
        return keypair;
    }

    // 缓存所有KeyPair
    private final ConcurrentMap<HashKey, KeyPair> cardInitAllKeyPairs(JNIP11 sm2JNIP11,
            long sessionHandle) throws CardException {
        if (logger.isDebugEnabled()) {
            logger.debug("cardInitCacheKeyPairs::>>>>>>Running");
        }
        // Fetches the CKID list again on the given session, independently of the CKIDList field.
        String CKIDText = cardInitGetCKIDList(sm2JNIP11, sessionHandle);
        ConcurrentMap<HashKey, KeyPair> cardKeys = new ConcurrentHashMap<HashKey, KeyPair>();
        if (CKIDText != null) {
            // The list is split on '|'; each token is trimmed and blank ones are skipped before
            // they can count as the previous CKID.
            StringTokenizer tokenizer = new StringTokenizer(CKIDText, "|");
            KeyPair keypair = null;
            HashKey hashKey = null;
            String CKID;
            String CKIDLast = null;
            while (tokenizer.hasMoreTokens()) {
                CKID = tokenizer.nextToken();
                CKID = CKID.trim();
                if (CKID.length() == 0) {
                    continue;
                }
                // The first non-blank CKID is always loaded with usage 2.
                if (CKIDLast == null) {
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("cardInitAllKeyPairs::::>>>>>>Running: addSignatureKey--> CKID="
                                    + CKID);
                        }
                        keypair = cardInitKeyPair(sm2JNIP11, sessionHandle, CKID, 2);

                        hashKey = new HashKey((SM2CardPublicKey) keypair.getPublic());
                        // Entries are keyed by Z, so a later key with the same public point
                        // replaces an earlier one.
                        cardKeys.put(hashKey, keypair);
                        if (logger.isDebugEnabled()) {
                            logger.debug("cardInitAllKeyPairs::::<<<<<<Finished: addSignatureKey--> " + hashKey);
                            logger.debug("cardInitAllKeyPairs::::<<<<<<" + keypair.getPublic());
                            logger.debug("cardInitAllKeyPairs::::<<<<<<" + keypair.getPrivate());
                        }
                    } catch (Exception e) {
                        if (logger.isErrorEnabled()) {
                            logger.error(
                                    "cardInitAllKeyPairs::::<<<<<<Failure: addSignatureKey-->CKID=" + CKID, e);
                        }
                    }
                } else {
                    // 与上一个CKID相同时作为加密密钥
                    if (CKID.equals(CKIDLast)) {
                        // A CKID equal to the one just before it is loaded with usage 1, any other
                        // with usage 2: "5|5|7" loads 5 with 2, 5 with 1, then 7 with 2, and
                        // "5|5|5" gives 2, 1, 1.
                        try {
                            if (logger.isDebugEnabled()) {
                                logger.debug(
                                        "cardInitAllKeyPairs::::>>>>>>Running: addEncryptKey-->CKID=" + CKID);
                            }
                            keypair = cardInitKeyPair(sm2JNIP11, sessionHandle, CKID, 1);

                            hashKey = new HashKey((SM2CardPublicKey) keypair.getPublic());
                            cardKeys.put(hashKey, keypair);
                            if (logger.isDebugEnabled()) {
                                logger.debug(
                                        "cardInitAllKeyPairs::::<<<<<<Finished: addEncryptKey--> " + hashKey);
                                logger.debug("cardInitAllKeyPairs::::<<<<<<" + keypair.getPublic());
                                logger.debug("cardInitAllKeyPairs::::<<<<<<" + keypair.getPrivate());
                            }
                        } catch (Exception e) {
                            if (logger.isErrorEnabled()) {
                                logger.error("cardInitAllKeyPairs::::<<<<<<Failure: addEncryptKey-->CKID="
                                        + CKID, e);
                            }
                        }
                    } else {
                        try {
                            if (logger.isDebugEnabled()) {
                                logger.debug("cardInitAllKeyPairs::::>>>>>>Running: addSignatureKey--> CKID="
                                        + CKID);
                            }
                            keypair = cardInitKeyPair(sm2JNIP11, sessionHandle, CKID, 2);

                            hashKey = new HashKey((SM2CardPublicKey) keypair.getPublic());
                            cardKeys.put(hashKey, keypair);
                            if (logger.isDebugEnabled()) {
                                logger.debug(
                                        "cardInitAllKeyPairs::::<<<<<<Finished: addSignatureKey--> " + hashKey);
                                logger.debug("cardInitAllKeyPairs::::<<<<<<" + keypair.getPublic());
                                logger.debug("cardInitAllKeyPairs::::<<<<<<" + keypair.getPrivate());
                            }
                        } catch (Exception e) {
                            if (logger.isErrorEnabled()) {
                                logger.error("cardInitAllKeyPairs::::<<<<<<Failure: addSignatureKey-->CKID="
                                        + CKID, e);
                            }
                        }
                    }
                }
                // Updated for every non-blank token whether or not its loading succeeded, so after
                // a failed usage-2 load an equal next CKID is still tried with usage 1.
                CKIDLast = CKID;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("cardInitCacheKeyPairs::<<<<<<Successfully: cardKeys=" + cardKeys.size());
        }
        // A null CKID list yields an empty map, after which every lookup in SM2CardPublicKey and
        // SM2CardPrivateKey misses.
        return cardKeys;
    }

    /**
     * 从队列中取出一个sessionHandle
     */
    final Long takeSessionHandle() throws InterruptedException, CardException {
        // Blocks up to sessionHandleTimeout seconds for a handle that another operation puts back;
        // InterruptedException passes to the caller, where the operation methods wrap it as
        // CardException.
        Long sessionHandle = this.sessionHandles.poll(this.sessionHandleTimeout, TimeUnit.SECONDS);
        // null means the wait expired, for example when all pooled handles stay busy for the whole
        // 120-second default.
        if (sessionHandle == null) {
            throw new CardException(
                    "TakeSessionHandle timeout in " + this.sessionHandleTimeout + " seconds");
        }
        // The caller owns this handle until it adds it back to sessionHandles.
        return sessionHandle;
    }

    final SM2CardPublicKey SM2CardPublicKey(PublicKey pubKey) throws CardException {
        if (pubKey == null) {
            throw new CardException("SM2CardPublicKey<<<<<<Required PublicKey");
        }
        SM2CardPublicKey cardKey = null;
        // A card public key is returned as it is, without a cache lookup.
        if (pubKey instanceof SM2CardPublicKey) {
            cardKey = (SM2CardPublicKey) pubKey;
        } else {
            SM2PublicKey sm2Key = null;
            if (pubKey instanceof SM2PublicKey) {
                sm2Key = (SM2PublicKey) pubKey;
            } else {
                // Any PublicKey that is neither a card key nor an SM2PublicKey is refused.
                throw new CardException("SM2CardPublicKey<<<<<<Required SM2PublicKey");
            }
            // A software key whose Z matches a cached card key is swapped for that card key, which
            // carries the card's key handle; otherwise a new SM2CardPublicKey wraps the software
            // key.
            KeyPair keypair = cardKeys.get(new HashKey(sm2Key));
            if (keypair == null) {
                cardKey = new SM2CardPublicKey(sm2Key);
            } else {
                cardKey = (SM2CardPublicKey) keypair.getPublic();
            }
        }
        return cardKey;
    }

    final SM2CardPrivateKey SM2CardPrivateKey(PrivateKey privKey) throws CardException {
        if (privKey == null) {
            throw new CardException("SM2CardPrivateKey<<<<<<Failure: required PrivateKey");
        }
        SM2CardPrivateKey cardKey = null;
        // A card private key is returned as it is, without a cache lookup.
        if (privKey instanceof SM2CardPrivateKey) {
            cardKey = (SM2CardPrivateKey) privKey;
        } else {
            SM2PrivateKey sm2Key = null;
            if (privKey instanceof SM2PrivateKey) {
                sm2Key = (SM2PrivateKey) privKey;
            } else {
                throw new CardException("SM2CardPrivateKey<<<<<<Required SM2PrivateKey");
            }
            // The cache lookup needs the private key's public part, so a private key without one
            // cannot be matched and is refused.
            if (sm2Key.getSM2PublicKey() == null) {
                throw new CardException("SM2CardPrivateKey<<<<<<Invalid SM2PrivateKey");
            }

            // Same swap as for public keys: a Z match returns the cached card private key with its
            // handle, a miss wraps the software key.
            KeyPair keypair = cardKeys.get(new HashKey(sm2Key.getSM2PublicKey()));
            if (keypair == null) {
                cardKey = new SM2CardPrivateKey(sm2Key);
            } else {
                cardKey = (SM2CardPrivateKey) keypair.getPrivate();
            }
        }

        return cardKey;
    }

    /**
     * 登陆密码卡方法
     */

    public long loginSM2Card(String password) throws CardException {
        // Logs in on the fixed session kept by the constructor, not on a pooled one, and returns
        // the library's result code instead of throwing on a nonzero code; only exceptions and
        // errors become CardException.
        try {
            int cku_user = (int) JNIP11.CKU_USER;
            // A null password fails here and is reported as CardException.
            byte[] pinBytes = password.getBytes("UTF8");
            long returnValue = sm2JNIP11.login(sessionHandle, cku_user, pinBytes,
                    pinBytes.length);
            if (logger.isInfoEnabled()) {
                logger.info("SM2CardLogin::<<<<<<cku_user=" + cku_user + " +returnValue=" + returnValue);
            }
            return returnValue;
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardLogin::<<<<<<Failure: ", e);
            }
            throw new CardException("SM2CardLogin failure: ", e);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("SM2CardLogin::<<<<<<Failure: ", e);
            }
            throw new CardException("SM2CardLogin failure: ", e);
        }

    }

    /**
     * Cache key built from the Z bytes of a public key; its two constructors let a software
     * SM2PublicKey and a card public key with the same Z reach the same cardKeys entry.
     */
    final class HashKey {

        final byte[] defaultZ;

        HashKey(SM2PublicKey sm2Key) {
            this.defaultZ = sm2Key.getDefaultZ();
        }

        HashKey(SM2CardPublicKey sm2Key) {
            this.defaultZ = sm2Key.getDefaultZ();
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Mixes the owning SM2CardP11's hash, which is Object's identity hash since that class
            // does not override hashCode, with the content hash of Z: result = 31 * (31 +
            // outerHash) + Arrays.hashCode(Z).
            result = prime * result + getOuterType().hashCode();
            result = prime * result + Arrays.hashCode(defaultZ);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            HashKey other = (HashKey) obj;
            // Keys belonging to different SM2CardP11 instances are never equal, even for the same
            // Z.
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            // Compares Z by content, so two separately built arrays holding the same bytes match.
            if (!Arrays.equals(defaultZ, other.defaultZ)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("HashKey [defaultZ=");
            // Prints Z as hex, which is what the cache debug messages show.
            builder.append(Hex.toHexString(defaultZ));
            builder.append("]");
            return builder.toString();
        }

        /**
         * Used by hashCode and equals to tie each key to its owning card instance.
         */
        private SM2CardP11 getOuterType() {
            return SM2CardP11.this;
        }
    }
}
