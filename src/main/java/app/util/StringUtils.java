package app.util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import data.DataException;
import files.FileCopier;

/**
 * Text, file and formatting helpers shared by the project.
 */
public class StringUtils {

	public static final String FILE_SEPARATOR = File.separator;

	public static boolean deleteDirectory(File folder) {
		return FileUtils.deleteRecursively(folder);
	}

	/**
	 * @return true when text is made of digits only; false for null or ""
	 */
	public static boolean isNumeric(String text) {
		if (text == null || text.length() == 0)
			return false;
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * @return the number a name starts with: "8200000.html" gives 8200000
	 */
	public static long parseTimestamp(String name) throws DataException {
		int end = 0;
		while (name != null && end < name.length() && Character.isDigit(name.charAt(end)))
			end++;
		if (end == 0)
			throw new DataException("No timestamp found in " + name);
		try {
			return Long.parseLong(name.substring(0, end));
		} catch (NumberFormatException e) {
			throw new DataException("Invalid timestamp in " + name, e);
		}
	}

	/**
	 * @return the text at url, fetched through HttpAgent; "" for a status of 400 or more
	 */
	public static String fetchUrl(String url) throws DataException {
		return new http.HttpAgent(60000).fetchText(url, false, null);
	}

	public static String readFile(String path) throws IOException {
		return readFile(new File(path));
	}

	public static String readFile(File file) throws IOException {
		return readStream(new FileInputStream(file));
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileCopier.getInstance().copy(in, out);
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	public static void writeFile(File file, String text) throws DataException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new DataException("Unable to write " + file + ". " + e.getMessage(), e);
		}
	}

	public static String removePattern(String regex, String text) {
		return text.replaceAll(regex, "");
	}

	/**
	 * @return today's date, such as 2026-12-17
	 */
	public static String timestamp() {
		return formatTimestamp(System.currentTimeMillis(), false);
	}

	/**
	 * @return the date, and with includeTime the time of day to the second
	 */
	public static String formatTimestamp(long time, boolean includeTime) {
		return new SimpleDateFormat(includeTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(new Date(time));
	}

	public static String formatDate(long time) {
		return new SimpleDateFormat("yyyy-MM-dd  hh:mm a").format(new Date(time));
	}

	/**
	 * @return a byte count with thousands separators, such as 1,234,567
	 */
	public static String formatSize(long bytes) {
		return String.format("%,d", bytes);
	}

	public static String padLeft(String text, int length, char pad) {
		StringBuilder answer = new StringBuilder();
		for (int i = text.length(); i < length; i++)
			answer.append(pad);
		return answer.append(text).toString();
	}

	public static String removeExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * @return "xml" for "a.xml" with withoutDot, ".xml" without it; "" when there is no extension
	 */
	public static String getExtension(String name, boolean withoutDot) {
		int dot = name.lastIndexOf('.');
		if (dot < 0)
			return "";
		return name.substring(withoutDot ? dot + 1 : dot);
	}

	public static String replace(String text, String from, String to) {
		return text.replace(from, to);
	}

	/**
	 * Replaces each delimited key, such as ##KEY## for the delimiter ##, by its value.
	 */
	public static String replaceTokens(String text, Map<String, String> values, String delimiter) {
		for (Map.Entry<String, String> entry : values.entrySet())
			text = text.replace(delimiter + entry.getKey() + delimiter, entry.getValue());
		return text;
	}

	/**
	 * @return text without its last n characters
	 */
	public static String truncate(String text, int n) {
		return text.substring(0, text.length() - n);
	}

	public static String join(String[] parts, String separator) {
		StringBuilder answer = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				answer.append(separator);
			answer.append(parts[i]);
		}
		return answer.toString();
	}

	public static String joinList(List<String> parts, String separator) {
		return join(parts.toArray(new String[0]), separator);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Asks a yes/no question; without a screen there is no one to answer, which counts as no.
	 */
	public static boolean confirm(Component parent, String message) {
		if (GraphicsEnvironment.isHeadless())
			return false;
		return JOptionPane.showConfirmDialog(parent, message, "Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/**
	 * @param filter an extension and its description, such as ".jar|Jar File"
	 * @param mode 1 files, 2 directories, 3 both
	 * @return the chosen file, or null
	 */
	public static File chooseFile(Component parent, String startDir, String filter, boolean open, int mode) {
		if (GraphicsEnvironment.isHeadless())
			return null;
		JFileChooser chooser = new JFileChooser(startDir);
		chooser.setFileSelectionMode(mode - 1);
		if (filter != null && filter.indexOf('|') > 0) {
			String extension = filter.substring(0, filter.indexOf('|'));
			chooser.setFileFilter(new FileNameExtensionFilter(filter.substring(filter.indexOf('|') + 1),
					extension.startsWith(".") ? extension.substring(1) : extension));
		}
		int result = open ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
		return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}
}
