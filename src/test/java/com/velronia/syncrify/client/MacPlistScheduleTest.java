/*
 * Checks MacPlistSchedule against the launchctl command found on PATH, with user.home pointed at a
 * fresh temporary folder so each plist lands under its Library/LaunchAgents. Each test builds
 * schedules through the schedule helper and calls writePlist. It then checks the file text, the
 * parsed XML, the output of launchctl list and what a new instance reads back from disk. Day masks
 * put Sunday in bit 0, so 0x22 has bits 1 and 5 set and means Monday and Friday, which become
 * Weekday 1 and 5 in the plist.
 */
package com.velronia.syncrify.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import app.util.StringUtils;

/**
 * Runs with stubs/ first on PATH, so launchctl is the stand-in, which keeps its state under $HOME.
 */
public class MacPlistScheduleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void home() {
		System.setProperty("user.home", tmp.getRoot().getPath());
		// System.setProperty does not change the process environment, so HOME is still the folder
		// launchctl sees; it is created here and its state file deleted so launchctl list starts
		// empty in every test.
		new File(System.getenv("HOME")).mkdirs();
		new File(System.getenv("HOME"), ".launchctl-stub").delete();
	}

	private MacPlistSchedule schedule(String name, int type, int hour, int minute, int days) {
		MacPlistSchedule schedule = new MacPlistSchedule(name);
		schedule.setScheduleType(type);
		schedule.setHour(hour);
		schedule.setMinute(minute);
		schedule.setDays(days);
		return schedule;
	}

	private String loaded() {
		StringBuffer out = new StringBuffer();
		new app.util.ProcessRunner().execute(new String[] { "launchctl", "list" }, out, null);
		return out.toString();
	}

	@Test
	public void writePlistForEachScheduleAndReadItBack() throws Exception {
		// Standard error is captured so the final assertion can check that no launchctl call
		// logged an error; it is restored in finally even when an assertion fails.
		PrintStream realErr = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			schedule("Daily Docs", 1, 9, 30, 0x22).writePlist();
			File plist = new File(tmp.getRoot(), "Library/LaunchAgents/com.syncrify.profile.Daily_Docs.plist");
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(plist);
			assertEquals("com.syncrify.profile.Daily_Docs", doc.getElementsByTagName("string").item(0).getTextContent());
			// One dict for the agent itself plus one StartCalendarInterval entry per selected
			// weekday, two for 0x22.
			assertEquals("the agent and two weekdays", 3, doc.getElementsByTagName("dict").getLength());
			String text = StringUtils.readFile(plist);
			assertTrue(text.contains("<key>Weekday</key>\n            <integer>1</integer>"));
			assertTrue(text.contains("<key>Weekday</key>\n            <integer>5</integer>"));
			assertTrue(text.contains("<string>Daily Docs.syncrify</string>"));
			// The listed line has "-" in the PID column and status 0, that is loaded but not
			// running.
			assertTrue(loaded().contains("-\t0\tcom.syncrify.profile.Daily_Docs\n"));

			MacPlistSchedule again = new MacPlistSchedule("Daily Docs");
			assertTrue(again.isInstalled());
			assertTrue(again.reloadFromPlist());
			assertEquals(1, again.getScheduleType());
			assertEquals(9, again.getHour());
			assertEquals(30, again.getMinute());
			assertEquals(0x22, again.getDays());

			// With 0x7f every day is selected, so one calendar dict without any Weekday key
			// replaces the earlier entries in the same file.
			schedule("Daily Docs", 1, 23, 5, 0x7f).writePlist();
			text = StringUtils.readFile(plist);
			assertTrue(text.contains("<key>StartCalendarInterval</key>\n        <dict>"));
			assertFalse(text.contains("Weekday"));

			schedule("Every", 2, 0, 15, 0).writePlist();
			text = StringUtils.readFile(new File(tmp.getRoot(), "Library/LaunchAgents/com.syncrify.profile.Every.plist"));
			// Type 2 repeats every minute value, so 15 minutes gives StartInterval 15 * 60 = 900
			// seconds.
			assertTrue(text.contains("<key>StartInterval</key>\n<integer>900</integer>"));

			// The label keeps the ampersand and only the space becomes an underscore; the file
			// parses only because the ampersand is escaped in its XML, and the seventh string
			// element holds the profile file name.
			schedule("Tom & Jerry", 2, 0, 15, 0).writePlist();
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(tmp.getRoot(), "Library/LaunchAgents/com.syncrify.profile.Tom_&_Jerry.plist"));
			assertEquals("Tom & Jerry.syncrify", doc.getElementsByTagName("string").item(6).getTextContent());
			assertEquals(-1, new MacPlistSchedule("Tom & Jerry").getServicePid());
		} finally {
			System.setErr(realErr);
		}
		assertFalse(log.toString(), log.toString().contains("launchctl returned an error"));
		assertFalse(new MacPlistSchedule("Nothing").reloadFromPlist());
	}

	@Test
	public void servicePidAndUninstall() {
		MacPlistSchedule schedule = schedule("p1", 2, 0, 5, 0);
		// getServicePid gives 0 when the job is not loaded and -1 when it is loaded with no
		// running process.
		assertEquals(0, schedule.getServicePid());
		schedule.writePlist();
		assertEquals(-1, schedule.getServicePid());
		assertTrue(schedule.uninstall());
		assertFalse(loaded().contains("p1"));
		assertEquals(0, schedule.getServicePid());
		// A second uninstall finds nothing to remove and returns false.
		assertFalse(schedule.uninstall());
	}

	@Test
	public void scheduleDescriptions() {
		// Hours use a 12-hour clock (0 reads as 12 AM, 12 as 12 PM, 23 as 11 PM), minutes are
		// padded to two digits, 0x7f reads as every day, and 0x41 sets bits 0 and 6, Sunday and
		// Saturday.
		assertEquals("9:30 AM Monday, Friday", schedule("d", 1, 9, 30, 0x22).getScheduleDescription());
		assertEquals("12:05 AM every day", schedule("d", 1, 0, 5, 0x7f).getScheduleDescription());
		assertEquals("12:00 PM Sunday, Saturday", schedule("d", 1, 12, 0, 0x41).getScheduleDescription());
		assertEquals("11:45 PM every day", schedule("d", 1, 23, 45, 0x7f).getScheduleDescription());
	}
}
