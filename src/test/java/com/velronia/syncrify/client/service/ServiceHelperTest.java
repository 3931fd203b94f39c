/*
 * Drives ServiceHelper's scheduled runs, client updates, server pings and restarts against an
 * in-process BackupServer started once for the class. Each test gets a fresh config folder whose
 * settings make the custom command a shell script that appends its arguments to launched.txt, so
 * every client start the helper makes can be read back as a line of text. Remote-control commands
 * go into the server's queue file, and the client's responses are read from the log the server
 * writes next to it. Profiles p1 (user joe) and p2 (user ann) point at the server before each
 * test.
 */
package com.velronia.syncrify.client.service;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.Settings;

import app.util.FileUtils;
import app.util.StringUtils;
import backupserver.BackupServer;
import remote.ServerPing;

/**
 * The service's jobs against the backup server stand-in, with a custom command that records the
 * arguments the client would be started with.
 */
public class ServiceHelperTest {

	/**
	 * A class rule because the server, its folders and the queue file are shared by all tests and
	 * must live as long as the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File root, config, queue, launched;
	static BackupServer server;
	static String url;
	final ServiceHelper helper = ServiceHelper.getInstance();

	@BeforeClass
	public static void startServer() throws Exception {
		root = tmp.getRoot();
		config = new File(root, "config");
		queue = new File(root, "queue.txt");
		launched = new File(root, "launched.txt");
		System.setProperty("syncrify.config.folder", config.getPath());
		StringUtils.writeFile(new File(root, "client.jar"), "new client");
		new File(root, "server/docs").mkdirs();
		server = new BackupServer(1200, false, new File(root, "client.jar"), new File(root, "server"), queue);
		url = server.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void freshConfig() throws Exception {
		// settings.properties and every profile are rewritten from scratch so no test sees
		// another's profiles or schedules.
		FileUtils.deleteRecursively(config);
		config.mkdirs();
		launched.delete();
		StringUtils.writeFile(new File(root, "record.sh"), "echo \"$*\" >> " + launched + "\n");
		// pingMode=1 lets the helper ping the server; noPingWhenDisabledOrWithoutProfiles shows
		// that 0 stops it.
		settings("pingMode=1");
		profile("p1", url, "joe", "<include>" + root + "/data/docs</include>");
		profile("p2", url, "ann", "");
	}

	static void settings(String extra) throws Exception {
		StringUtils.writeFile(new File(config, "settings.properties"), "customCommand=sh " + root + "/record.sh\n" + extra + "\n");
		Settings.getInstance().reloadSettings();
	}

	static void profile(String name, String host, String user, String more) throws Exception {
		StringUtils.writeFile(new File(config, name + BackupProfile.PROFILE_SUFFIX),
				"<profile><hostName>" + host + "</hostName><userId>" + user + "</userId>" + more + "</profile>");
	}

	/** Waits for the recorded command lines to hold text. */
	static String launched(String text) throws Exception {
		// Launches happen in the background, so this polls up to 50 times at 100 ms, about five
		// seconds, before failing with the recorded lines as the message.
		for (int i = 0; i < 50 && !(launched.exists() && StringUtils.readFile(launched).contains(text)); i++)
			Thread.sleep(100);
		String lines = launched.exists() ? StringUtils.readFile(launched) : "";
		assertTrue(lines, lines.contains(text));
		return lines;
	}

