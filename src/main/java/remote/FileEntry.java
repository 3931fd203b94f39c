/*
 * Turns a file or folder into a one-line record and back: the File constructor reads path, kind,
 * length (0 for folders) and modification time from disk, getEntry joins them with '|', and the
 * String constructor parses such a line back.
 */
package remote;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import exceptions.BufferSizeException;

/**
 * A file or folder as a line of a listing: path|D or F|size|last modified.
 */
public class FileEntry {

	/**
	 * The greedy first group lets a path that itself contains '|' still parse, because the last
	 * three fields are matched from the end.
	 */
	private static final Pattern LINE = Pattern.compile("(.*)\\|([DF])\\|(\\d+)\\|(\\d+)");

	private String path;
	private boolean directory;
	private long size;
	private long lastModified;

	public FileEntry(File file) {
		path = file.getAbsolutePath();
		directory = file.isDirectory();
		size = directory ? 0 : file.length();
		lastModified = file.lastModified();
	}

	/**
	 * @param text a bare path, or a line that getEntry wrote
	 */
	public FileEntry(String text) throws BufferSizeException {
		if (text == null || text.trim().length() == 0)
			throw new BufferSizeException("A file entry can't be empty");
		Matcher matcher = LINE.matcher(text.trim());
		// Text that is not a full record is kept as a bare path, with size and time 0 and not a
		// directory.
		if (!matcher.matches()) {
			path = text.trim();
			return;
		}
		path = matcher.group(1);
		directory = matcher.group(2).equals("D");
		size = Long.parseLong(matcher.group(3));
		lastModified = Long.parseLong(matcher.group(4));
	}

	public String getEntry() {
		return path + "|" + (directory ? "D" : "F") + "|" + size + "|" + lastModified;
	}

	public String getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}

	public long getLastModified() {
		return lastModified;
	}
}
