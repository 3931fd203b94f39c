package http;

import java.io.IOException;

/**
 * Sends a connection's request with this client's timeouts and proxy.
 */
public class HttpClient {

	private final RequestOptions options = new RequestOptions();

	public void setSocketTimeout(int timeout) {
		options.setSocketTimeout(timeout);
	}

	public void setConnectionTimeout(int timeout) {
		options.setConnectionTimeout(timeout);
	}

	public RequestOptions getHostConfig() {
		return options;
	}

	public RequestOptions getState() {
		return options;
	}

	/**
	 * @return the response's status code
	 */
	public int execute(HttpConnection connection) throws ConnectionException, IOException {
		return connection.send(new Request(connection.getMethod(), connection.getUrl()), options);
	}
}
