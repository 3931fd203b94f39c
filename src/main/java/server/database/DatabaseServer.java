package server.database;

import java.io.File;

import org.apache.derby.drda.NetworkServerControl;

import app.config.ServerConfig;
import app.db.ConnectionPool;
import logging.Logger;
import app.util.StringUtils;

/**
 * A class that allows us to encapsulate the process of starting up a database and
 * initializing the connection pool used to connect to it
 *
 */
public class DatabaseServer {


	private static DatabaseServer instance = null;
	private NetworkServerControl server;       // For becoming a network Database server


	/**
	 * Returns null whenever RDBMS is disabled, so callers must check. The first enabled call
	 * starts the database.
	 */
	public static DatabaseServer getInstance() {

		if (ServerConfig.getInstance().isRdbmsEnabled() == false)
			return null;

		if (instance == null)
			instance = new DatabaseServer();
		return instance;
	}


	/**
	 * Start the database
	 */
	private DatabaseServer() {
		initDatabase();
	}


	/**
	 *  Initialize the database when the server starts up.
	 *
	 */
	private void initDatabase() {
		// "db" is relative to the working directory, not the data dir. With initializeDbAtStartup
		// set, all stored data is deleted on every start.
		File dbDir = new File("db");
		if (ServerConfig.getInstance().isInitializeDbAtStartup()) {
			Logger.log(Logger.INFO, this, "Reinitializing database...");
			StringUtils.deleteDirectory(dbDir);
		}

		if (dbDir.exists() == false)
			dbDir.mkdir();

		// Derby reads derby.system.home when it boots, so this must precede starting the network
		// server and loading the driver.
		System.setProperty("derby.system.home", dbDir.getAbsolutePath());


		// For becoming a network Database server
		System.setProperty("derby.drda.portNumber", ServerConfig.getInstance().getDbPort() + "");

		try {

			// Start the network server when running in network mode
			if (ServerConfig.getInstance().getDbType() == 2 ) {
				startNetworkServer();
			}

			Logger.log(Logger.DEBUG, this, "DB Driver = " + ServerConfig.getInstance().getDbDriver());
			Logger.log(Logger.DEBUG, this, "DB URL = " + ServerConfig.getInstance().getDbConnectionUrl());
			Logger.log(Logger.DEBUG, this, "DB User = " + ServerConfig.getInstance().getDbUser());
			Logger.log(Logger.DEBUG, this, "DB Password = ********");
			Logger.log(Logger.DEBUG, this, "DB Name = " + ServerConfig.getInstance().getDbName());
			Class.forName(ServerConfig.getInstance().getDbDriver()).newInstance();

			// A non-numeric initial.conn.count throws, which the catch below logs, and the pool is
			// then left uninitialized.
			int initialConnectionCount = Integer.parseInt(System.getProperty("initial.conn.count", "1"));

			// Initialize the database connection pool
			ConnectionPool.initialize(ServerConfig.getInstance().getDbConnectionUrl(), ServerConfig.getInstance().getDbUser(),
					ServerConfig.getInstance().getDbPassword(), ServerConfig.getInstance().getDbDriver(),
					initialConnectionCount, 1, "select 'hello' from SYSIBM.SYSDUMMY1");
		}
		catch (Exception ex) {
			// Failures are only logged; getInstance still returns the instance.
			Logger.log(Logger.ERROR, this, "Unable to connect to Database. " + ex.getMessage(), ex);
		}
	}

	/**
	 *  Start the network server.
	 * 
	 * @return true if the server answered a ping
	 */
	private boolean startNetworkServer() {

		try {
			server = new NetworkServerControl();
			// If construction throws, server stays null, every ping below fails, and the loop runs
			// to the end.
			server.start(null);
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, "Unable to start database. " + e.getMessage(), e);
		}

		boolean pingSuccess = false;

		String lastError = "";
		// With defaults this makes 5 attempts with a 2-second sleep after each failure, roughly 10
		// seconds at most. A value of 0 or less skips pinging and reports failure.
		int pingIteration = Integer.parseInt(System.getProperty("db.ping.iteration", "5"));
		for (int i = 0; i < pingIteration; i++) {
			try {
				server.ping();
				Logger.log(Logger.DEBUG, this, "Database server successfully started.");
				pingSuccess = true;
				break;
			} catch (Exception ex) {
				lastError = ex.getMessage();
				try {
					// wait until database server is ready to serve clients
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}

			}
		}

		if (!pingSuccess)
			Logger.log(Logger.ERROR, this, "Database ping failed. " + lastError);  // All attempts failed. Let the user know about it

		return pingSuccess;
	}

}   // end of DatabaseServer
