/*
 * Performs one GET per call to send. That call opens the connection, through the options' proxy
 * when one is set, applies this object's redirect, cache and header settings and the options'
 * timeouts, and stores the status and response headers. The readers use that stored state, so
 * before send getInputStream gives null and getContent an empty string. Every instance shares one
 * static cookie handler.
 */
package impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import files.FileCopier;
import http.ConnectionException;
import http.CookieHandler;
import http.Header;
import http.HttpConnection;
import http.Request;
import http.RequestOptions;

/**
 * A GET request over java.net.HttpURLConnection.
 */
public class DefaultHttpConnection implements HttpConnection {

	private static final CookieHandler COOKIES = new CookieHandler();

	private final String url;
	private final List<Header> requestHeaders = new ArrayList<Header>();
	private boolean followRedirects = true;
	private boolean useCaches;
	private HttpURLConnection connection;
	private int statusCode;
	private Header[] responseHeaders = new Header[0];

	public DefaultHttpConnection(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public CookieHandler getCookieHandler() {
		return COOKIES;
	}

	public String getMethod() {
		return "GET";
	}

	public void setFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	public void setRequestHeader(String name, String value) {
		// Walks backwards so removing at i doesn't shift the entries still to check; every earlier
		// header of the name, in any case, goes before the new one is added, whereas addHeader
		// keeps duplicates.
		for (int i = requestHeaders.size() - 1; i >= 0; i--) {
			if (requestHeaders.get(i).getName().equalsIgnoreCase(name))
				requestHeaders.remove(i);
		}
		addHeader(new Header(name, value));
	}

	public void addHeader(Header header) {
		requestHeaders.add(header);
	}

	public void setUseCaches(boolean useCaches) {
		this.useCaches = useCaches;
	}

	public int send(Request request, RequestOptions options) throws ConnectionException, IOException {
		try {
			URL target = new URL(request.getUrl());
			if (options.getProxyHost() != null)
				connection = (HttpURLConnection) target.openConnection(new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress(options.getProxyHost(), options.getProxyPort())));
			else
				connection = (HttpURLConnection) target.openConnection();
		} catch (MalformedURLException e) {
			throw new ConnectionException("Invalid URL " + request.getUrl() + ". " + e.getMessage(), e);
		} catch (ClassCastException e) {
			throw new ConnectionException("Not an http or https URL: " + request.getUrl(), e);
		}
		connection.setRequestMethod(request.getMethod());
		connection.setInstanceFollowRedirects(followRedirects);
		connection.setUseCaches(useCaches);
		connection.setConnectTimeout(options.getConnectionTimeout());
		connection.setReadTimeout(options.getSocketTimeout());
		if (options.getProxyHost() != null && options.getProxyCredentials() != null)
			connection.setRequestProperty("Proxy-Authorization", options.getProxyCredentials().toAuthorization());
		for (Header header : requestHeaders)
			connection.addRequestProperty(header.getName(), header.getValue());
		try {
			statusCode = connection.getResponseCode();
		} catch (ConnectException e) {
			throw new ConnectionException("Unable to connect to " + request.getUrl() + ". " + e.getMessage(), e);
		}
		List<Header> headers = new ArrayList<Header>();
		for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
			// The status line comes back under a null key and is left out of the headers.
			if (entry.getKey() == null)
				continue;
			for (String value : entry.getValue()) {
				// A relative Location is resolved against this URL, so that the next hop can be made.
				if (entry.getKey().equalsIgnoreCase("Location"))
					value = new URL(new URL(url), value).toString();
				headers.add(new Header(entry.getKey(), value));
			}
		}
		responseHeaders = headers.toArray(new Header[0]);
		return statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public Header[] getAllHeaders() {
		return responseHeaders;
	}

	/**
	 * @return the response's header of that name, in any case; null when there is none
	 */
	public Header getHeader(String name) {
		for (Header header : responseHeaders) {
			if (header.getName().equalsIgnoreCase(name))
				return header;
		}
		return null;
	}

	/**
	 * @return the body as text, in the charset that Content-Type names, else UTF-8; "" when it can't
	 * be read
	 */
	public String getContent() {
		try {
			InputStream in = getInputStream();
			// getErrorStream can return null for an error without a body, which also yields an
			// empty string.
			if (in == null)
				return "";
			String charset = "UTF-8";
			Header type = getHeader("Content-Type");
			if (type != null && type.getValue().toLowerCase().contains("charset="))
				charset = type.getValue().substring(type.getValue().toLowerCase().indexOf("charset=") + 8).replace("\"", "").split(";")[0].trim();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			FileCopier.getInstance().copy(in, body);
			in.close();
			// A charset name Java doesn't know throws UnsupportedEncodingException, an
			// IOException, so the result is then an empty string too.
			return body.toString(charset);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * @return the body; for a status of 400 or more, the error body
	 */
	public InputStream getInputStream() throws IOException {
		if (connection == null)
			return null;
		// Reading a 4xx or 5xx body from getInputStream would throw, so such statuses read the
		// error stream.
		return statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
	}

	public void disconnect() {
		if (connection != null)
			connection.disconnect();
	}

	public boolean isRedirect() {
		return statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307 || statusCode == 308;
	}
}
