/*
 * Tests HttpAgent's download and fetch calls against a local com.sun HttpServer on a free loopback
 * port. One handler picks its reply from the request: redirect chains under /r/, a cookie hop at
 * /cookie, a 404 at /missing and a short body at /short. Any other path gets a body that is either
 * fixed text or an echo of a request header chosen by the query. Each test builds URLs from base,
 * and stop shuts the server and clears the proxy switch that one test sets.
 */
package http;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.util.StringUtils;
import data.DataException;
import progress.ProgressListener;

public class HttpAgentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private String base;

	/** Answers /r/N with a redirect to /r/N-1, and every other path from its query: type, status and echo. */
	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String path = ex.getRequestURI().getPath();
				String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
				// Paths outside /r/ get -1, so /cookie redirects once with hop=-1 and /r/0 falls
				// through to a normal body.
				int n = path.startsWith("/r/") ? Integer.parseInt(path.substring(3)) : -1;
				if (n > 0 || path.equals("/cookie")) {
					ex.getResponseHeaders().add("Location", n > 0 ? "/r/" + (n - 1) : "/echo?cookie");
					ex.getResponseHeaders().add("Set-Cookie", "hop=" + n);
					// A length of -1 tells HttpServer to send the redirect with no body.
					ex.sendResponseHeaders(302, -1);
					ex.close();
					return;
				}
				String body = "body of " + path;
				if (query.equals("cookie"))
					body = "" + ex.getRequestHeaders().getFirst("Cookie");
				if (query.equals("agent"))
					body = "" + ex.getRequestHeaders().getFirst("User-Agent");
				if (query.equals("proxy"))
					body = ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Proxy-Authorization");
				// The query sets Content-Type, with %2B turned back into a plus sign.
				ex.getResponseHeaders().add("Content-Type", query.startsWith("type=") ? query.substring(5).replace("%2B", "+") : "text/plain");
				ex.getResponseHeaders().add("X-Path", path);
				byte[] bytes = body.getBytes("UTF-8");
				int status = path.equals("/missing") ? 404 : 200;
				// /short announces 100 bytes more than it sends, so readers see the stream end
				// early.
				ex.sendResponseHeaders(status, path.equals("/short") ? bytes.length + 100 : bytes.length);
				OutputStream out = ex.getResponseBody();
				out.write(bytes);
				out.flush();
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
		System.clearProperty("proxySet");
	}

	@Test
	public void downloadSavesTheFileAndReportsTheTotal() throws Exception {
		File out = new File(tmp.getRoot(), "page.txt");
		final int[] seen = new int[2];
		assertTrue(HttpAgent.download(out, base + "/page", null, new ProgressListener() {
			public void updateProgress(int total, int soFar) {
				seen[0] = total;
				seen[1] = soFar;
			}
		}));
		assertEquals("body of /page", StringUtils.readFile(out));
		// "body of /page" is 13 bytes, so the last progress call reports 13 of 13.
		assertEquals(13, seen[0]);
		assertEquals(13, seen[1]);
	}

	@Test
	public void downloadFailures() throws Exception {
		File out = new File(tmp.getRoot(), "x");
		StringBuffer error = new StringBuffer();
		assertFalse(HttpAgent.download(out, base + "/short", error, null));
		// The body "body of /short" is 14 bytes, and adding 100 gives the expected 114.
		assertTrue(error.toString(), error.toString().startsWith("Download ended prematurely. Expected size: 114"));
		error.setLength(0);
		assertFalse(HttpAgent.download(out, base + "/missing", error, null));
		assertEquals("Server returned a 404 code for response", error.toString());
		// /r/5 needs five redirects to reach /r/0 and succeeds; /r/6 needs six and fails, so five
		// is the limit.
		assertTrue(HttpAgent.download(out, base + "/r/5"));
		assertEquals("body of /r/0", StringUtils.readFile(out));
		error.setLength(0);
		assertFalse(HttpAgent.download(out, base + "/r/6", error, null));
		assertTrue(error.toString(), error.toString().contains("after 5 redirects"));
		// Writes to /dev/full fail for lack of space, and /proc/self/fd on Linux then shows
		// whether the failed download left that file open.
		assertFalse("a disk that is full", HttpAgent.download(new File("/dev/full"), base + "/page"));
		int open = 0;
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals("/dev/full"))
				open++;
		assertEquals("the output file is closed", 0, open);
	}

	@Test
	public void fetchTextRules() throws Exception {
		HttpAgent agent = new HttpAgent(5000);
		// With the text flag set, HTML and XML bodies come back but an image type gives "";
		// without the flag the image body is returned.
		assertEquals("body of /a", agent.fetchText(base + "/a?type=text/html", true, null));
		assertEquals("body of /b", agent.fetchText(base + "/b?type=application/xml", true, null));
		assertEquals("", agent.fetchText(base + "/c?type=image/png", true, null));
		assertEquals("body of /c", agent.fetchText(base + "/c?type=image/png", false, null));
		assertEquals("", agent.fetchText(base + "/missing", false, null));
		assertEquals("Probe/1.0", agent.fetchText(base + "/u?agent", false, "Probe/1.0"));
		// Names under .invalid never resolve, and the test relies on nothing listening on loopback
		// port 1, so both calls must raise DataException.
		for (String url : new String[] { "http://no-such-host.invalid/", "http://127.0.0.1:1/" }) {
			try {
				agent.fetchText(url, false, null);
				fail(url);
			} catch (DataException expected) {
			}
		}
	}

	@Test
	public void headersOfTheLastHopAndCookiesAcrossHops() throws Exception {
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		HttpAgent agent = new HttpAgent(5000);
		// The map ends up with the headers of the final, non-redirect hop, under lower-case names.
		assertEquals("body of /r/0", agent.fetchWithHeaders(base + "/r/2", null, headers));
		assertEquals("/r/0", headers.get("x-path").get(0));
		assertNull(headers.get("location"));
		// hop=-1 can only arrive if the cookie set on the redirect is sent on to /echo.
		assertEquals("hop=-1", agent.fetchText(base + "/cookie", false, null));
	}

	@Test
	public void requestsGoThroughTheSystemProxy() throws Exception {
		System.setProperty("proxySet", "true");
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The proxy is the test server itself, which then receives the absolute URL as its request
		// URI.
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		HttpAgent agent = new HttpAgent(5000);
		assertEquals("http://site.invalid/p?proxy null", agent.fetchText("http://site.invalid/p?proxy", false, null));
		System.setProperty("velronia.http.proxy.user", "joe");
		System.setProperty("velronia.http.proxy.pwd", "pw");
		// Once the velronia proxy user and password properties are set, requests carry a Basic
		// Proxy-Authorization header built from them.
		assertEquals("http://site.invalid/p?proxy Basic am9lOnB3", new HttpAgent(5000).fetchText("http://site.invalid/p?proxy", false, null));
	}
}
