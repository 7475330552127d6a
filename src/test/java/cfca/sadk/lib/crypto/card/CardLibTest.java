/*
 * Exercises the card-backed crypto session end to end. A class-level setup initializes the
 * JHARD_LIB library from the card config, opens one session and generates a signing pair and an
 * encryption pair, which the tests then share through static fields. The tests cross-check the
 * card against BCSoftLib in both directions, so a signature or ciphertext made on one side must be
 * accepted by the other. Because of this, every test depends on open() having run and on the card
 * keeping those keys between tests.
 */
package cfca.sadk.lib.crypto.card;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.card.c200.SM2Card;
import cfca.sadk.lib.crypto.card.c200.SM2CardInfo;
import cfca.sadk.lib.crypto.card.c200.SM2CardPublicKey;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;

import static org.junit.Assert.*;

public class CardLibTest {

    /**
     * The path is relative to the working directory, so the tests must run from a directory where
     * it resolves. mistakes() also builds an SM2Card directly from this file.
     */
    static final String CONFIG = "../config/card-cfca.ini";
    static final Mechanism SM2 = new Mechanism("SM2");
    static final Mechanism SM3_WITH_SM2 = new Mechanism("sm3WithSM2Encryption");
    /**
     * getBytes() with no charset uses the platform default, so the bytes of the Chinese characters
     * can vary by platform. Each check compares bytes produced in the same run, so this does not
     * affect the results.
     */
    static final byte[] DATA = "card 测试 data".getBytes();
    static Session card;
    static KeyPair sign;
    static KeyPair encx;

