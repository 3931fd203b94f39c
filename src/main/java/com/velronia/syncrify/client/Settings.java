/*
 * Holds one lazily loaded Properties snapshot of settings.properties. The getters read it through
 * get and getInt, which trim values and fall back to null or a default, and reloadSettings
 * replaces the snapshot.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import logging.Logger;

/**
 * The service's settings, kept as properties in settings.properties in the config folder:
 * customCommand, wakeupTime (minutes), pingMode (0 off, 1 remote control, 2 ping only), clientId,
 * clientKey, machineId and timeZone.
 */
public class Settings {

	public static final int MODE_DISABLED = 0;
	public static final int MODE_ENABLED = 1;

	private static Settings instance = null;
	private Properties values = new Properties();

	public static Settings getInstance() {
		if (instance == null) {
			instance = new Settings();
			instance.reloadSettings();
		}
		return instance;
	}

	public void reloadSettings() {
		Properties fresh = new Properties();
		File file = new File(AppPaths.getInstance().getConfigFolder(), "settings.properties");
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					fresh.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Logger.log(Logger.ERROR, this, "Unable to read " + file + ". " + e.getMessage());
			}
		}
		// The snapshot is replaced even when the file is missing or fails to load, so keys dropped
		// from the file don't survive a reload.
		values = fresh;
	}

	private String get(String key) {
		String value = values.getProperty(key);
		// Blank and whitespace-only values count as unset: "clientId=   " gives null, and " 5 "
		// gives "5".
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

	private int getInt(String key, int defaultValue) {
		try {
			// A missing key makes get return null, and parseInt(null) also throws
			// NumberFormatException, so an absent value and a non-numeric one both give the
			// default.
			return Integer.parseInt(get(key));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return the command that starts the client, null when unset
	 */
	public String getCustomCommand() {
		return get("customCommand");
	}

	public int getWakeupTime() {
		return getInt("wakeupTime", 1);
	}

	public int getPingMode() {
		return getInt("pingMode", MODE_ENABLED);
	}

	public String getClientId() {
		return get("clientId");
	}

	public String getClientKey() {
		return get("clientKey");
	}

	public String getMachineId() {
		return get("machineId");
	}

	public String getTimeZone() {
		return get("timeZone");
	}
}
