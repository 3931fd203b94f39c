/*
 * Walks each included folder of the named profile into a path-to-file map, fetches the server's
 * listing for that profile and user, and matches the two line by line. Each match leaves the map,
 * so what remains at the end exists only on the client. The count of all differences ends the
 * report.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import app.util.StringUtils;
import data.DataException;
import exceptions.BufferSizeException;
import remote.FileEntry;

/**
 * Compares a profile's files with the server's list of them, and writes what differs to
 * logs/FileDiff-<profile>.txt in the config folder. Paths are the included folder's name, then the
 * path below it, with "/" between.
 */
public class FileDiffReporter {

	private final String profileName;

	public FileDiffReporter(String profileName) {
		this.profileName = profileName;
	}

	/**
	 * @return the report
	 */
	public File generate() throws IOException, DataException {
		BackupProfile profile = new BackupProfile(profileName);
		if (!profile.isValid())
			throw new DataException("No profile " + profileName);
		// Sorted, so the closing missing-on-server lines come out in path order.
		Map<String, File> local = new TreeMap<String, File>();
		for (IncludedObject included : profile.getIncludedObjects()) {
			File top = new File(included.getTopLevelFolder());
			// The folder's own name starts each path, so /data/Docs holding a/b.txt gives
			// Docs/a/b.txt, the form the server's paths are compared in.
			addFiles(local, top, top.getName());
		}

		String url = new ClientUtils().buildServerUrl(profile.getHostName(), "fl") + "&profile=" + URLEncoder.encode(profileName, "UTF-8")
				+ "&user=" + URLEncoder.encode(profile.getUserId(), "UTF-8");
		String listing = new HttpFetcher().fetchText(url, 60000);
		if (listing == null)
			throw new DataException("Unable to get the server's file list from " + url);

		StringBuilder report = new StringBuilder("File-diff report for profile " + profileName + ", "
				+ StringUtils.formatTimestamp(System.currentTimeMillis(), true) + "\n");
		LineNumberReader lines = new LineNumberReader(new StringReader(listing));
		String line;
		int differences = 0;
		while ((line = lines.readLine()) != null) {
			FileEntry remote;
			try {
				remote = new FileEntry(line);
			} catch (BufferSizeException e) {
				// A line that FileEntry rejects with BufferSizeException is skipped without being
				// counted.
				continue;
			}
			// Removing the match leaves in the map only files the server never listed; a path the
			// server lists twice shows as missing on the client the second time.
			File file = local.remove(remote.getPath());
			if (file == null) {
				report.append("Missing on client: ").append(remote.getPath()).append('\n');
				differences++;
			} else if (file.length() != remote.getSize() || file.lastModified() / 1000 != remote.getLastModified() / 1000) {
				report.append("Different: ").append(remote.getPath()).append(" (client ").append(file.length()).append(" bytes, ")
						.append(StringUtils.formatTimestamp(file.lastModified(), true)).append("; server ").append(remote.getSize())
						.append(" bytes, ").append(StringUtils.formatTimestamp(remote.getLastModified(), true)).append(")\n");
				differences++;
			}
		}
		for (String path : local.keySet()) {
			report.append("Missing on server: ").append(path).append('\n');
			differences++;
		}
		report.append(differences).append(" difference(s)\n");

		File logs = new File(AppPaths.getInstance().getConfigFolder(), "logs");
		logs.mkdirs();
		File reportFile = new File(logs, "FileDiff-" + profileName + ".txt");
		StringUtils.writeFile(reportFile, report.toString());
		return reportFile;
	}

	private void addFiles(Map<String, File> local, File folder, String prefix) {
		// listFiles gives null for an unreadable path or one that isn't a folder, which then adds
		// nothing.
		File[] children = folder.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			if (child.isDirectory())
				addFiles(local, child, prefix + "/" + child.getName());
			else
				local.put(prefix + "/" + child.getName(), child);
		}
	}
}
