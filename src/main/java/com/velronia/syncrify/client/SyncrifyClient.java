package com.velronia.syncrify.client;

/**
 * The backup client, which the service starts for each backup.
 */
public class SyncrifyClient {

	/**
	 * The file in the config folder that the client holds a lock on while it runs.
	 */
	public static final String CLIENT_INSTANCE_LOCK = "client.lock";
}
