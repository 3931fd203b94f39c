/*
 * Builds a basic Proxy-Authorization value from a user and password.
 */
package http;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * A user name and password, sent as basic authorization.
 */
public class BasicCredentials implements Credentials {

	private final String user;
	private final String password;

	public BasicCredentials(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String toAuthorization() {
		// A null password is sent as empty: user bob gives "bob:" before Base64.
		String pair = user + ":" + (password == null ? "" : password);
		return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(Charset.forName("UTF-8")));
	}
}
