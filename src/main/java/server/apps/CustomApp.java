package server.apps;

/**
 * A request handler named in config/CustomMappings.xml, from the server's own class path.
 */
public interface CustomApp {

	/**
	 * Called once while the server starts, before the handler is registered.
	 */
	public void serverStarting();

	/**
	 * @return the operation this handler is registered under
	 */
	public String getOperation();
}
