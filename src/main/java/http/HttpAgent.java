/*
 * Downloads a URL into a file or fetches it as text by having a shared HttpClient execute one
 * HttpConnection per redirect hop. connectFollowingRedirects stores the final hop's connection and
 * headers in fields, and the getters read those fields. Callers must connect before reading the
 * status, length, type or stream, and then call close. A proxy is taken from system properties on
 * each hop and applied to the client, so it stays in effect for later requests.
 */
package http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import data.DataException;
import impl.DefaultHttpConnection;
import logging.Logger;
import progress.ProgressListener;
import app.util.StringUtils;

public class HttpAgent {
	
	/**
	 * Passes no error buffer and no listener, so a failure is only logged and shows as a false
	 * result.
	 */
	public static boolean download(final File outputFile, final String resourceUrl){
		return download(outputFile, resourceUrl, null, null);
	}
	
	/**
	 * Returns true only for a 2xx response whose body is at least as long as the declared
	 * Content-Length. Every other outcome appends a reason to errorMessage when one is given and
	 * returns false instead of throwing.
	 */
	public static boolean download(final File outputFile, final String resourceUrl, final StringBuffer errorMessage, final ProgressListener viewer){
		int fileSize = 0;
		HttpAgent agent = null;
		FileOutputStream fos = null;
		try{
			// Both the socket timeout and the connect timeout are 60000 ms.
			agent = new HttpAgent(60000);
			agent.connect(resourceUrl);
			
			final int responseCode = agent.getResponseCode();
			// A 3xx can arrive here only when the server gave a redirect with no usable location,
			// because connect has already followed the others.
			if (responseCode < 200 || responseCode >= 300){
				if (errorMessage != null)
					errorMessage.append("Server returned a {0} code for response".replace("{0}", agent.getResponseCode() + ""));
				return false;
			}
			
			fileSize = agent.getContentLength();
			// A missing header already gives 0; a negative value is also clamped to 0, so the
			// premature-end check cannot fail when the size is unknown.
			if (fileSize < 0) fileSize = 0;

			InputStream is = agent.getInputStream();
			BufferedInputStream bfInput = new BufferedInputStream(is);
			fos = new FileOutputStream(outputFile);
			BufferedOutputStream bfOutput = new BufferedOutputStream(fos);

			int totalBytesReadSoFar = 0;
			byte[] data = new byte[1024 * 4];
			int bytesRead; long currentIteration = 0;
			while ((bytesRead = bfInput.read(data)) != -1) {
				totalBytesReadSoFar += bytesRead;
				bfOutput.write(data, 0, bytesRead);
				// report progress every 15 reads
				if (++currentIteration % 15 == 0){
					if (viewer != null)
						viewer.updateProgress(fileSize, totalBytesReadSoFar);
				}
			}
			Logger.log(Logger.DEBUG, "HttpAgent", "Total bytes download: " + totalBytesReadSoFar);
			
			// flush and close the output stream
			bfOutput.flush();
			bfOutput.close();
			fos.close();

			agent.close();
			
			// Reports the total as both size and progress, so the listener sees completion even
			// when Content-Length was absent.
			if (viewer != null)
				viewer.updateProgress(totalBytesReadSoFar, totalBytesReadSoFar);
			
			// For example, a header of 10000 with 8192 bytes read returns false with both numbers
			// in the message. A body longer than declared still counts as success.
			if (totalBytesReadSoFar < fileSize){
				if (errorMessage != null)
					errorMessage.append("Download ended prematurely. Expected size: {0}, downloaded size: {1}".replace("{0}", fileSize + "").replace("{1}", totalBytesReadSoFar + ""));
				return false;
			}
			
			return true;
		} catch (DataException ex){
			Logger.log(Logger.WARNING, "HttpAgent", "Could not download resource: " + outputFile.getName() + ". Error detail: " + ex.getMessage());
			if (errorMessage != null) errorMessage.append("Error downloading " + outputFile.getName() + ". Details: " + ex.getMessage());
			return false;			
		} catch (IOException ex){
			Logger.log(Logger.WARNING, "HttpAgent", "Could not download resource: " + outputFile.getName() + ". Error detail: " + ex.getMessage());
			if (errorMessage != null) errorMessage.append("Error downloading " + outputFile.getName() + ". Details: " + ex.getMessage());
			return false;
		} finally {
			// closed on every path, a failed or refused download too; a second close does nothing
			if (fos != null) try { fos.close(); } catch (IOException ex){}
			if (agent != null) agent.close();
		}
	}
	
