package com.velronia.syncrify.client;

/**
 * Questions the client asks the backup server.
 */
public class ClientUtils {

	/**
	 * @return serverUrl + "/app?operation=" + operation
	 */
	public String buildServerUrl(String serverUrl, String operation) {
		return serverUrl + "/app?operation=" + operation;
	}

	/**
	 * @return the server's build number, -1 when it can't be had
	 */
	public int getServerBuild(String serverUrl) {
		String answer = new HttpFetcher().fetchText(buildServerUrl(serverUrl, "build"), 30000);
		try {
			return Integer.parseInt(answer.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/**
	 * @return true when the server serves the client built for last-modified-date (LMD) support
	 */
	public boolean isLmdServer(String serverUrl) {
		String answer = new HttpFetcher().fetchText(buildServerUrl(serverUrl, "lmd"), 30000);
		return answer != null && answer.trim().equalsIgnoreCase("true");
	}
}
