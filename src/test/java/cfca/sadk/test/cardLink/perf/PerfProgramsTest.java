/*
 * Runs performance programs as child JVMs and checks both their printed report lines and the UDP
 * reports they send to an in-process SampServer. Each load test picks a free port, starts a daemon
 * SampServer on it and passes the port to the child through environment variables. It then parses
 * the child's combined output after the child exits. reportRoundTrip talks to the server directly
 * to pin down how values reported per process are combined.
 */
package cfca.sadk.test.cardLink.perf;

import org.junit.Test;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

public class PerfProgramsTest {

    /**
     * Captures AVG-TPS, ALL-TPS and the failure count from one report line. The trailing CPU(
     * anchors the match to the full report format.
     */
    static final Pattern REPORT = Pattern.compile("AVG-TPS=(\\d+).*ALL-TPS=(\\d+).* Failure=(\\d+) CPU\\(");

    static int freePort() throws Exception {
        // Binding to port 0 lets the OS choose a free UDP port. The socket is closed on return, so
        // SampServer can bind the same number afterwards.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static SampServer startServer(int numProcess, int port) throws Exception {
        SampServer server = new SampServer(numProcess, port);
        // The server runs as a daemon thread, so one left running after a test cannot keep the JVM
        // alive.
        server.setDaemon(true);
        server.start();
        return server;
    }

    /**
     * 在子JVM中运行程序，返回其标准错误输出的各行
     */
    static List<String> runProgram(Class<?> main, int port, String... args) throws Exception {
        File log = File.createTempFile("perf", ".log");
        log.deleteOnExit();
        // The child uses the same java executable and class path as the test JVM, so it sees the
        // classes under test.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] command = new String[args.length + 4];
        command[0] = java;
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = main.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Standard error is merged into standard output, and both go to the temp file that is read
        // back after exit.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
        // The environment gives the child process number 0 and the SampServer port to report to.
        builder.environment().put(SampServer.env_samp_proc, "0");
        builder.environment().put(SampServer.env_samp_port, String.valueOf(port));
        Process process = builder.start();
        // Waits at most 120 seconds, so a hung child fails the test instead of blocking it. The
        // exit-code check below uses the whole output as its failure message.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        assertEquals(lines.toString(), 0, process.exitValue());
        return lines;
    }

    /**
     * 检查报告行与结束行，并检查SampServer收到了报告
     */
    static void assertReports(List<String> lines, SampServer server) throws Exception {
        int reports = 0;
        for (String line : lines) {
            Matcher matcher = REPORT.matcher(line);
            if (matcher.find()) {
                reports++;
                // Every report line must have both TPS figures positive and a failure count of
                // exactly 0.
                assertTrue(line, Long.parseLong(matcher.group(1)) > 0 && Long.parseLong(matcher.group(2)) > 0);
                assertEquals(line, "0", matcher.group(3));
            }
        }
        assertTrue(lines.toString(), reports > 0);
        // The last line, ignoring surrounding whitespace, must be exactly Finished. The reports >
        // 0 check above has already ruled out empty output.
        assertEquals("Finished", lines.get(lines.size() - 1).trim());
        // This short pause lets UDP datagrams sent just before the child exits reach the server
        // before all() is read.
        Thread.sleep(200);
        assertTrue(server.all() > 0);
    }

    @Test
    public void sm4LoadTest() throws Exception {
        int port = freePort();
        SampServer server = startServer(1, port);
        // The child must print a line that is exactly true.
        List<String> lines = runProgram(SM4PerfTestJni.class, port, "2", "1", "48", "3");
        assertTrue(lines.contains("true"));
        assertReports(lines, server);
    }

    @Test
    public void reportRoundTrip() throws Exception {
        int port = freePort();
        // With two processes, only indexes 0 and 1 are expected to count, and the report for index
        // 2 is ignored. That gives avg = 0x2222 + 0x4444 = 0x6666 and all = 0x3333 + 0x5555 =
        // 0x8888.
        SampServer server = startServer(2, port);
        SampServer.sendReport(port, 0, 0x2222, 0x3333);
        SampServer.sendReport(port, 1, 0x4444, 0x5555);
        SampServer.sendReport(port, 2, 0x1000, 0x1000);
        Thread.sleep(500);
        assertEquals(0x6666, server.avg());
        assertEquals(0x8888, server.all());
        // A negative value is expected to leave its slot unchanged, while a non-negative one
        // replaces it. avg becomes 9 (index 0) + 0x4444 (index 1 kept) = 0x444D, and all becomes
        // 0x3333 (index 0 kept) + 7 = 0x333A.
        SampServer.sendReport(port, 1, -1, 7);
        SampServer.sendReport(port, 0, 9, -5);
        Thread.sleep(500);
        assertEquals(0x444D, server.avg());
        assertEquals(0x333A, server.all());
    }

    @Test
    public void sm2P7LoadTest() throws Exception {
        int port = freePort();
        SampServer server = startServer(1, port);
        List<String> lines = runProgram(SM2PerfTestCardP7Attach.class, port, "2", "1", "48", "31");
        int checks = 0;
        for (String line : lines) {
            // (?i) makes the whole pattern case-insensitive. Each matching line must end in ":
            // true" or ": Successfully", and exactly 11 such lines are expected.
            if (line.matches("(?i)verifyResult: .*|Envelope: .*")) {
                checks++;
                assertTrue(line, line.endsWith(": true") || line.endsWith(": Successfully"));
            }
        }
        assertEquals(lines.toString(), 11, checks);
        assertReports(lines, server);
    }
}