	@Test
	public void nowFilesDueProfilesAndPendingUpdate() throws Exception {
		StringUtils.writeFile(new File(config, "a.now"), "");
		// A .now file names a profile with or without the .syncrify suffix; both start that
		// profile and are deleted afterwards.
		StringUtils.writeFile(new File(config, "b.syncrify.now"), "");
		String interval = "<syncrify><sync_schedType>2</sync_schedType><sync_minute>30</sync_minute></syncrify>";
		// Interval type 2 with minute 30 and a next run already past is due now, so it is launched
		// and its next run moves about 30 minutes ahead; plain has no schedule block and is
		// neither launched nor given a next run.
		profile("due", url, "joe", interval + "<nextRun>" + (System.currentTimeMillis() - 1000) + "</nextRun>");
		profile("plain", url, "joe", "<nextRun>5</nextRun>");
		helper.runScheduledTasks();
		launched("-console a.syncrify");
		launched("-console b.syncrify");
		String lines = launched("-console due.syncrify");
		assertFalse(lines.contains("plain"));
		assertFalse(new File(config, "a.now").exists());
		assertFalse(new File(config, "b.syncrify.now").exists());
		long left = new BackupProfile("due").getNextRunAt(0L);
		assertTrue(left > 29 * 60000L && left <= 30 * 60000L);
		assertEquals(BackupProfile.NO_SCHEDULE, new BackupProfile("plain").getNextRunAt(0L));
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.add(java.util.Calendar.DAY_OF_MONTH, 2);
		// Calendar numbers Sunday as 1, so the bit is DAY_OF_WEEK - 1; if the day two days ahead
		// is a Wednesday (4), the mask is 1 << 3 = 8.
		int mask = 1 << (day.get(java.util.Calendar.DAY_OF_WEEK) - 1);
		profile("daily", url, "joe", "<syncrify><sync_schedType>1</sync_schedType><sync_hour>3</sync_hour><sync_minute>15</sync_minute><sync_days>"
				+ mask + "</sync_days></syncrify>");
		// getNextRunAt(0L) returns the milliseconds left, so adding it to now gives the run time,
		// whose weekday bit and hour:minute must match the profile.
		day.setTimeInMillis(System.currentTimeMillis() + new BackupProfile("daily").getNextRunAt(0L) + 500);
		assertEquals("on the one weekday, at 3:15", mask + " 3:15", (1 << (day.get(java.util.Calendar.DAY_OF_WEEK) - 1)) + " "
				+ day.get(java.util.Calendar.HOUR_OF_DAY) + ":" + day.get(java.util.Calendar.MINUTE));

		new File(config, "patches").mkdirs();
		StringUtils.writeFile(new File(config, "patches/" + ServiceLauncher.CLIENT_JAR_NAME), "jar");
		StringUtils.writeFile(new File(config, "client.lock"), "");
		// While this test holds a lock on client.lock, applyPendingUpdate refuses the staged jar;
		// once the lock is released it applies the jar and restarts the service through the custom
		// command.
		RandomAccessFile lockFile = new RandomAccessFile(new File(config, "client.lock"), "rw");
		FileLock lock = lockFile.getChannel().lock();
		assertFalse(helper.applyPendingUpdate());
		lock.release();
		lockFile.close();
		assertTrue(helper.applyPendingUpdate());
		launched("-restartBMService");
	}

	@Test
	public void clientUpdateFromTheServer() throws Exception {
		File target = new File(config, "patches/" + ServiceLauncher.CLIENT_JAR_NAME);
		// With the server reporting build 900 no jar is fetched.
		server.build = 900;
		ServiceHelper.updateClientBinary(ServiceLauncher.CLIENT_JAR_NAME);
		assertFalse(target.exists());
		server.build = 1200;
		// With client.jar.md5 present the downloaded jar is rejected, leaving neither the target
		// nor tempJar.jar behind.
		StringUtils.writeFile(new File(root, "client.jar.md5"), "00000000000000000000000000000000");
		ServiceHelper.updateClientBinary(ServiceLauncher.CLIENT_JAR_NAME);
		assertFalse(target.exists());
		assertFalse(new File(config, "patches/tempJar.jar").exists());
		new File(root, "client.jar.md5").delete();
		ServiceHelper.updateClientBinary(ServiceLauncher.CLIENT_JAR_NAME);
		assertEquals("new client", StringUtils.readFile(target));
		target.delete();
		// A leftover tempJar.jar.1200 for the server's build 1200 is installed instead of a
		// download, so the target holds "earlier".
		StringUtils.writeFile(new File(config, "patches/tempJar.jar.1200"), "earlier");
		ServiceHelper.updateClientBinary(ServiceLauncher.CLIENT_JAR_NAME);
		assertEquals("earlier", StringUtils.readFile(target));
	}

	private String ping(String... commands) throws Exception {
		// Each command becomes one queue line; the log is removed first so only this ping's
		// responses are returned, and "" means the server logged nothing.
		StringUtils.writeFile(queue, StringUtils.join(commands, "\n"));
		File log = new File(queue + ".log");
		log.delete();
		helper.pingServer();
		return log.exists() ? StringUtils.readFile(log) : "";
	}

