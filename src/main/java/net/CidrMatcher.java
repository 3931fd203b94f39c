package net;

import java.net.InetAddress;

/**
 * Tells whether an IPv4 or IPv6 address lies in a CIDR range such as 10.0.0.0/8 or 2001:db8::/32.
 */
public class CidrMatcher {

	/**
	 * @return true when ip lies inside cidr; false when either is malformed or of another family
	 */
	public static boolean matches(String ip, String cidr) {
		try {
			int slash = cidr.indexOf('/');
			if (slash < 0)
				return false;
			byte[] address = toBytes(ip.trim());
			byte[] network = toBytes(cidr.substring(0, slash).trim());
			int prefix = Integer.parseInt(cidr.substring(slash + 1).trim());
			if (address == null || network == null || address.length != network.length
					|| prefix < 0 || prefix > address.length * 8)
				return false;
			for (int bit = 0; bit < prefix; bit++) {
				int mask = 0x80 >> (bit % 8);
				if ((address[bit / 8] & mask) != (network[bit / 8] & mask))
					return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Only literal addresses are taken, so no name is ever looked up.
	 */
	private static byte[] toBytes(String text) throws Exception {
		if (text.indexOf(':') >= 0) {
			if (!text.matches("[0-9a-fA-F:.]+"))
				return null;
			return InetAddress.getByName(text).getAddress();
		}
		if (!text.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
			return null;
		String[] parts = text.split("\\.");
		byte[] answer = new byte[4];
		for (int i = 0; i < 4; i++) {
			int part = Integer.parseInt(parts[i]);
			if (part > 255)
				return null;
			answer[i] = (byte) part;
		}
		return answer;
	}
}
