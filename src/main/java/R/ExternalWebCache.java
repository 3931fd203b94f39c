package R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.config.ServerConfig;
import data.DataException;
import logging.Logger;
import regex.RegexMatch;
import regex.RegexUtils;
import app.util.StringUtils;

public class ExternalWebCache {
	private static ExternalWebCache instance = null;
	private Hashtable<String, String> urlToFile;
	private static final String cacheDir = ServerConfig.getInstance().getDataDir() + "ExternalWebCache/";

	private ExternalWebCache() {
		urlToFile = new Hashtable<String, String>(11);

		// create cacheDir, if it doesn't exist
		java.io.File folder = new java.io.File(cacheDir);

		// The map starts empty, so files from an earlier run could never be found again. The
		// folder is created if needed and then emptied.
		if (!folder.exists()) {
			folder.mkdirs();
		}

		// deleting files from folder
		clearCache();
	}

	private String resolveUrl(URL parentUrl, String childPath) {
		StringBuffer fixedUrl = new StringBuffer(512);
		fixedUrl.append(parentUrl.getProtocol()).append("://");
		fixedUrl.append(parentUrl.getHost());

		if (parentUrl.getPort() > 0) {
			fixedUrl.append(":").append(parentUrl.getPort());
		}

		if (childPath.startsWith("//")) {
			// protocol-relative: the link names its own host
			return parentUrl.getProtocol() + ":" + childPath;
		} else if (childPath.startsWith("/")) {
			fixedUrl.append(childPath);
		} else {
			// append childPath right after the last slash
			String existingPath = parentUrl.getPath();

			if (existingPath != null) {
				int lastSlash = existingPath.lastIndexOf('/');

				// lastSlash 0 means a path such as /index.html, so the child goes under the root.
				// An empty child yields the directory without its trailing slash, e.g. /a.
				if (lastSlash > 0) {
					if (childPath.length() > 0) {
						fixedUrl.append(existingPath.substring(0, lastSlash + 1))
								.append(childPath);
					} else {
						fixedUrl.append(existingPath.substring(0, lastSlash));
					}
				} else {
					fixedUrl.append("/");
					fixedUrl.append(childPath);
				}
			}
		}

		return fixedUrl.toString();
	}

	public String fetch(String siteUrl, int hours) {
		// return the file name if already cached and hasn't expired
		// else, fetch, dump, and update this url
		String fname = urlToFile.get(siteUrl);

		String str = null;

		if (fname != null) {
			try {
				// The file name carries the expiry time. An expired entry or a read error falls
				// through to a fresh fetch.
				if (StringUtils.parseTimestamp(fname) < System.currentTimeMillis()) {
					// expired, go and fetch again.
					// set fname to null and proceed with the "set and fetch"
					fname = null;
				} else {
					str = StringUtils.readFile(cacheDir + fname);
					return str;
				}
			} catch (DataException de) {
				Logger.log(Logger.ERROR, this, de.getMessage(), de);
				fname = null;
			} catch (IOException ioe) {
				Logger.log(Logger.ERROR, this, ioe.getMessage(), ioe);
				fname = null;
			}
		}

		if (fname == null) {
			try {
				str = StringUtils.fetchUrl(siteUrl);

				// 3600L keeps the product in long; in int it would overflow beyond about 596
				// hours. Example: hours = 2 at now = 1,000,000 gives 8,200,000, stored as
				// "8200000-<unique part>.html", so that pages fetched in the same millisecond keep
				// files of their own. With hours 0 or less, the entry is stale on the next call.
				long expiresAt = System.currentTimeMillis() + 3600L * 1000 * hours; // milliseconds in an hour
				fname = File.createTempFile(expiresAt + "-", ".html", new File(cacheDir)).getName();

				str = rewriteLinks(siteUrl, str);

				StringUtils.writeFile(new File(cacheDir + fname), str);
				urlToFile.put(siteUrl, fname);

				return str;
			} catch (DataException de) {
				return "Error: " + de.getMessage();
			} catch (IOException ioe) {
				return "Error: " + ioe.getMessage();
			}
		} else {
			return "Error: Could not fetch data from the target server. ";
		}
	}

	private String rewriteLinks(String siteUrl, String str) {
		// href attrib of anchors and src attrib of scripts, images, and stylesheets
		URL parentUrl;

		try {
			// A malformed page URL leaves the page unchanged.
			parentUrl = new URL(siteUrl);
		} catch (MalformedURLException e) {
			Logger.log(Logger.ERROR, this, e.getMessage(), e);

			return str;
		}

		if (Logger.isDebugEnabled(this)) {
			Logger.log(Logger.DEBUG, this, "File: " + parentUrl.getFile());
			Logger.log(Logger.DEBUG, this, "Host: " + parentUrl.getHost());
			Logger.log(Logger.DEBUG, this, "Path: " + parentUrl.getPath());
			Logger.log(Logger.DEBUG, this, "Query: " + parentUrl.getQuery());
			Logger.log(Logger.DEBUG, this, "Protocol: " + parentUrl.getProtocol());
			Logger.log(Logger.DEBUG, this, "Port: " + parentUrl.getPort());
		}

		// do substitutions
		List<RegexMatch> results = new ArrayList<RegexMatch>(10);
		String linkPattern = "(\\bhref[\\s]*=[\\s]*['\"]?[^>'\" ]*)" + "|" + "(\\bsrc[\\s]*=[\\s]*['\"]?[^>'\" ]*)";

		int total = RegexUtils.findAll(str, linkPattern,  // text to parse, regex to use
				results);

		if (total == 0) {
			return str;
		}

		StringBuffer finalResult = new StringBuffer(str.length() + 1024);

		// Copying by offsets assumes the matches arrive in ascending, non-overlapping order.
		int charCopiedSoFar = 0;

		for (int i = 0; i < results.size(); i++) {
			finalResult.append(str.substring(charCopiedSoFar, results.get(i).getStart()));

			String linkCandidate = results.get(i).getText();

			if (linkCandidate.indexOf("://") > 0) {
				// complete path defined already
				finalResult.append(str.substring(results.get(i).getStart(), results.get(i).getEnd()));
				charCopiedSoFar = results.get(i).getEnd();
			} else {
				// remove prefix
				String justLink = StringUtils.removePattern("(src[\\s]*=[\\s]*['\"]?)|(href[\\s]*=[\\s]*['\"]?)",
						linkCandidate);

				// get complete/absolute path
				String modifiedLink = resolveUrl(parentUrl, justLink);

				// get the difference in length between the link candidate and the link itself
				int lengthDiff = linkCandidate.length() - justLink.length();

				// append the prefix and the modified link to the target
				finalResult.append(str.substring(results.get(i).getStart(), results.get(i).getStart() +
						lengthDiff));
				// The prefix copied above is lengthDiff characters long. For href="img/a.png (15
				// characters) the link is img/a.png (9), so the 6 characters href=" are kept.
				finalResult.append(modifiedLink);

				charCopiedSoFar = results.get(i).getEnd();
			}
		}

		// copy the remaining part
		finalResult.append(str.substring(charCopiedSoFar));

		return finalResult.toString();
	}

	public static ExternalWebCache getInstance() {
		if (ExternalWebCache.instance == null) {
			ExternalWebCache.instance = new ExternalWebCache();
		}

		return ExternalWebCache.instance;
	}

	private void clearCache() {
		java.io.File folder = new java.io.File(ExternalWebCache.cacheDir);
		java.io.File[] fileList = folder.listFiles();

		for (int i = 0;  i < fileList.length; i++) {
			fileList[i].delete();
		}
	}
}
