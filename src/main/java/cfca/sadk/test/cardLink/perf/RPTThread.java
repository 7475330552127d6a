/*
 * Measures and reports the throughput of worker threads that update the shared counters below.
 * Workers add one to num for each completed iteration and one to failure for each bad result, and
 * they raise maxTime to their slowest iteration. run wakes every five seconds and drains num. It
 * turns the count into a per-second rate for the last window and for the whole run, sends both
 * rates over UDP to a SampServer listener, and logs a summary line. The loop ends once the
 * configured number of seconds has passed, which returns control to whoever called run.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.test.TestExt;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class RPTThread extends Thread {

    // Bumped by all worker threads at once, so the counters are atomic.
    final AtomicLong maxTime = new AtomicLong();
    final AtomicLong num = new AtomicLong();
    final AtomicInteger failure = new AtomicInteger();// 失败数
    
    /**
     * These run parameters are used only to echo the test setup in each report line.
     */
    final int numThread;
    final String[] args;
    final long seconds;
    final int dataLength;
    final int operations;
    
    final CPUThread cpuThread;
    
    public RPTThread(final int numThread, final String[] args, final long seconds, final int dataLength, final int operations) {
        this.numThread = numThread;
        this.args = args;
        this.seconds = seconds;
        this.dataLength = dataLength;
        this.operations = operations;
        
        // The CPU sampler starts during construction, so it runs even when callers invoke run()
        // directly instead of start(). As a daemon, it does not keep the JVM alive after reporting
        // ends.
        this.cpuThread = new CPUThread();
        this.cpuThread.setDaemon(true);
        this.cpuThread.start();
    }
    
    @Override
    public void run() {
        
        // sTime anchors the whole-run rate, and xTime marks the start of the current five-second
        // window.
        final long sTime = System.currentTimeMillis();
        long xTime = System.currentTimeMillis();
        long yTime = System.currentTimeMillis();
        long allCounter = 0;
        
        long avgCounter = 0;
        long avgTime = 0;
        
        SADKDebugger.setDebugger();
        
        final Logger logger = LoggerFactory.getLogger(RPTThread.class);
        
        TestExt.err("env>>>>>>" + System.getenv());
        // The process index and the report port come from environment variables. Integer.parseInt
        // throws if either is absent, so run fails before the first report when they are not set.
        int proc = Integer.parseInt(System.getenv().get(SampServer.env_samp_proc));
        int port = Integer.parseInt(System.getenv().get(SampServer.env_samp_port));
        
        while (true) {
            try {
                Thread.sleep(5000);
                
                // getAndSet(0) takes the count for the window that just ended and restarts it in
                // one atomic step, so no increment from a worker is lost between the read and the
                // reset.
                avgCounter = num.getAndSet(0);
                yTime = System.currentTimeMillis();
                avgTime = yTime - xTime;
                // Resetting xTime here makes the next window start at the moment this one was
                // measured.
                xTime = System.currentTimeMillis();
                allCounter += avgCounter;
                final long allTime = System.currentTimeMillis() - sTime;
                
                // Rates are operations per second. For example, 2500 iterations in a 5000 ms
                // window give 1000*2500/5000 = 500.
                final long avg = 1000 * avgCounter / avgTime;
                final long all = 1000 * allCounter / allTime;
                // Both rates are narrowed to int to fit the 9-byte report that
                // SampServer.sendReport encodes.
                SampServer.sendReport(port, proc, (int) avg, (int) all);
                
                final StringBuffer text = new StringBuffer();
                text.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                text.append(" commands=").append(Arrays.asList(args));
                text.append(", numThread=").append(numThread);
                text.append(", seconds=").append(seconds);
                text.append(", dataLength=").append(dataLength);
                text.append(", operations=").append(operations);
                text.append(", maxTime=").append(maxTime);
                
                text.append(", AVG-TPS=").append(avg);
                text.append("(").append(avgCounter);
                text.append(",").append(avgTime);
                text.append(")");

                text.append(", ALL-TPS=").append(all);
                text.append("(").append(allCounter);
                text.append(",").append(allTime);
                text.append(")");
                
                text.append(" Failure=").append(failure);
                text.append(" ").append(cpuThread.cpuInfo);
                
                final String message = text.toString();
                TestExt.err(message);
                logger.info(message);
                // seconds is a count of seconds, so the loop stops at the first report taken after
                // seconds*1000 ms have passed since sTime.
                if (allTime > seconds * 1000) {
                    TestExt.err("Finished");
                    break;
                }
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
