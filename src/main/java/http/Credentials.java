package http;

/**
 * Credentials that a request carries to a proxy.
 */
public interface Credentials {

	/**
	 * @return the value of the Proxy-Authorization header
	 */
	public String toAuthorization();
}
