package net;

import java.net.InetAddress;

public class DnsResolver {

	/**
	 * @return the host name that a reverse lookup gives for ip, or ip itself when it has none
	 */
	public static String resolveHostName(String ip) {
		try {
			return InetAddress.getByName(ip).getCanonicalHostName();
		} catch (Exception e) {
			return ip;
		}
	}
}
