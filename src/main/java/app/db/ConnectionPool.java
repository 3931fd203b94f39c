package app.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

import logging.Logger;

/**
 * The server's pool of database connections. A connection handed out is checked with the test
 * query first; one that no longer answers is dropped for a new one.
 */
public class ConnectionPool {

	private static ConnectionPool instance = null;

	private final String url;
	private final String user;
	private final String password;
	private final int increment;
	private final String testQuery;
	private final LinkedList<Connection> idle = new LinkedList<Connection>();

	private ConnectionPool(String url, String user, String password, int increment, String testQuery) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.increment = Math.max(1, increment);
		this.testQuery = testQuery;
	}

	/**
	 * Loads the driver and opens initialCount connections; later, when none is idle, increment more
	 * are opened at a time.
	 */
	public static synchronized void initialize(String url, String user, String password, String driver,
			int initialCount, int increment, String testQuery) throws SQLException {
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new SQLException("Database driver not found: " + driver, e);
		}
		ConnectionPool pool = new ConnectionPool(url, user, password, increment, testQuery);
		for (int i = 0; i < initialCount; i++)
			pool.idle.add(pool.open());
		instance = pool;
	}

	/**
	 * @return the pool, or null before initialize
	 */
	public static ConnectionPool getInstance() {
		return instance;
	}

	private Connection open() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	public synchronized Connection getConnection() throws SQLException {
		while (!idle.isEmpty()) {
			Connection candidate = idle.removeFirst();
			if (answers(candidate))
				return candidate;
			try {
				candidate.close();
			} catch (SQLException e) {
			}
		}
		for (int i = 1; i < increment; i++)
			idle.add(open());
		return open();
	}

	private boolean answers(Connection connection) {
		try {
			Statement stmt = connection.createStatement();
			try {
				stmt.executeQuery(testQuery).close();
			} finally {
				stmt.close();
			}
			return true;
		} catch (SQLException e) {
			Logger.log(Logger.WARNING, this, "Dropping a connection that does not answer. " + e.getMessage());
			return false;
		}
	}

	/**
	 * Puts a connection back for the next caller; null is ignored.
	 */
	public synchronized void releaseConnection(Connection connection) {
		if (connection != null)
			idle.add(connection);
	}
}
