// Stand-in for the network time servers that NTPNetworkClock queries (outside NTP servers that
// can't be had): a small NTP responder on this machine that answers each query over UDP on
// localhost with this machine's clock.
package stubs.ntpserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

/**
 * The time server on this machine. It answers as a server (mode 4) of stratum 1 with a small root
 * dispersion, its reference, receive and transmit times this machine's clock, so the clock's
 * association takes its answers as good ones and the program has server time.
 */
public final class NtpServer {
	/** The system property that points the code at a time server: its address. */
	public static final String SETTING = "ntp.server";

	/** The system property that gives the time server's UDP port. */
	public static final String PORT_SETTING = "ntp.port";

	private static DatagramSocket socket;

	private NtpServer() {
	}

	/**
	 * Starts the server (once) on a free UDP port of localhost and sets the system properties
	 * {@link #SETTING} and {@link #PORT_SETTING}, which point the code at it.
	 */
	public static synchronized void start() {
		if (socket == null) {
			InetAddress loopback = InetAddress.getLoopbackAddress();
			try {
				socket = new DatagramSocket(new InetSocketAddress(loopback, 0));
			} catch (IOException e) {
				throw new IllegalStateException("The time server can't listen on localhost", e);
			}
			Thread thread = new Thread(NtpServer::serve, "NtpServer");
			thread.setDaemon(true);
			thread.start();
			System.setProperty(SETTING, loopback.getHostAddress());
			System.setProperty(PORT_SETTING, Integer.toString(socket.getLocalPort()));
		}
	}

	private static void serve() {
		while (true) {
			try {
				NtpV3Impl request = new NtpV3Impl();
				DatagramPacket received = request.getDatagramPacket();
				socket.receive(received);
				TimeStamp now = TimeStamp.getCurrentTime();
				NtpV3Impl answer = new NtpV3Impl();
				answer.setMode(NtpV3Packet.MODE_SERVER);
				answer.setVersion(NtpV3Packet.VERSION_3);
				answer.setStratum(1);
				answer.setReferenceId(0x4C4F434C); // "LOCL": the local clock
				// 1/100 of a second, in the packet's 16.16 fixed point seconds.
				answer.setRootDispersion(0x10000 / 100);
				answer.setReferenceTime(now);
				answer.setOriginateTimeStamp(request.getTransmitTimeStamp());
				answer.setReceiveTimeStamp(now);
				answer.setTransmitTime(TimeStamp.getCurrentTime());
				DatagramPacket reply = answer.getDatagramPacket();
				reply.setSocketAddress(received.getSocketAddress());
				socket.send(reply);
			} catch (IOException e) {
				return;
			}
		}
	}
}
