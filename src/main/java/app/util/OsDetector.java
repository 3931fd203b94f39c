package app.util;

/**
 * Tells the operating system from the os.name system property.
 */
public class OsDetector {

	private static String osName() {
		return System.getProperty("os.name", "").toLowerCase();
	}

	public static boolean isLinux() {
		return osName().startsWith("linux");
	}

	public static boolean isMac() {
		return osName().startsWith("mac");
	}

	public static boolean isWindows() {
		return osName().startsWith("windows");
	}
}
