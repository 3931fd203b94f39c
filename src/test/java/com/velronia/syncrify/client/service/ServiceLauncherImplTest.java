/*
 * Starts ServiceLauncherImpl in its own JVM on a prepared config folder and checks its start-up
 * housekeeping and its shutdown. The child's merged output goes to service.log. The test polls it
 * for the start messages and the wake-up time from settings, then checks that the dated log is
 * removed and that a saved_attempt file replaces its profile. Destroying the process ends it with
 * exit code 143, 128 plus SIGTERM's 15, after which the log holds the stop message.
 */
package com.velronia.syncrify.client.service;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.util.StringUtils;

public class ServiceLauncherImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsItsLoopsAndStopsAtShutdown() throws Exception {
		File config = tmp.newFolder("config");
		new File(config, "logs").mkdirs();
		StringUtils.writeFile(new File(config, "logs/BMService.2026-01-01.log"), "old");
		StringUtils.writeFile(new File(config, "logs/BMService.log"), "current");
		StringUtils.writeFile(new File(config, "settings.properties"), "wakeupTime=2\n");
		StringUtils.writeFile(new File(config, "X.syncrify"), "<profile/>");
		StringUtils.writeFile(new File(config, "X.syncrify.saved_attempt"), "<profile><userId>saved</userId></profile>");

		File log = tmp.newFile("service.log");
		// Surefire puts the test class path in this property; outside it the JVM's own class path
		// is used, so the child sees the same classes.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
				"-Dsyncrify.config.folder=" + config, ServiceLauncherImpl.class.getName()).redirectErrorStream(true).redirectOutput(log).start();
		for (int i = 0; i < 100 && !StringUtils.readFile(log).contains("Service started."); i++)
			Thread.sleep(100);
		assertTrue(StringUtils.readFile(log), StringUtils.readFile(log).contains("Wake up time is set to 2 minutes."));
		assertFalse(new File(config, "logs/BMService.2026-01-01.log").exists());
		assertTrue(new File(config, "logs/BMService.log").exists());
		File profile = new File(config, "X.syncrify");
		// The profile is replaced in the background, so this polls for up to ten seconds.
		for (int i = 0; i < 100 && !StringUtils.readFile(profile).contains("saved"); i++)
			Thread.sleep(100);
		assertTrue(StringUtils.readFile(profile).contains("saved"));
		assertFalse(new File(config, "X.syncrify.saved_attempt").exists());

		process.destroy();
		assertEquals(143, process.waitFor());
		assertTrue(StringUtils.readFile(log).contains("Service stopped."));
	}
}
