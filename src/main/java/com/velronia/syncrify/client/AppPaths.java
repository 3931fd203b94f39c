package com.velronia.syncrify.client;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import com.velronia.syncrify.client.service.ServiceLauncher;

/**
 * Where the client keeps its files: the config folder is the system property
 * syncrify.config.folder, else config/ in the working directory.
 */
public class AppPaths {

	private static AppPaths instance = null;

	public static AppPaths getInstance() {
		if (instance == null)
			instance = new AppPaths();
		return instance;
	}

	/**
	 * @return the config folder, ending with a separator
	 */
	public String getConfigFolder() {
		String folder = System.getProperty("syncrify.config.folder", System.getProperty("user.dir") + File.separator + "config");
		return folder.endsWith(File.separator) ? folder : folder + File.separator;
	}

	public File getPatchesFolder() {
		return new File(getConfigFolder(), "patches");
	}

	public File getClientRuntimeFile() {
		return new File(getConfigFolder(), ServiceLauncher.CLIENT_JAR_NAME);
	}

	/**
	 * @return this JVM's java command
	 */
	public String getJavaCommand() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	/**
	 * @return true while something else holds a lock on that file of the config folder
	 */
	public boolean isRunning(String lock) {
		File file = new File(getConfigFolder(), lock);
		if (!file.exists())
			return false;
		try {
			RandomAccessFile access = new RandomAccessFile(file, "rw");
			try {
				FileLock held = access.getChannel().tryLock();
				if (held == null)
					return true;
				held.release();
				return false;
			} catch (OverlappingFileLockException e) {
				return true;
			} finally {
				access.close();
			}
		} catch (IOException e) {
			return false;
		}
	}
}
