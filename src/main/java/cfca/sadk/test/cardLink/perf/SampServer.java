/*
 * Collects throughput reports from several benchmark processes over UDP and sums them. sendReport
 * packs a process index and two rates into a 9-byte big-endian datagram sent to the local host.
 * The server thread receives such datagrams on its port and keeps the latest rates for each
 * process index, and avg and all add up those slots. main is a self-check that starts a receiver
 * for two processes on port 5, sends pairs of reports and prints whether the sums match.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.org.bouncycastle.util.encoders.Hex;
import cfca.sadk.test.TestExt;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public final class SampServer extends Thread {

	/**
	 * These are the names of the environment variables from which RPTThread reads its process
	 * index and the port it reports to.
	 */
	static final String env_samp_proc = "samp.proc";
	static final String env_samp_port = "samp.port";

	final DatagramSocket socket;
	/**
	 * There is one slot per process index, holding the latest window rate and the latest whole-run
	 * rate received from that process.
	 */
	final int [] numAvg;
	final int [] numTotal;

	public SampServer(int numProcess, int port) throws SocketException {
		this.numAvg = new int [numProcess];
		this.numTotal = new int [numProcess];
		// Binding happens in the constructor, so a port already in use fails here with
		// SocketException before the thread starts.
		this.socket = new DatagramSocket(port);
	}

	volatile boolean running = true;
	@Override
	public void run() {

		try {
			byte [] buffer = new byte [1024];
			DatagramPacket packet = null;
			// running is volatile, so a change made by setRunning on another thread is seen.
			// Because receive blocks, though, the flag is rechecked only after the next datagram
			// arrives.
			while (this.running) {
				// Every datagram reuses the same 1024-byte buffer, so only the leading bytes of
				// the latest one are meaningful.
				packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				final int length = packet.getLength();
				// The first 9 buffer bytes are printed in hex for every datagram, whatever its
				// length.
				TestExt.err(new String(Hex.encode(buffer, 0, 9)));
				// report layout: 1 byte process index, 4 bytes avg, 4 bytes all (big-endian)
				if (length == 9) {
					// Masking with 0xFF yields 0 to 255, and any index at or beyond the number of
					// processes is dropped.
					int proc = buffer[0] & 0xFF;
					if (proc < this.numAvg.length) {
						// The four bytes are rebuilt most significant first; for example, 00 00 22
						// 22 becomes 0x2222.
						int avg =   ( buffer[1] & 0xFF) << 24
								| ( buffer[2] & 0xFF) << 16
								| ( buffer[3] & 0xFF) << 8
								| ( buffer[4] & 0xFF) ;
						// A value with its top bit set decodes as negative and is ignored, which
						// leaves that process's previous value in place.
						if (avg >= 0) {
							this.numAvg[proc] = avg;
						}
						int all =   ( buffer[5] & 0xFF) << 24
								| ( buffer[6] & 0xFF) << 16
								| ( buffer[7] & 0xFF) << 8
								| ( buffer[8] & 0xFF) ;
						if (all >= 0) {
							this.numTotal[proc] = all;
						}
					}
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The socket is closed whether the loop ends through the flag or through an exception.
			socket.close();
		}
	}

	/**
	 * @return the running
	 */
	public boolean isRunning() {
		return running;
	}
	/**
	 * @param running the running to set
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Sums the latest window rates of all processes, and a slot that was never reported stays 0.
	 * For example, 0x22 + 0x44 = 0x66.
	 */
	final int avg() {
		int sum = 0;
		for (int i = 0; i < this.numAvg.length; i++) {
			sum += this.numAvg[i];
		}
		return sum;
	}

	final int all() {
		int sum = 0;
		for (int i = 0; i < this.numTotal.length; i++) {
			sum += this.numTotal[i];
		}
		return sum;
	}
	
	/**
	 * Each report opens a fresh socket and closes it in finally. Send errors are printed, not
	 * thrown.
	 */
	static final void sendReport(final int port, final int proc, final int avg, final int all) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            final byte[] data = new byte[9];
            // Only the low 8 bits of proc are sent, so indexes above 255 wrap; for example, 256
            // arrives as 0.
            data[0] = (byte) proc;
            
            data[1] = (byte) (avg >> 24);
            data[2] = (byte) (avg >> 16);
            data[3] = (byte) (avg >> 8);
            data[4] = (byte) avg;
            
            data[5] = (byte) (all >> 24);
            data[6] = (byte) (all >> 16);
            data[7] = (byte) (all >> 8);
            data[8] = (byte) all;
            
            // Reports always go to the local host, so the receiving server must run on the same
            // machine.
            final InetAddress addr = InetAddress.getLocalHost();
            socket.send(new DatagramPacket(data, data.length, addr, port));
        } catch (final SocketException se) {
            se.printStackTrace();
        } catch (final IOException ie) {
            ie.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
	}

	public static void main(String[] args) throws Exception {

		final int port = 5;

		SampServer server = new SampServer(2, port);
		server.setDaemon(true);
		server.start();

		int proc = 0, avg = 0x0022, all = 0x0033;
		// The one-second sleeps give the receiver thread time to store each datagram before the
		// sums are checked.
		Thread.sleep(1000);
		{
			proc = 0; avg = 0x0022; all = 0x0033;
			SampServer.sendReport(port, proc, avg, all);
			{
				proc = 1; avg = 0x0044; all = 0x0055;
				SampServer.sendReport(port, proc, avg, all);
				Thread.sleep(1000);
				TestExt.err(server.avg() == 0x0066);
				TestExt.err(server.all() == 0x0088);
			}

			Thread.sleep(1000);
			{
				// Each new round overwrites a process's slot instead of adding to it, so the
				// expected sums move from 0x66 to 0x6666.
				proc = 0; avg = 0x2222; all = 0x3333;
				SampServer.sendReport(port, proc, avg, all);
				proc = 1; avg = 0x4444; all = 0x5555;
				SampServer.sendReport(port, proc, avg, all);
				Thread.sleep(1000);
				TestExt.err(server.avg() == 0x6666);
				TestExt.err(server.all() == 0x8888);
			}

			Thread.sleep(1000);
			Thread.sleep(1000);
			{
				proc = 0; avg = 0x222222; all = 0x333333;
				SampServer.sendReport(port, proc, avg, all);
				proc = 1; avg = 0x444444; all = 0x555555;
				SampServer.sendReport(port, proc, avg, all);
				Thread.sleep(1000);
				TestExt.err(server.avg() == 0x666666);
				TestExt.err(server.all() == 0x888888);
			}

			Thread.sleep(1000);
		}
	}
}
