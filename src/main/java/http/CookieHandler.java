package http;

import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Keeps the cookies that responses set and sends them again to the same host on later requests,
 * redirect hops included. Once initialized it serves every connection of this JVM.
 */
public class CookieHandler {

	public boolean isInitialized() {
		return java.net.CookieHandler.getDefault() != null;
	}

	/**
	 * @param url the first URL of the exchange that needs cookies
	 */
	public void initialize(String url) {
		java.net.CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
	}
}