	protected static String defaultUserAgent = null;
	/**
	 * Replaced on each redirect hop. After connect it holds the last hop's connection.
	 */
	protected HttpConnection connection;
	protected InputStream inputStream = null;
	protected HttpClient client = new HttpClient();
	/**
	 * Headers of the most recent response; null until the first execute.
	 */
	protected Header[] headers;

	public HttpAgent(final int timeout){
		client.setSocketTimeout(timeout);
		client.setConnectionTimeout(timeout);
	}
	
	public void close(){
		try { if (inputStream != null) inputStream.close(); } catch (IOException ex){}
		
		if (connection != null) connection.disconnect();
	}

	/**
	 * Returns "" for status 400 or above, and, in textOnly mode, for a type that neither starts
	 * with "text" nor equals application/xml. Any exception, including a DataException from
	 * connect, is rewrapped with the URL.
	 */
	public String fetchText(final String url, boolean textOnly, final String userAgent) throws DataException {
		try {
			Logger.log(Logger.DEBUG, "HttpAgent", "Fetching: " + url);

			connect(url, userAgent);
			if (getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST){
				Logger.log(Logger.WARNING, this, "Fetching url: " + url + ". Server returned " + getResponseCode());
				return "";
			}

			String cType = getContentType();
			Logger.log(Logger.DEBUG, "HttpAgent", "Content-Type: " + cType);
			if (textOnly){
				// For example, "text/html; charset=UTF-8" passes, but "application/xml;
				// charset=UTF-8" does not, because the whole value must match.
				if (getContentType().toLowerCase().startsWith("text") || cType.equalsIgnoreCase("application/xml")){
					return connection.getContent();
				} else {
					return "";
				}
			} else {
				return connection.getContent();
			}
		} catch (Exception ex) {
			throw new DataException("Unable to fetch url " + url + " - ERROR: " + ex.getMessage());
		}
	}

	/**
	 * Merges every response header into the caller's map under its lower-cased name. Names that
	 * differ only in case share one list, and repeated headers append in arrival order.
	 */
	public String fetchWithHeaders(final String urlStr, final String userAgent, final Map<String, List<String>> headers) throws DataException {
		final String answer = fetchText(urlStr, false, userAgent);
		if (headers != null){
			for(Header oneHeader: getHeaders()){
				String name = oneHeader.getName().toLowerCase();
				String value =  oneHeader.getValue();
				List<String> values = headers.get(name);
				if (values == null){
					values = new ArrayList<String>();
					headers.put(name, values);
				}
				values.add(value);
			}
		}
		return answer;
	}
	
	public int getContentLength(){
		// Gives 0 with no connection or no header; download treats 0 as an unknown size.
		if (connection == null || connection.getHeader("Content-Length") == null) return 0;
		return Integer.parseInt(connection.getHeader("Content-Length").getValue());
	}
	
	public String getContentType(){
		if (connection == null || connection.getHeader("Content-Type") == null) return "";
		return connection.getHeader("Content-Type").getValue();
	}

	public InputStream getInputStream() throws IOException {
		return connection.getInputStream();
	}

	public int getResponseCode(){
		// 0 means connect has not been called.
		if (connection == null)
			return 0;
		return connection.getStatusCode();
	}
	
	public Header[] getHeaders(){
		return this.headers;
	}

	public void connect(final String urlStr) throws DataException{
		connectFollowingRedirects(urlStr, 0, null);		
	}
	
