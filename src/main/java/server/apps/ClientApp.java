package server.apps;

/**
 * A client application's request handler, loaded from its jar under clientApps.
 */
public interface ClientApp {

	/**
	 * Called once while the server starts, before the handler is registered.
	 */
	public void serverStarting();
}
