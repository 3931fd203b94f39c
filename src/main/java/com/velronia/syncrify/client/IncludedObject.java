package com.velronia.syncrify.client;

import java.io.File;

/**
 * A folder that a profile backs up.
 */
public class IncludedObject {

	private final String topLevelFolder;

	public IncludedObject(String topLevelFolder) {
		this.topLevelFolder = topLevelFolder;
	}

	public String getTopLevelFolder() {
		return topLevelFolder;
	}

	/**
	 * @return the file at that path below the folder
	 */
	public File resolvePath(String remaining) {
		return new File(topLevelFolder, remaining);
	}
}
