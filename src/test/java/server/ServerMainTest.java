/*
 * Runs ServerMain as a separate JVM whose working folder and data path are a temporary folder
 * holding a generated StaticConfig.xml and CustomMappings.xml. start reads the merged output until
 * "Server started.". The tests then check the logged results of loading startup classes and custom
 * apps, the Derby server on the configured port, and the cleanup classes run after the process is
 * destroyed. The nested classes are the ones named in those configs, and writeConfig and Greeter
 * are also used by ServerPartsTest.
 */
package server;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.util.StringUtils;
import server.apps.CustomApp;

/**
 * Starts ServerMain as its own process on a data dir made here, and stops it as a user would.
 */
public class ServerMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs in the server process, whose working folder is the data folder, so the new folder there
	 * proves the startup ran.
	 */
	public static class Startup implements Runnable {
		public void run() {
			new File("startup-ran").mkdir();
		}
	}

	public static class Cleanup implements Runnable {
		public void run() {
			new File("cleanup-ran").mkdir();
		}
	}

	public static class NotRunnable {
	}

	public static class Greeter implements CustomApp {
		/**
		 * Static so a test in the same JVM can see that serverStarting was called.
		 */
		public static boolean started;

		public void serverStarting() {
			started = true;
		}

		/**
		 * The registered operation comes from this method, so a mapping with operation 'ignored'
		 * still registers as greet.
		 */
		public String getOperation() {
			return "greet";
		}
	}

	/** Writes StaticConfig.xml with a free dbPort and the given elements; returns the port. */
	public static int writeConfig(File dataDir, String elements) throws Exception {
		// Binding to port 0 picks a free port, which is closed again so the database server can
		// take it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		new File(dataDir, "config").mkdirs();
		// The empty startups and cleanups elements are placeholders that tests replace by string
		// substitution.
		StringUtils.writeFile(new File(dataDir, "config/StaticConfig.xml"), "<staticConfig><dbPort>" + port
				+ "</dbPort>" + elements + "<startups/><cleanups/></staticConfig>");
		return port;
	}

	private Process start(File dir, StringBuffer output) throws Exception {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", cp, "-Dsradef.data.path=" + dir, ServerMain.class.getName());
		final Process process = builder.directory(dir).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		// If the output ends before the start message, line is null and the assertion fails,
		// showing everything read.
		while ((line = reader.readLine()) != null) {
			output.append(line).append('\n');
			if (line.contains("Server started."))
				break;
		}
		assertNotNull(output.toString(), line);
		return process;
	}

	@Test
	public void startsRunsItsClassesAndStopsCleanly() throws Exception {
		File dir = tmp.getRoot();
		int port = writeConfig(dir, "<initializeDbAtStartup>true</initializeDbAtStartup>");
		// One startup class does not exist, one is not Runnable and one runs on its own thread;
		// only the last can leave its folder.
		String config = StringUtils.readFile(new File(dir, "config/StaticConfig.xml")).replace("<startups/><cleanups/>",
				"<startups><startup class='missing.Startup'/><startup class='" + NotRunnable.class.getName()
						+ "'/><startup class='" + Startup.class.getName() + "' threaded='true'/></startups><cleanups><cleanup class='"
						+ Cleanup.class.getName() + "'/></cleanups>");
		StringUtils.writeFile(new File(dir, "config/StaticConfig.xml"), config);
		StringUtils.writeFile(new File(dir, "config/CustomMappings.xml"), "<mappings><requestMap class='missing.App' operation='m'/>"
				+ "<requestMap class='" + Greeter.class.getName() + "' operation='ignored'/></mappings>");
		// A folder under db that initializeDbAtStartup must remove.
		new File(dir, "db/old").mkdirs();

		StringBuffer output = new StringBuffer();
		Process process = start(dir, output);
		String log = output.toString();
		assertTrue(log, log.contains("Startup class not found. Cannot instantiate missing.Startup"));
		assertTrue(log, log.contains("Startup class " + NotRunnable.class.getName() + " does not implement the Runnable interface"));
		assertTrue(log, log.contains("Unable to load a custom application. missing.App"));
		assertTrue(log, log.contains("Operations registered: [greet]"));
		assertTrue(new File(dir, "startup-ran").exists());
		assertFalse("initializeDbAtStartup wipes db", new File(dir, "db/old").exists());

		Class.forName("org.apache.derby.jdbc.ClientDriver");
		// Connects with the Derby network client on the config port, showing the database server
		// accepts SQL.
		Connection conn = DriverManager.getConnection("jdbc:derby://localhost:" + port + "/Sradef", "system", "manager");
		ResultSet rs = conn.createStatement().executeQuery("select 'hello' from SYSIBM.SYSDUMMY1");
		assertTrue(rs.next());
		assertEquals("hello", rs.getString(1));
		conn.close();

		process.destroy();
		// destroy sends SIGTERM, giving exit code 143, and the cleanup class still runs on the way
		// out.
		assertEquals(143, process.waitFor());
		assertTrue(new File(dir, "cleanup-ran").exists());
	}

	@Test
	public void aBadDriverSkipsTheSchemaAndStartsTheRest() throws Exception {
		File dir = tmp.getRoot();
		// An unknown driver class must not keep the custom apps or the cleanups from running.
		writeConfig(dir, "<dbDriver>org.apache.derby.jdbc.NoSuchDriver</dbDriver><dynamicPages>true</dynamicPages>");
		StringUtils.writeFile(new File(dir, "config/StaticConfig.xml"), StringUtils.readFile(new File(dir, "config/StaticConfig.xml"))
				.replace("<cleanups/>", "<cleanups><cleanup class='" + Cleanup.class.getName() + "'/></cleanups>"));
		StringUtils.writeFile(new File(dir, "config/CustomMappings.xml"), "<mappings><requestMap class='" + Greeter.class.getName()
				+ "'/></mappings>");
		StringBuffer output = new StringBuffer();
		Process process = start(dir, output);
		assertTrue(output.toString(), output.toString().contains("Operations registered: [greet]"));
		process.destroy();
		assertEquals(143, process.waitFor());
		assertTrue(new File(dir, "cleanup-ran").exists());
	}

	@Test
	public void withoutRdbmsNoDatabaseStarts() throws Exception {
		File dir = tmp.getRoot();
		int port = writeConfig(dir, "<rdbmsEnabled>false</rdbmsEnabled>");
		Process process = start(dir, new StringBuffer());
		try {
			// A refused connection on the configured port and no db folder show the database never
			// started.
			new Socket("127.0.0.1", port).close();
			fail("nothing should listen on " + port);
		} catch (java.net.ConnectException expected) {
		} finally {
			process.destroy();
		}
		assertFalse(new File(dir, "db").exists());
	}
}
