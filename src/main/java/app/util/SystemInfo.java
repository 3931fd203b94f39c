/*
 * Gives the host name from a network lookup, falling back to an environment variable and then to
 * localhost.
 */
package app.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SystemInfo {

	/**
	 * @return this machine's host name
	 */
	public static String getSystemName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			String name = System.getenv(OsDetector.isWindows() ? "COMPUTERNAME" : "HOSTNAME");
			return name == null ? "localhost" : name;
		}
	}
}
