package http;

/**
 * What a connection sends: the method and the URL.
 */
public class Request {

	private final String method;
	private final String url;

	public Request(String method, String url) {
		this.method = method;
		this.url = url;
	}

	public String getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}
}
