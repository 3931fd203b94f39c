/*
 * Filters and prints log lines to standard error through static calls only. The threshold is
 * parsed from the system property on every call, so changing it at run time takes effect with the
 * next message. Every log call ends in the four-argument form, which drops messages below the
 * threshold, picks a level name and a source name, then prints the line and any stack trace under
 * one class-wide lock.
 */
package logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The project's one logger. Levels: 10000 debug, 20000 info, 30000 warning, 40000 error. Messages
 * below the threshold set by the system property "log.level" (default 20000) are dropped.
 */
public class Logger {

	public static final int DEBUG = 10000;
	public static final int INFO = 20000;
	public static final int WARNING = 30000;
	public static final int ERROR = 40000;

	private static int threshold() {
		try {
			return Integer.parseInt(System.getProperty("log.level", "20000").trim());
		} catch (NumberFormatException e) {
			return INFO;
		}
	}

	public static boolean isDebugEnabled(Object source) {
		return threshold() <= DEBUG;
	}

	public static void log(int level, Object source, String message) {
		log(level, source, message, null);
	}

	public static void log(int level, Object source, String message, Throwable error) {
		if (level < threshold())
			return;
		// Values between the constants take the lower name, so 25000 prints as INFO and anything
		// under 20000 as DEBUG.
		String name = level >= ERROR ? "ERROR" : level >= WARNING ? "WARN" : level >= INFO ? "INFO" : "DEBUG";
		String sourceName;
		if (source instanceof String)
			sourceName = (String) source;
		else if (source == null)
			sourceName = "";
		else
			sourceName = source.getClass().getSimpleName().isEmpty() ? source.getClass().getName() : source.getClass().getSimpleName();
		synchronized (Logger.class) {
			System.err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + name + " [" + sourceName + "] " + message);
			if (error != null)
				error.printStackTrace();
		}
	}
}
