package server;

import java.util.HashMap;
import java.util.List;

import R.SchemaInstaller;
import app.config.ServerConfig;
import app.db.ConnectionPool;
import app.model.RequestMapEntry;
import data.DataException;
import logging.Logger;
import server.apps.ClientAppLoader;
import server.apps.CustomMappingLoader;
import server.database.DatabaseServer;

/**
 * Starts the server: runs the startup classes, starts the database and creates its schema, and
 * registers the workers of config/CustomMappings.xml and of the client applications. The cleanup
 * classes run when the process is stopped.
 */
public class ServerMain {

	public static void main(String[] args) throws InterruptedException {
		final ServerConfig config = ServerConfig.getInstance();
		for (Runnable startup : config.getStartupRunnables())
			startup.run();

		if (DatabaseServer.getInstance() != null && ConnectionPool.getInstance() != null) {
			try {
				new SchemaInstaller().createSchema();
			} catch (DataException e) {
				Logger.log(Logger.ERROR, "ServerMain", "Unable to create the schema. " + e.getMessage(), e);
			}
		}

		HashMap<String, RequestMapEntry> workers = new HashMap<String, RequestMapEntry>();
		CustomMappingLoader.getInstance().loadCustomMappings(workers);
		ClientAppLoader.getInstance().loadClientApps(workers);
		Logger.log(Logger.INFO, "ServerMain", "Operations registered: " + new java.util.TreeSet<String>(workers.keySet()));

		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				List<Runnable> cleanups = config.getCleanupRunnables();
				for (Runnable cleanup : cleanups)
					cleanup.run();
				Logger.log(Logger.INFO, "ServerMain", "Server stopped.");
			}
		}));
		Logger.log(Logger.INFO, "ServerMain", "Server started.");
		Thread.currentThread().join();
	}
}
