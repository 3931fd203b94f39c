package R;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import app.config.ServerConfig;
import app.db.ConnectionPool;
import app.util.StringUtils;
import logging.Logger;

/**
 * The sites the server hosts: the rows of the SITE table. There are none when RDBMS is disabled or
 * the table is absent.
 */
public class SiteRegistry {

	private static SiteRegistry instance = null;

	public static SiteRegistry getInstance() {
		if (instance == null)
			instance = new SiteRegistry();
		return instance;
	}

	public boolean siteExists(String name) {
		return findDirName(name) != null;
	}

	/**
	 * @return the site's folder, such as "/shop", with a leading separator; "" for an unknown site
	 */
	public String getSiteFolder(String name) {
		String dirName = findDirName(name);
		return dirName == null || dirName.length() == 0 ? "" : StringUtils.FILE_SEPARATOR + dirName;
	}

	private String findDirName(String name) {
		ConnectionPool pool = ConnectionPool.getInstance();
		if (!ServerConfig.getInstance().isRdbmsEnabled() || pool == null)
			return null;
		Connection conn = null;
		try {
			conn = pool.getConnection();
			PreparedStatement stmt = conn.prepareStatement("select DIRNAME from SITE where SITENAME = ?");
			try {
				stmt.setString(1, name);
				ResultSet rs = stmt.executeQuery();
				String dirName = null;
				if (rs.next())
					dirName = rs.getString(1) == null ? "" : rs.getString(1).trim();
				rs.close();
				return dirName;
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			Logger.log(Logger.DEBUG, this, "No site " + name + ". " + e.getMessage());
			return null;
		} finally {
			pool.releaseConnection(conn);
		}
	}
}