    @BeforeClass
    public static void open() throws Exception {
        JCrypto.getInstance().initialize("JHARD_LIB", CONFIG);
        card = JCrypto.getInstance().openSession("JHARD_LIB");
        // The two attributes differ only in their third argument. keyPairs() expects the two
        // resulting public keys to differ.
        sign = card.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1)), 256);
        encx = card.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1, 1)), 256);
    }

    @Test
    public void keyPairs() throws Exception {
        assertTrue(sign.getPublic() instanceof SM2CardPublicKey);
        assertTrue(encx.getPublic() instanceof SM2CardPublicKey);
        assertNotEquals(sign.getPublic(), encx.getPublic());
        // Asking again with the same attribute must return an equal public key, so for this
        // attribute the pair is expected to be found on the card rather than freshly made.
        assertEquals(sign.getPublic(), card.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1)), 256).getPublic());
        // With the first flag true, the private key is expected to be a plain SM2PrivateKey rather
        // than a card key.
        KeyPair soft = card.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(true, 0)), 256);
        assertTrue(soft.getPrivate() instanceof SM2PrivateKey);
        try {
            // An attribute with 9 as its second argument must be rejected; fail() runs only if no
            // PKIException is thrown.
            card.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 9)), 256);
            fail();
        } catch (PKIException expected) {
        }
    }

    @Test
    public void signAndVerify() throws Exception {
        byte[] signature = card.sign(SM3_WITH_SM2, sign.getPrivate(), DATA);
        assertTrue(card.verify(SM3_WITH_SM2, sign.getPublic(), DATA, signature));
        // The signature made on the card must also verify in BCSoftLib, so the card has to produce
        // standard sm3WithSM2 signatures.
        assertTrue(BCSoftLib.INSTANCE().verify(SM3_WITH_SM2, sign.getPublic(), DATA, signature));
        assertFalse(card.verify(SM3_WITH_SM2, sign.getPublic(), "changed".getBytes(), signature));
        assertFalse(card.verify(SM3_WITH_SM2, encx.getPublic(), DATA, signature));
        // Ten zero bytes cannot be a valid signature, and verify is expected to return false
        // rather than throw.
        assertFalse(card.verify(SM3_WITH_SM2, sign.getPublic(), DATA, new byte[10]));
        // a software key: verified through the external mechanism, signed in software
        KeyPair soft = BCSoftLib.INSTANCE().generateKeyPair(SM2, 256);
        byte[] softSignature = BCSoftLib.INSTANCE().sign(SM3_WITH_SM2, soft.getPrivate(), DATA);
        assertTrue(card.verify(SM3_WITH_SM2, soft.getPublic(), DATA, softSignature));
        assertFalse(card.verify(SM3_WITH_SM2, soft.getPublic(), "changed".getBytes(), softSignature));
        // The card session must also sign with a software private key, and the result has to
        // verify in BCSoftLib.
        assertTrue(BCSoftLib.INSTANCE().verify(SM3_WITH_SM2, soft.getPublic(), DATA,
                card.sign(SM3_WITH_SM2, soft.getPrivate(), DATA)));
    }

    @Test
    public void encryptAndDecrypt() throws Exception {
        assertArrayEquals(DATA, card.decrypt(SM2, encx.getPrivate(), card.encrypt(SM2, encx.getPublic(), DATA)));
        // Ciphertext made in software for the card's encryption public key must decrypt on the
        // card, so both sides have to use the same SM2 ciphertext layout.
        byte[] bySoft = BCSoftLib.INSTANCE().encrypt(SM2, encx.getPublic(), DATA);
        assertArrayEquals(DATA, card.decrypt(SM2, encx.getPrivate(), bySoft));
        KeyPair soft = BCSoftLib.INSTANCE().generateKeyPair(SM2, 256);
        // The card session encrypts to a software public key; the result must decrypt both in
        // software and through the card session given the software private key.
        byte[] external = card.encrypt(SM2, soft.getPublic(), DATA);
        assertArrayEquals(DATA, BCSoftLib.INSTANCE().decrypt(SM2, soft.getPrivate(), external));
        assertArrayEquals(DATA, card.decrypt(SM2, soft.getPrivate(), external));
    }

    @Test
    public void cacheFindsEncryptionPairOfRepeatedCKID() throws Exception {
        // CKID list "1|1|2|2": the repeated 1 loads the encryption pair, so a key naming its
        // public key is matched to the card's pair and decrypts on the card
        SM2PublicKey encxPublic = new SM2PublicKey(((SM2PublicKey) encx.getPublic()).getPubX(),
                ((SM2PublicKey) encx.getPublic()).getPubY());
        byte[] encrypted = BCSoftLib.INSTANCE().encrypt(SM2, encxPublic, DATA);
        assertArrayEquals(DATA, card.decrypt(SM2, new SM2PrivateKey(BigInteger.ONE, encxPublic), encrypted));
        // A second card pair uses attribute 2. The signature below is made with a key whose D is
        // 1, so it can only verify against sign2's public key if the card matched that public key
        // and signed with its own private key.
        KeyPair sign2 = card.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 2)), 256);
        byte[] signature = card.sign(SM3_WITH_SM2, new SM2PrivateKey(BigInteger.ONE, (SM2PublicKey) sign2.getPublic()), DATA);
        assertTrue(BCSoftLib.INSTANCE().verify(SM3_WITH_SM2, sign2.getPublic(), DATA, signature));
    }

    @Test
    public void mistakes() throws Exception {
        // Drives the card class directly, below the Session layer, so errors here surface as
        // CardException rather than PKIException.
        SM2Card sm2Card = new SM2Card(new SM2CardInfo(CONFIG));
        KeyPair pair = sm2Card.generateKeyPair(new GenKeyAttribute(false, 2, 1));
        // The raw card sign must refuse inputs of 0, 31 and 33 bytes, and each one has to throw
        // CardException.
        for (int length : new int[] { 0, 31, 33 }) {
            try {
                sm2Card.sign(pair.getPrivate(), new byte[length]);
                fail();
            } catch (CardException expected) {
            }
        }
        try {
            // Empty plaintext must be rejected at the session level.
            card.encrypt(SM2, encx.getPublic(), new byte[0]);
            fail();
        } catch (PKIException expected) {
        }
        try {
            // Ninety-six zero bytes are not a valid ciphertext for this key, so decryption must
            // fail.
            card.decrypt(SM2, encx.getPrivate(), new byte[96]);
            fail();
        } catch (PKIException expected) {
        }
        // loginSM2Card reports its result as a status code rather than throwing: non-zero for the
        // first string and 0 for the second. The cast expects the JHARD_LIB session to be a
        // CardLib.
        assertNotEquals(0, ((CardLib) card).loginSM2Card("000000"));
        assertEquals(0, ((CardLib) card).loginSM2Card("123456"));
        try {
            // A config path that does not exist must make construction fail with CardException.
            new SM2Card(new SM2CardInfo("missing.ini"));
            fail();
        } catch (CardException expected) {
        }
    }
}
