package app.util;

public class IntEncoder {

	/**
	 * @return the 4 bytes of value, most significant first
	 */
	public static byte[] encode(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}
}