	/**
	 * attemptNumber 0 is the original URL, so up to five redirects are followed and a sixth
	 * throws. Each hop creates a connection, runs the prepareRequest hook, sets the cookie
	 * handler, user agent and proxy, then executes.
	 */
	protected void connectFollowingRedirects(final String urlStr, int attemptNumber, final String userAgent) throws DataException {
		if (attemptNumber > 5){
			throw new DataException("Unable to fetch url after 5 redirects. Giving up.");
		}
		
		connection = new DefaultHttpConnection(urlStr);
		connection.setUseCaches(true);
		// Redirects are handled below instead, so hops can be counted and the user agent reapplied
		// on each one.
		connection.setFollowRedirects(false);
		prepareRequest();

		try {
			// Initialises the handler only once, with the URL of the first hop that finds it
			// uninitialised.
			if (!connection.getCookieHandler().isInitialized()){
				connection.getCookieHandler().initialize(urlStr);
			}

			if (userAgent != null && userAgent.length() > 0){
				connection.setRequestHeader("user-agent", userAgent);
			}
			
			applySystemProxy();
			
			client.execute(connection);
			headers = connection.getAllHeaders();
			
			// A redirect with a missing or empty location is kept as the final response, so its
			// 3xx status reaches the caller.
			if (connection.isRedirect()){
				Header locationHeader = connection.getHeader("location");
				if (locationHeader != null){
					String redirectLocation = locationHeader.getValue();
					if (redirectLocation != null && redirectLocation.length() > 0){
						// this hop is done
						connection.disconnect();
						// The recursive call overwrites connection and headers, so after it
						// returns they describe the final hop.
						connectFollowingRedirects(redirectLocation, attemptNumber + 1, userAgent);
					}
				}
			}
		} catch (ConnectionException he){
			throw new DataException(he.getMessage(), he);
		} catch (java.net.UnknownHostException ex){
			throw new DataException("Unknown host " + ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new DataException(ex.getMessage(), ex);
		}
	}

	public void connect(final String urlStr, final String userAgent) throws DataException {
		connectFollowingRedirects(urlStr, 0, userAgent);
	}
	
	/**
	 * Called after the connection is created and before headers are set and the request runs.
	 */
	protected void prepareRequest(){
		// This method is meant to be overridden by subclasses.
	}
	
	/**
	 * An empty host leaves the client unchanged. Credentials are set only when a user name is
	 * given.
	 */
	protected void setProxy(final String proxyHost, final int proxyPort, final String proxyUid, final String proxyPwd){
		if (proxyHost == null || proxyHost.length() == 0)
			return;
		
		client.getHostConfig().setProxy(proxyHost, proxyPort);

		if (proxyUid != null && proxyUid.length() > 0){
			Credentials creds = new BasicCredentials(proxyUid, proxyPwd);
			client.getState().setProxyCredentials(null, null, creds);
		}
		return;
	}
	
	/**
	 * Runs on every hop and acts only when proxySet is "true" in any case. Any Throwable is
	 * logged, and the request proceeds without a proxy change.
	 */
	private void applySystemProxy(){
		try {
			if (System.getProperty("proxySet") == null || !System.getProperty("proxySet").equalsIgnoreCase("true"))
				return;
			
			String host = System.getProperty("http.proxyHost");
			String port = System.getProperty("http.proxyPort");
			String user = System.getProperty("velronia.http.proxy.user");
			String pass = System.getProperty("velronia.http.proxy.pwd");
			
			// A missing host, or a port that fails StringUtils.isNumeric, skips the proxy
			// entirely.
			if (host == null || !StringUtils.isNumeric(port)){
				// Do nothing; just return. Don't set proxy.
				return;
			}
			
			setProxy(host, Integer.parseInt(port), user, pass);
		} catch (Throwable t){
			Logger.log(Logger.ERROR, this, "Unable to set proxy settings. Error: " + t.getMessage());
		}
	}
}
