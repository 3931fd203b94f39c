/*
 * Writes a folder tree into a zip archive, and extracts a whole archive or one named entry into a
 * folder. zip walks the tree recursively through addFolder, naming each entry by its path below
 * the root with forward slashes. unzip and unzipEntry both go through extract, which reports only
 * whether anything was written. FileCopier moves the bytes, and I/O errors during extraction
 * surface as DataException.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import data.DataException;
import files.FileCopier;

/**
 * Zips a folder tree and extracts archives.
 */
public class ZipUtils {

	/**
	 * Zips the files below folder that the filter accepts (all when it is null), with entry names
	 * relative to folder.
	 */
	public static void zip(String folder, String zipFile, FilenameFilter filter) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			// The archive's own absolute path is passed down so it is skipped when it lies inside
			// the folder being zipped; otherwise it would read its own growing output.
			addFolder(out, new File(folder), "", filter, new File(zipFile).getAbsoluteFile());
		} finally {
			out.close();
		}
	}

	private static void addFolder(ZipOutputStream out, File folder, String prefix, FilenameFilter filter, File zipFile) throws IOException {
		File[] children = folder.listFiles();
		// listFiles gives null for a missing or unreadable folder, which then adds nothing.
		if (children == null)
			return;
		for (File child : children) {
			if (child.isDirectory()) {
				// Subfolders pass no filter and get no directory entry, so an empty subfolder
				// leaves no trace; folder/a/b.txt becomes entry a/b.txt.
				addFolder(out, child, prefix + child.getName() + "/", filter, zipFile);
			} else if (!child.getAbsoluteFile().equals(zipFile) && (filter == null || filter.accept(folder, child.getName()))) {
				out.putNextEntry(new ZipEntry(prefix + child.getName()));
				InputStream in = new FileInputStream(child);
				try {
					FileCopier.getInstance().copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}

	public static void unzip(String zipFile, String destFolder) throws DataException {
		extract(zipFile, destFolder, null);
	}

	/**
	 * @return 1 when the entry was extracted, 0 when the archive has no such entry
	 */
	public static int unzipEntry(String zipFile, String destFolder, String entryName) throws DataException {
		return extract(zipFile, destFolder, entryName);
	}

	private static int extract(String zipFile, String destFolder, String onlyEntry) throws DataException {
		int count = 0;
		try {
			ZipFile zip = new ZipFile(zipFile);
			try {
				File dest = new File(destFolder);
				for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
					if (onlyEntry != null && !entry.getName().equals(onlyEntry))
						continue;
					File target = new File(dest, entry.getName());
					if (entry.isDirectory()) {
						target.mkdirs();
						continue;
					}
					target.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(target);
					try {
						FileCopier.getInstance().copy(in, out);
					} finally {
						out.close();
						in.close();
					}
					count++;
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			throw new DataException("Unable to extract " + zipFile + ". " + e.getMessage(), e);
		}
		// The count is folded to 1 or 0, so unzipping an archive of three files also gives 1.
		return count > 0 ? 1 : 0;
	}
}