	@Test
	public void remoteControlThroughTheQueue() throws Exception {
		File data = new File(root, "data");
		new File(data, "docs/sub").mkdirs();
		StringUtils.writeFile(new File(data, "a.txt"), "a");
		String p3 = "<profile><hostName>" + url + "</hostName><userId>joe</userId></profile>";
		// Code 100007 takes a profile name and its encoded XML; saving p3 twice gives 2 for a new
		// profile and then 1 for a replaced one.
		String save = "100007|p3|" + ServerPing.encodeXml(p3);
		String log = ping("100002|", "100001|p1", "100006|", save, save, "100003|" + data,
				"100004|" + data, "100005|" + data, "100003|" + root + "/missing", "100003|" + data + "/a.txt", "100003|", "5|1|0|joe|newpw|127.0.0.1");
		// The log is split on its response markers, and the answers to the first eleven queued
		// commands sit at indexes 2 to 12 in queue order.
		String[] pings = log.split("ping \\d+ response: ");
		assertEquals(log, 13, pings.length);
		assertEquals("Hello from " + app.util.SystemInfo.getSystemName(), pings[2].trim());
		assertTrue(ServerPing.decodeXml(pings[3]).contains("<userId>joe</userId>"));
		assertEquals("p1|p2", pings[4].trim());
		assertEquals("new", "2", pings[5].trim());
		assertEquals("replaced", "1", pings[6].trim());
		// Listings give path|D or F|size|modified time per entry, so the docs folder shows size 0
		// and a.txt its 1 byte; 100004 keeps only files and 100005 only folders, while a missing
		// path or a plain file gives -1 and an empty path -2.
		String dirs = ".*/data/docs\\|D\\|0\\|\\d+", files = ".*/data/a.txt\\|F\\|1\\|\\d+";
		assertTrue(pings[7], pings[7].trim().matches(dirs + "\n" + files));
		assertTrue(pings[8], pings[8].trim().matches(files));
		assertTrue(pings[9], pings[9].trim().matches(dirs));
		assertEquals("-1", pings[10].trim());
		assertEquals("a file, not a folder", "-1", pings[11].trim());
		assertEquals("-2", pings[12].trim());
		// The password command reached joe's profiles on this host (p1 and p3) and left ann's p2
		// untouched.
		assertTrue(new BackupProfile("p1").getXml().contains("<password>newpw</password>"));
		assertTrue(new BackupProfile("p3").getXml().contains("<password>newpw</password>"));
		assertFalse(new BackupProfile("p2").getXml().contains("password"));

		String newUrl = url.replace("127.0.0.1", "localhost");
		// Code 6 rewrites profile hosts from the old URL to the new one; the later submit-logs
		// line shows the new host in use.
		ping("6|1|" + newUrl + "|" + url);
		assertEquals(newUrl, new BackupProfile("p2").getHostName());

		// The server copy ends up differing in three ways: same.txt has other content,
		// client-only.txt is absent there and server-only.txt exists only there, so the report
		// counts 3 differences.
		StringUtils.writeFile(new File(data, "docs/same.txt"), "same");
		StringUtils.writeFile(new File(data, "docs/sub/client-only.txt"), "c");
		StringUtils.writeFile(new File(root, "server/docs/server-only.txt"), "s");
		FileUtils.copyDirectory(new File(data, "docs"), new File(root, "server/docs"));
		new File(root, "server/docs/sub/client-only.txt").delete();
		StringUtils.writeFile(new File(root, "server/docs/same.txt"), "changed");
		ping("8|p1");
		File report = new File(config, "logs/FileDiff-p1.txt");
		// The diff report is written in the background, so this waits up to about five seconds for
		// it.
		for (int i = 0; i < 50 && !report.exists(); i++)
			Thread.sleep(100);
		String text = StringUtils.readFile(report);
		assertTrue(text, text.contains("Different: docs/same.txt (client 4 bytes"));
		assertTrue(text, text.contains("\nMissing on client: docs/server-only.txt\n"));
		assertTrue(text, text.contains("Missing on server: docs/sub/client-only.txt\n3 difference(s)"));

		// Code 9 starts the client on p1 with the target folder after -tF and the joined source
		// path after -sF.
		ping("9|1|joe|p1|" + data + "/docs|sub/file.txt");
		launched("-console p1.syncrify -tF " + data + "/docs -sF " + data + "/docs/sub/file.txt");
		ping("2|p2");
		launched("-console p2.syncrify");
		ping("3|admin@example.com");
		launched("-submitLogs admin@example.com " + newUrl);
		new BackupProfile("p1").setNextRun(1, 123456789L);
		// Code 4 clears stored next-run times, so the value set just before is gone from p1.
		ping("4|x");
		assertFalse(new BackupProfile("p1").getXml().contains("123456789"));
		profile("other", "http://other.example", "joe", "");
		// Code 7 deletes the profiles that point at this server, leaving only the one for another
		// host.
		ping("7|x");
		assertEquals(java.util.Arrays.asList("other"), BackupProfile.listProfiles(false));
	}

	@Test
	public void noPingWhenDisabledOrWithoutProfiles() throws Exception {
		settings("pingMode=0");
		// startRemoteControl is private, so it is called through reflection; with pingMode=0 no
		// log appears within half a second.
		java.lang.reflect.Method remote = ServiceHelper.class.getDeclaredMethod("startRemoteControl");
		remote.setAccessible(true);
		remote.invoke(helper);
		Thread.sleep(500);
		assertFalse(new File(queue + ".log").exists());
		settings("pingMode=1");
		BackupProfile.deleteProfile("p1");
		BackupProfile.deleteProfile("p2");
		// With no profiles left, the ping reaches no server and the log stays absent.
		assertEquals("", ping("100002|"));
	}

	@Test
	public void restartServiceOnLinuxRunsTheInitScript() throws Exception {
		File script = new File(root, "syncrifyclient");
		// The script appends its first argument to initd.txt, so the file records the stop and
		// start calls in the order restartService makes them.
		StringUtils.writeFile(script, "#!/bin/sh\necho $1 >> " + root + "/initd.txt\n");
		script.setExecutable(true);
		System.setProperty("syncrify.init.script", script.getPath());
		helper.restartService();
		assertEquals("stop\nstart\n", StringUtils.readFile(new File(root, "initd.txt")));
	}
}
