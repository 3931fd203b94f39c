/*
 * Tests ServerConfig by writing config/StaticConfig.xml under a temporary data path and resetting
 * the singleton through reflection so each load rereads it, then checks the values from the file,
 * the defaults without it, and how the data, config, patches and webroot paths follow the two
 * system properties.
 */
package app.config;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.util.StringUtils;

public class ServerConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Drops the singleton, so that the next getInstance reads the file again. */
	public static ServerConfig reload() throws Exception {
		// Clears the private static field named instance; renaming that field breaks this helper.
		Field field = ServerConfig.class.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, null);
		return ServerConfig.getInstance();
	}

	@After
	public void clear() {
		// Both properties are global to the JVM, so clearing them keeps one test's paths out of
		// the next.
		System.clearProperty("sradef.data.path");
		System.clearProperty("sradef.static.files.in.user.dir");
	}

	@Test
	public void valuesOfStaticConfigAndTheDefaults() throws Exception {
		System.setProperty("sradef.data.path", tmp.getRoot().getPath());
		new File(tmp.getRoot(), "config").mkdirs();
		StringUtils.writeFile(new File(tmp.getRoot(), "config/StaticConfig.xml"), "<c><dbPort>4555</dbPort><dbName>Db1</dbName>"
				+ "<dbUrl>jdbc:derby://db.host</dbUrl><rdbmsEnabled>False</rdbmsEnabled><hostBased>true</hostBased>"
				+ "<dynamicPages>TRUE</dynamicPages><operationFilter>op.*</operationFilter><startups/><cleanups/></c>");
		ServerConfig config = reload();
		assertEquals("jdbc:derby://db.host:4555/Db1;create=true", config.getDbConnectionUrl());
		assertTrue(config.isRdbmsEnabled());
		assertTrue(config.isHostBased());
		assertFalse(config.isDynamicPages());
		assertEquals("op.*", config.getOperationFilter());
		// Elements absent from the file fall back to defaults.
		assertEquals("FrontController", config.getControllerPath());
		assertEquals("dynamicFiles", config.getDynamicPath());
		assertEquals("org.apache.derby.jdbc.ClientDriver", config.getDbDriver());
		assertEquals("system", config.getDbUser());

		new File(tmp.getRoot(), "config/StaticConfig.xml").delete();
		config = reload();
		// Without the file every database value is a default: host localhost, port 4401, database
		// Sradef.
		assertEquals("jdbc:derby://localhost:4401/Sradef;create=true", config.getDbConnectionUrl());
		assertEquals(4401, config.getDbPort());
		assertEquals(2, config.getDbType());
		assertEquals("manager", config.getDbPassword());
		assertEquals("jdbc:derby://localhost:4401/Sradef;create=true", config.getDbConnectionUrl());
		assertFalse(config.isRdbmsEnabled());
		assertEquals(0, config.getStartupRunnables().size());
	}

	@Test
	public void foldersForADataDir() throws Exception {
		ServerConfig config = reload();
		// No data path set: the data dir is empty, so config and patches are relative to the
		// working directory.
		assertEquals("", config.getDataDir());
		assertEquals("config" + File.separator, config.getConfigDir());
		assertEquals(new File("patches"), config.getPatchesDir());
		assertEquals(System.getProperty("user.dir") + "/htdocs", config.getWebrootDir(true));
		// reload ran before this property was set, yet the following calls see it, so these
		// folders are worked out from the property at each call; a trailing slash is added to the
		// data path.
		System.setProperty("sradef.data.path", "/srv/app");
		assertEquals("/srv/app/", config.getDataDir());
		assertEquals("/srv/app/config/", config.getConfigDir());
		assertEquals("htdocs", config.getWebrootDir(false));
		// With this property false, patches and the webroot move under the data dir instead of the
		// working directory.
		System.setProperty("sradef.static.files.in.user.dir", "false");
		assertEquals(new File("/srv/app/patches"), config.getPatchesDir());
		assertEquals(new File("/srv/app/htdocs"), new File(config.getWebrootDir(true)));
	}
}
