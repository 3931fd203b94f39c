package http;

/**
 * How a client sends its requests: timeouts in milliseconds, and the proxy with its credentials.
 */
public class RequestOptions {

	private int socketTimeout;
	private int connectionTimeout;
	private String proxyHost;
	private int proxyPort;
	private Credentials proxyCredentials;

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxy(String host, int port) {
		this.proxyHost = host;
		this.proxyPort = port;
	}

	public Credentials getProxyCredentials() {
		return proxyCredentials;
	}

	/**
	 * The credentials go to whichever proxy is set; realm and host don't narrow them.
	 */
	public void setProxyCredentials(String realm, String host, Credentials credentials) {
		this.proxyCredentials = credentials;
	}
}
