/*
 * Runs a local HTTP server on a free port, counts its requests, and checks that fetch rewrites
 * links against the page's URL, serves repeats from the cache within the given hours, and turns a
 * failed fetch into an error string.
 */
package R;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ExternalWebCacheTest {

	private int requests;

	@Test
	public void fetchRewritesLinksAndCachesForTheHours() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				requests++;
				// One link of each kind: relative, root-relative, absolute to another host,
				// protocol-relative.
				byte[] page = "<a href=\"next.html\">n</a><img src='/img/a.png'><a href=http://other.example/x>o</a><script src=\"//cdn.example/s.js\">".getBytes();
				ex.sendResponseHeaders(200, page.length);
				OutputStream out = ex.getResponseBody();
				out.write(page);
				out.close();
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			ExternalWebCache cache = ExternalWebCache.getInstance();
			String page = cache.fetch(base + "/dir/index.html", 2);
			// Relative links resolve against /dir/, root-relative ones against the host, the
			// foreign link is kept and // gains http:.
			assertEquals("<a href=\"" + base + "/dir/next.html\">n</a><img src='" + base + "/img/a.png'><a href=http://other.example/x>o</a><script src=\"http://cdn.example/s.js\">", page);
			assertEquals(page, cache.fetch(base + "/dir/index.html", 2));
			assertEquals(1, requests);
			assertTrue(cache.fetch(base, 2).startsWith("<a href=\"" + base + "/next.html\">"));

			// With 0 hours nothing is reused: both /old fetches reach the server, so the count
			// reaches 4 (index, bare base, two /old).
			cache.fetch(base + "/old", 0);
			Thread.sleep(5);
			cache.fetch(base + "/old", 0);
			assertEquals(4, requests);
			// Nothing listens on port 1 here, so the failure comes back as text.
			assertTrue(cache.fetch("http://127.0.0.1:1/", 1).startsWith("Error: Unable to fetch url http://127.0.0.1:1/"));
		} finally {
			server.stop(0);
		}
	}
}
