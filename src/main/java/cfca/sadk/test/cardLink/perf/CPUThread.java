/*
 * Samples CPU usage once a second in an endless loop and publishes the latest summary as a string
 * in cpuInfo. The loop stops only when the thread is interrupted during its sleep.
 */
package cfca.sadk.test.cardLink.perf;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * CPU采样线程：每秒取一次系统与本进程的CPU占用，写入cpuInfo
 */
public final class CPUThread extends Thread {

    /**
     * Volatile, so threads that read it see each new sample.
     */
    volatile String cpuInfo = "CPU(sampling)";

    @Override
    public void run() {
        final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        while (true) {
            // The com.sun bean gives system and process load as fractions. Negative values,
            // meaning unavailable, are clamped to 0 before scaling; for example, 0.25 prints as
            // 25.0%.
            if (os instanceof com.sun.management.OperatingSystemMXBean) {
                final com.sun.management.OperatingSystemMXBean sun = (com.sun.management.OperatingSystemMXBean) os;
                cpuInfo = String.format("CPU(system=%.1f%%, process=%.1f%%, cores=%d)",
                        100 * Math.max(0, sun.getSystemCpuLoad()), 100 * Math.max(0, sun.getProcessCpuLoad()),
                        os.getAvailableProcessors());
            } else {
                // The load average is printed as it comes, including the negative value the API
                // returns when it is unavailable.
                cpuInfo = String.format("CPU(loadAverage=%.2f, cores=%d)", os.getSystemLoadAverage(),
                        os.getAvailableProcessors());
            }
            try {
                Thread.sleep(1000);
            } catch (final InterruptedException e) {
                // Interruption during the sleep is the only normal exit from the loop.
                return;
            }
        }
    }
}
