/*
 * Measures SM4-CBC encryption and decryption throughput through the JNI software library under
 * many threads. main reads the same five arguments as the SM2 benchmark and runs one
 * encrypt/decrypt round trip, printing whether it matched. It then starts daemon workers that loop
 * over the chosen operations on the shared session. The workers report into an RPTThread that runs
 * on the main thread until the duration ends.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.test.TestExt;

import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

public final class SM4PerfTestJni {
    public static void main(final String[] args) throws Exception {
        TestExt.err("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");

        final int numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        // The defaults are 64 threads, 600000 seconds, 48 bytes, encryption only and a 4000 ms
        // threshold.
        final int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 600000;
        final int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 48;
        final int operations = args.length > 3 ? Integer.parseInt(args[3]) : 0x01;
        final int delay = args.length > 4 ? Integer.parseInt(args[4]) : 4000;

        SADKDebugger.setDebugger();
        // Here bit 0x01 selects SM4 encryption and bit 0x02 selects decryption; other bits are
        // ignored. For example, 3 runs both.
        final boolean testSM4Encrypt = (0x01 & operations) == 0x01;
        final boolean testSM4Decrypt = (0x02 & operations) == 0x02;        
        
        // The JNI library is initialized with a null configuration path before the session is
        // opened from it.
        JCrypto.getInstance().initialize(JCrypto.JNISOFT_LIB, null);
        final Session session = JCrypto.getInstance().openSession(JCrypto.JNISOFT_LIB);
        final byte[] data = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) i;
        }
        //SM4 Test
        final Key key = new SecretKeySpec("12345678abcd90be".getBytes(), "SM4");
		// CBC needs a 16-byte IV because SM4 uses 16-byte blocks. The key and the IV are each 16
		// bytes and are reused by every call from every thread.
		final Mechanism mechanism = new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam("abcdefgh12345678".getBytes()));
        // With PKCS7 padding, the 48-byte default input encrypts to 64 bytes, because a full block
        // of padding is added when the length is a multiple of 16.
        final byte[] encryptData = session.encrypt(mechanism, key, data);
        final byte[] decryptData = session.decrypt(mechanism, key, encryptData);
        TestExt.err(Arrays.equals(decryptData,data));

        final RPTThread reportThread = new RPTThread(numThread, args, seconds, dataLength, operations);
        final Thread[] testThreads = new Thread[numThread];

        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Starting from the precomputed ciphertext lets decrypt-only runs (operations
                    // 2) work; with encryption on, each iteration decrypts its own fresh
                    // ciphertext.
                    byte[] encryptBytes = encryptData;
                    byte[] decryptBytes = null;
                    while (true) {
                        try {
                            final long timer0 = System.currentTimeMillis();
                            // encrypt
                            if (testSM4Encrypt) {
                            	encryptBytes = session.encrypt(mechanism, key, data);
                            }

                            final long timer1 = System.currentTimeMillis();
                            // decrypt
                            if (testSM4Decrypt) {
                            	decryptBytes = session.decrypt(mechanism, key, encryptBytes);
                                // A round trip that does not reproduce data adds to failure, but
                                // the iteration still counts toward throughput.
                                if (!Arrays.equals(decryptBytes, data)) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }

                            final long timer2 = System.currentTimeMillis();
                            final long max = timer2 - timer0;
                            reportThread.maxTime.accumulateAndGet(max, Math::max);
                            // Only iterations slower than delay ms are printed, split into
                            // encryption and decryption time.
                            if (max > delay) {
                                final StringBuilder message = new StringBuilder();
                                message.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                message.append(" maxTime=").append(max);
                                message.append("(");
                                message.append(",SM4Encrypt=").append(timer1 - timer0);
                                message.append(",SM4Decrypt=").append(timer2 - timer1);
                                message.append(",SM4Failure=").append(reportThread.failure);
                                message.append(")");
                                TestExt.err(message);
                            }
                            // An exception in either call skips this count, so failing iterations
                            // do not raise the reported TPS.
                            reportThread.num.incrementAndGet();

                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            });
            testThreads[i].setDaemon(true);
        }
        
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i].start();
        }
        // Reporting runs on the main thread. When it returns, main ends and the daemon workers
        // stop with the JVM.
        reportThread.run();
    }
}
