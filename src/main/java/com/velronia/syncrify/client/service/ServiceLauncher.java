package com.velronia.syncrify.client.service;

/**
 * The background service of the backup client.
 */
public interface ServiceLauncher {

	/**
	 * The client runtime jar's file name, in the config folder and, for an update, in patches.
	 */
	public static final String CLIENT_JAR_NAME = "SyncrifyClientRT.jar";
}
