package app.util;

import java.io.File;
import java.io.IOException;

/**
 * Makes temporary files in java.io.tmpdir, removed when the JVM exits if still there.
 */
public class TempFileFactory {

	private static TempFileFactory instance = null;

	public static TempFileFactory getInstance() {
		if (instance == null)
			instance = new TempFileFactory();
		return instance;
	}

	public File createTempFile() {
		try {
			File file = File.createTempFile("app", ".tmp");
			file.deleteOnExit();
			return file;
		} catch (IOException e) {
			throw new IllegalStateException("Unable to create a temporary file. " + e.getMessage(), e);
		}
	}
}
