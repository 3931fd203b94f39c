package app.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names that end with a pattern, ignoring case, or, when built for regular
 * expressions, the names that the pattern matches whole.
 */
public class FileNameFilter implements FilenameFilter {

	private String pattern = "";
	private boolean regex;

	public FileNameFilter() {
	}

	public FileNameFilter(String extension) {
		setExtension(extension);
	}

	public FileNameFilter(boolean regex) {
		this.regex = regex;
	}

	public void setExtension(String extension) {
		setPattern(extension);
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public boolean accept(File dir, String name) {
		if (regex)
			return name.matches(pattern);
		return name.toLowerCase().endsWith(pattern.toLowerCase());
	}
}
