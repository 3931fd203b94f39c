/*
 * Describes one HTTP request and its response. HttpAgent creates one per hop, configures it, has
 * HttpClient execute it, then reads the status, headers and body as text or as a stream before
 * disconnecting.
 */
package http;

import java.io.IOException;
import java.io.InputStream;

public interface HttpConnection {
	public String getUrl();
	public CookieHandler getCookieHandler();
	public String getMethod();
	public void setFollowRedirects(boolean followRedirects);
	public void setRequestHeader(String name, String value);
	public void setUseCaches(boolean useCaches);
	public int getStatusCode();
	public Header[] getAllHeaders();
	public Header getHeader(String name);
	public String getContent();
	public InputStream getInputStream() throws IOException;
	public int send(Request request, RequestOptions options) throws ConnectionException, IOException;
	public void disconnect();
	public void addHeader(Header header);
	public boolean isRedirect();
}
