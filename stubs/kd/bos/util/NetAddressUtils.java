// Stand-in for the platform's network helpers: local port probing and the configured local address.
package kd.bos.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public final class NetAddressUtils {

	/** The first port >= from that can be bound on 127.0.0.1. */
	public static int getAvailablePort(int from) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		for (int p = Math.max(from, 1); p <= 65535; p++) {
			try (ServerSocket s = new ServerSocket(p, 1, local)) {
				return s.getLocalPort();
			} catch (IOException busy) {
				// try the next one
			}
		}
		throw new IOException("No free port from " + from + " on 127.0.0.1.");
	}

	public static String getLocalIpAddress() {
		return System.getProperty("net.local.ip", "127.0.0.1");
	}
}
