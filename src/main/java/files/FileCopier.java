package files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies and moves single files.
 */
public class FileCopier {

	private static FileCopier instance = null;

	public static FileCopier getInstance() {
		if (instance == null)
			instance = new FileCopier();
		return instance;
	}

	/**
	 * Copies the bytes of from into to, replacing it, and gives to the same last-modified time.
	 */
	public void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		to.setLastModified(from.lastModified());
	}

	/**
	 * Writes what is left of in to out; neither is closed.
	 */
	public void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}

	/**
	 * Renames from to to; where that fails (another file system, say) copies it, then deletes from.
	 */
	public boolean moveFile(File from, File to) {
		if (from.renameTo(to))
			return true;
		try {
			copy(from, to);
		} catch (IOException e) {
			return false;
		}
		return from.delete();
	}
}
