package app.util;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of lines kept in a text file that subclasses name. The lines are read once and kept;
 * getData(true) reads the file again.
 */
public abstract class FileBackedList {

	private final boolean reloadOnChange;
	private final boolean keepComments;
	private final boolean keepBlankLines;
	private List<String> data = null;
	private long loadedModified = 0;

	/**
	 * @param reloadOnChange read the file again whenever its modification time changed
	 * @param keepComments keep lines that start with #
	 * @param keepBlankLines keep blank lines
	 */
	public FileBackedList(boolean reloadOnChange, boolean keepComments, boolean keepBlankLines) {
		this.reloadOnChange = reloadOnChange;
		this.keepComments = keepComments;
		this.keepBlankLines = keepBlankLines;
	}

	protected abstract File getFile();

	/**
	 * @return the file's lines, trimmed; empty when the file is missing
	 */
	public List<String> getData(boolean reload) {
		File file = getFile();
		if (data == null || reload || (reloadOnChange && file.lastModified() != loadedModified)) {
			List<String> lines = new ArrayList<String>();
			loadedModified = file.lastModified();
			if (file.exists()) {
				try {
					LineNumberReader reader = new LineNumberReader(new StringReader(StringUtils.readFile(file)));
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if ((line.length() > 0 || keepBlankLines) && (!line.startsWith("#") || keepComments))
							lines.add(line);
					}
				} catch (IOException e) {
					logging.Logger.log(logging.Logger.ERROR, this, "Unable to read " + file + ". " + e.getMessage());
				}
			}
			data = lines;
		}
		return data;
	}
}
