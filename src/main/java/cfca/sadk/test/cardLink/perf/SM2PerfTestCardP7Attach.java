/*
 * Benchmarks SM2 attached P7 signing and SM2/SM4 enveloping through one shared JCrypto session
 * under many threads. main reads the thread count, duration, data size, an operation bitmask and a
 * slow-iteration threshold. It creates an SM2 signing key pair with a self-built certificate and a
 * second SM2 key pair for enveloping. When the bitmask has its five low bits set, main first runs
 * round-trip checks, in memory and through /tmp files, against both the session and BCSoftLib. It
 * then prepares one signature and one envelope as starting inputs, starts daemon workers that feed
 * an RPTThread's counters, and runs that reporter on the main thread.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.system.FileHelper;
import cfca.sadk.test.TestExt;
import cfca.sadk.util.EnvelopeUtil;
import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public final class SM2PerfTestCardP7Attach {
    public static void main(final String[] args) throws Exception {
        TestExt.err("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");

        // Missing arguments fall back to defaults: 64 threads, 15 seconds, 48 bytes, sign only
        // (0x01) and a 4000 ms threshold.
        final int numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        final int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 15;
        final int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 48;
        final int operations = args.length > 3 ? Integer.parseInt(args[3]) : 0x01;
        final int delay = args.length > 4 ? Integer.parseInt(args[4]) : 4000;
        
        // Each bit of operations selects one phase: 0x01 sign, 0x02 envelope, 0x04 open envelope
        // and 0x08 verify. For example, 9 runs sign and verify.
        final boolean testSign = (0x01 & operations) == 0x01;
        final boolean testEncrypt = (0x02 & operations) == 0x02;
        final boolean testDecrypt = (0x04 & operations) == 0x04;
        final boolean testVerify = (0x08 & operations) == 0x08;
        
        // The test data is the sequence 0, 1, 2 and so on, cast to byte, so it wraps past 127
        // (index 128 holds -128).
        final byte[] data = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) i;
        }
        
        final String deviceName = JCrypto.JSOFT_LIB;
        // The session is opened on the same device name that was initialized, and the self-checks
        // and all workers share it.
        JCrypto.getInstance().initialize(deviceName, "config/card-cfca.ini");
        final Session session = JCrypto.getInstance().openSession(deviceName);

        // Besides signing data, the signing private key also signs the recipient certificate built
        // further down.
        KeyPair signKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 0x01)), 256);
        final X509Cert signCert = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), signKeypair.getPublic(), session);
        
        final PrivateKey signPrivateKey = signKeypair.getPrivate();
		final String signAlg = "sm3WithSM2Encryption";
        
        //P7
        final Signature signatureUtil = new Signature();
        
        // (operations & 31) == 31 holds only when bits 0x01 through 0x10 are all set, as in 31 or
        // 63; otherwise the self-checks are skipped. Bit 0x10 has no benchmark phase of its own.
        if ((operations & 31) == 31) {
            try {
                byte[] base64P7SignedData = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, signCert, session);
                boolean verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, session);
                TestExt.err("VerifyResult: " + verifyResult);

                // The same signature is verified again with BCSoftLib, which checks that the
                // library accepts output produced by the session.
                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, BCSoftLib.INSTANCE());
                TestExt.err("VerifyResult: " + verifyResult);

                String sourceFilePath = "/tmp/data.dat";
                String outSignedFilePath = "/tmp/sign.p7b";
                String outSourceFilePath = "/tmp/sign.verifyResult";

                // The file variants write data to /tmp/data.dat, sign it into /tmp/sign.p7b, and
                // verification writes the recovered content to /tmp/sign.verifyResult.
                FileHelper.write(sourceFilePath,data);
                signatureUtil.p7SignFileAttach(signAlg,sourceFilePath,outSignedFilePath,signPrivateKey,signCert,session);

                verifyResult = signatureUtil.p7VerifyFileAttach(outSignedFilePath,outSourceFilePath,session);
                TestExt.err("verifyResult: "+verifyResult);
                verifyResult = signatureUtil.p7VerifyFileAttach(outSignedFilePath,outSourceFilePath,BCSoftLib.INSTANCE());
                TestExt.err("verifyResult: "+verifyResult);

                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, session);
                TestExt.err("verifyResult: "+verifyResult);
                TestExt.err("verifyResult: "+"Successfully");
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            
            
        }
        
        // Envelope
        KeyPair encxKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 0x01, 0x01)), 256);
        
        final PrivateKey encxPrivateKey = encxKeypair.getPrivate();
		final String symmetricAlgorithm = "SM4/CBC/PKCS7Padding";
        
        // The recipient certificate carries the envelope public key but is signed with the signing
        // private key. Opening an envelope later pairs this certificate with encxPrivateKey.
        final X509Cert recipient = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), encxKeypair.getPublic(), session);
        final X509Cert[] receivers = new X509Cert[] { recipient };
        
        // Unlike the signing block, the envelope self-check has no catch, so an exception here
        // ends main before any worker starts.
        if ((operations & 31) == 31) {
            byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);
            byte[] decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);
            TestExt.err("Envelope: " + Arrays.equals(decryptData, data));
            
            // This envelope is built by BCSoftLib but opened by the session, which tests
            // compatibility between the two; the calls around it use the session on both sides.
            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, BCSoftLib.INSTANCE());
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);
            TestExt.err("Envelope: " + Arrays.equals(decryptData, data));

            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);
            TestExt.err("Envelope: " + Arrays.equals(decryptData, data));

            String sourceFilePath = "/tmp/data.dat";
            String outEncryptFilePath = "/tmp/data.env";
            String outDecryptFilePath = "/tmp/data.dev";

            FileHelper.write(sourceFilePath,data);
            EnvelopeUtil.envelopeFile(sourceFilePath, outEncryptFilePath, symmetricAlgorithm, receivers,session);
            EnvelopeUtil.openEnvelopedFile(outEncryptFilePath, outDecryptFilePath, encxPrivateKey, recipient,session);
            decryptData = FileHelper.read(outDecryptFilePath);
            TestExt.err("Envelope: " + Arrays.equals(decryptData, data));

            FileHelper.write(sourceFilePath,data);
            EnvelopeUtil.envelopeFile(sourceFilePath, outEncryptFilePath, symmetricAlgorithm, receivers,BCSoftLib.INSTANCE());
            EnvelopeUtil.openEnvelopedFile(outEncryptFilePath, outDecryptFilePath, encxPrivateKey, recipient,session);
            decryptData = FileHelper.read(outDecryptFilePath);
            TestExt.err("Envelope: " + Arrays.equals(decryptData, data));
        }
        
        // These precomputed results are each worker's starting input, so verify-only (8) and
        // decrypt-only (4) runs have something to check. When sign or encrypt is also on, the
        // fresh result from the same iteration replaces them.
        final byte[] base64P7SignedData = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, signCert, session);
        final byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);
        
        // The reporter is created before the workers, so its constructor has already started the
        // CPU sampler, and the workers reach its counters through this captured final reference.
        final RPTThread reportThread = new RPTThread(numThread, args, seconds, dataLength, operations);
        final Thread[] testThreads = new Thread[numThread];

        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean verifyResult = false;
                    byte[] base64P7SignedBytes = base64P7SignedData;
                    byte[] base64EnvelopeBytes = base64EnvelopeMessage;
                    byte[] decryptData = null;
                    while (true) {
                        try {
                            // Each phase is timed from a timestamp taken just before it, so a
                            // disabled phase shows about 0 ms in the slow-iteration log.
                            final long timer0 = System.currentTimeMillis();
                            // sign
                            if (testSign) {
                                base64P7SignedBytes = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, signCert, session);
                            }

                            final long timer1 = System.currentTimeMillis();
                            // encrypt
                            if (testEncrypt) {
                                base64EnvelopeBytes = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);
                            }

                            final long timer2 = System.currentTimeMillis();
                            // decrypt
                            if (testDecrypt) {
                                decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeBytes, encxPrivateKey, recipient, session);
                                // A decrypt mismatch, like a false verification, adds to failure,
                                // yet the iteration still counts as completed in num.
                                if (!Arrays.equals(decryptData, data)) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }

                            final long timer3 = System.currentTimeMillis();
                            // verify
                            if (testVerify) {
                                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedBytes, session);
                                if (!verifyResult) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }

                            final long timer4 = System.currentTimeMillis();
                            final long max = timer4 - timer0;
                            // accumulateAndGet with Math::max keeps the longest iteration seen by
                            // any thread without taking a lock.
                            reportThread.maxTime.accumulateAndGet(max, Math::max);
                            // Only iterations longer than delay ms are logged, with a per-phase
                            // split. For example, with delay 4000, a 4500 ms iteration prints
                            // maxTime=4500.
                            if (max > delay) {
                                final StringBuilder message = new StringBuilder();
                                message.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                message.append(" maxTime=").append(max);
                                message.append("(");
                                message.append(", T1Sign=").append(timer1 - timer0);
                                message.append(", T2Encrypt=").append(timer2 - timer1);
                                message.append(", T3Decrypt=").append(timer3 - timer2);
                                message.append(", T4Verify=").append(timer4 - timer3);
                                message.append(", TxFailure=").append(reportThread.failure);
                                message.append(")");
                                TestExt.err(message);
                            }
                            // num rises once for each iteration that finishes without an
                            // exception, even when no phase bit is set. An exception skips this
                            // line, so failed calls lower the reported TPS.
                            reportThread.num.incrementAndGet();

                        } catch (Exception e2) {
                            // Exceptions are printed, and the worker continues its endless loop.
                            e2.printStackTrace();
                        }
                    }
                }
            });
            // The workers never stop on their own; as daemons, they end when main returns after
            // the reporter's run finishes.
            testThreads[i].setDaemon(true);
        }
        
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i].start();
        }
        // run() is called directly, so reporting happens on the main thread and blocks until the
        // configured duration has passed.
        reportThread.run();
    }
}
