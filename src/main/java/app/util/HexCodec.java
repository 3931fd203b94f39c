package app.util;

/**
 * Bytes to lower-case hex characters and back.
 */
public class HexCodec {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static char[] encode(byte[] data) {
		char[] answer = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			answer[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
			answer[2 * i + 1] = DIGITS[data[i] & 0x0f];
		}
		return answer;
	}

	/**
	 * @throws IllegalArgumentException for an odd length or a character that is not hex
	 */
	public static byte[] decode(char[] hex) {
		if (hex.length % 2 != 0)
			throw new IllegalArgumentException("Odd number of hex characters");
		byte[] answer = new byte[hex.length / 2];
		for (int i = 0; i < answer.length; i++) {
			int high = Character.digit(hex[2 * i], 16);
			int low = Character.digit(hex[2 * i + 1], 16);
			if (high < 0 || low < 0)
				throw new IllegalArgumentException("Illegal hex character at " + (2 * i));
			answer[i] = (byte) ((high << 4) | low);
		}
		return answer;
	}
}
