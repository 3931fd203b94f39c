package http;

/**
 * A request that could not be made: a URL that is not http or https, or a server that refused the
 * connection.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
