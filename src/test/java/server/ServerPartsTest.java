/*
 * Runs the database server, schema installer, custom mapping loader and client app loader inside
 * the test JVM, using the working folder as data folder. The schema is installed first with
 * dynamic pages off, then on over a MAPPING table created beforehand with only some columns, and a
 * third run shows nothing else changes. The same connection then seeds SITE rows, which the client
 * app loader matches against folders and a zipped app under clientApps.
 */
package server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Test;

import R.SchemaInstaller;
import app.config.ServerConfigTest;
import app.db.ConnectionPool;
import app.loader.JarClassLoader;
import app.model.RequestMapEntry;
import app.util.FileUtils;
import app.util.StringUtils;
import app.util.ZipUtils;
import server.apps.ClientAppLoader;
import server.apps.CustomMappingLoader;
import server.database.DatabaseServer;

/**
 * The database, schema and loaders in this JVM, on the working folder as data dir.
 */
public class ServerPartsTest {

	/**
	 * Joins the trimmed first column of each row with commas, or returns "" when there are no
	 * rows.
	 */
	private static String query(Statement stmt, String sql) throws Exception {
		ResultSet rs = stmt.executeQuery(sql);
		StringBuilder rows = new StringBuilder();
		while (rs.next())
			rows.append(rows.length() > 0 ? "," : "").append(rs.getString(1).trim());
		rs.close();
		return rows.toString();
	}

	/**
	 * Each entry is a table name followed by T for a table or V for a view, so MAPPINGT is the
	 * MAPPING table and MAPCATEGORYV a view.
	 */
	private static final String CATALOG = "select TABLENAME || TABLETYPE from SYS.SYSTABLES where TABLETYPE in ('T','V') order by 1";

	@Test
	public void schemaThenCustomMappingsThenClientApps() throws Exception {
		// Clears what earlier runs left in the working folder.
		for (String folder : new String[] { "config", "db", "htdocs", "clientApps" })
			FileUtils.deleteRecursively(new File(folder));
		ServerMainTest.writeConfig(new File("."), "<dynamicPages>false</dynamicPages>");
		assertNotNull(DatabaseServer.getInstance());
		Connection conn = ConnectionPool.getInstance().getConnection();
		Statement stmt = conn.createStatement();
		new SchemaInstaller().createSchema();
		assertEquals("dynamicPages is off", "", query(stmt, CATALOG));

		ServerMainTest.writeConfig(new File("."), "<dynamicPages>true</dynamicPages>");
		ServerConfigTest.reload();
		// A MAPPING table with only some columns; the installer must add the rest, since the
		// insert below uses SITENAME.
		stmt.executeUpdate("create table MAPPING(ID int, SUBJECT varchar(255), CATID int, SHORTNAME varchar(50))");
		new SchemaInstaller().createSchema();
		assertEquals("ADMINPREFT,CATEGORYT,CUSTOMCONFIGT,DOMAINST,MAPCATEGORYV,MAPPINGT,SITEADMINT,SITET", query(stmt, CATALOG));
		String indexes = "select CONGLOMERATENAME from SYS.SYSCONGLOMERATES where CONGLOMERATENAME in ('SHORTNAME_IDX','IDX_CUSTCONF') order by 1";
		assertEquals("IDX_CUSTCONF,SHORTNAME_IDX", query(stmt, indexes));
		String columns = "select count(*) from SYS.SYSCOLUMNS";
		String before = query(stmt, columns);
		stmt.executeUpdate("insert into MAPPING(ID, SITENAME, SHORTNAME) values (1, 'shop', 'home')");
		assertEquals("shop", query(stmt, "select SITENAME from MAPCATEGORY"));
		// A further install with everything in place adds no columns.
		new SchemaInstaller().createSchema();
		assertEquals(before, query(stmt, columns));

		// Only shop and nojar get site rows; nosite has none, and nojar's folder has no jar.
		stmt.executeUpdate("insert into SITE(SITENAME, DIRNAME) values ('shop', 'shopdir'), ('nojar', 'nojardir')");
		ConnectionPool.getInstance().releaseConnection(conn);
		StringUtils.writeFile(new File("config/CustomMappings.xml"), "<m><requestMap class='missing.App' operation='x'/><requestMap class='"
				+ ServerMainTest.Greeter.class.getName() + "' operation='x' secLevel='2'/></m>");
		HashMap<String, RequestMapEntry> workers = new HashMap<String, RequestMapEntry>();
		// The loader returns true even though missing.App cannot be loaded, registers Greeter
		// under its own operation name and keeps the secLevel from the mapping.
		assertTrue(CustomMappingLoader.getInstance().loadCustomMappings(workers));
		assertTrue(ServerMainTest.Greeter.started);
		assertEquals("2", workers.get("greet").getSecLevel());

		File app = new File("build/shop");
		new File(app, "src").mkdirs();
		StringUtils.writeFile(new File(app, "src/ShopApp.java"), "public class ShopApp implements server.apps.ClientApp {"
				+ " public void serverStarting() { new java.io.File(\"shop-started\").mkdir(); } }");
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// Compiles ShopApp against the test class path into the app folder so it can be packed
		// into shop.jar; the source and class files are removed before zipping, so the class can
		// only come from the jar.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", app.getPath(), app + "/src/ShopApp.java"));
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(app, "shop.jar")));
		jar.putNextEntry(new ZipEntry("ShopApp.class"));
		jar.write(java.nio.file.Files.readAllBytes(new File(app, "ShopApp.class").toPath()));
		jar.close();
		String mappings = "<c><requestMap class='ShopApp' operation='shopOp' secLevel='1'/></c>";
		StringUtils.writeFile(new File(app, "ClientMappings.xml"), mappings);
		StringUtils.writeFile(new File(app, "CC_page.jsp"), "page");
		StringUtils.writeFile(new File(app, "other.jsp"), "other");
		new File(app, "src/ShopApp.java").delete();
		new File(app, "ShopApp.class").delete();
		new File("clientApps/nosite").mkdirs();
		new File("clientApps/nojar").mkdirs();
		StringUtils.writeFile(new File("clientApps/nosite/ClientMappings.xml"), mappings);
		StringUtils.writeFile(new File("clientApps/nojar/ClientMappings.xml"), mappings);
		// Zips the app folder into clientApps/shop.zip for the loader to unpack.
		ZipUtils.zip(app.getPath(), "clientApps/shop.zip", null);
		new File("htdocs/webapps/ROOT/shopdir").mkdirs();

		ClientAppLoader.getInstance().loadClientApps(workers);
		// greet plus shopOp, so neither nosite nor nojar adds an operation.
		assertEquals(2, workers.size());
		assertTrue(workers.get("shopOp").getClassLoader() instanceof JarClassLoader);
		assertTrue(new File("shop-started").exists());
		// The CC_ page is copied into the site's htdocs folder named by DIRNAME; other.jsp is not
		// kept under clientApps/shop, but the jar is.
		assertEquals("page", StringUtils.readFile("htdocs/webapps/ROOT/shopdir/CC_page.jsp"));
		assertFalse(new File("clientApps/shop/other.jsp").exists());
		assertTrue(new File("clientApps/shop/shop.jar").exists());
	}
}
