/*
 * Tests the tracker against files it writes into config under the working directory: listed
 * addresses and ranges are blocked, recorded incidents block an address once the count passes the
 * threshold property, whitelisted host names are exempt, reloading drops recorded counts, and
 * concurrent recording loses none.
 */
package app.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class AttackerIpTrackerTest {

	@Test
	public void listedRangesAndRecordedAttacks() throws Exception {
		new File("config").mkdirs();
		// Comment lines, blank lines and surrounding spaces are skipped; entries may be single
		// IPv4 addresses or IPv4 and IPv6 ranges.
		StringUtils.writeFile(new File("config/AttackerIP.txt"), "# attackers\n203.0.113.9\n\n 10.1.0.0/16 \n2001:db8::/32\n");
		StringUtils.writeFile(new File("config/whitelistsHostsForAttacker.txt"), "# never blocked\nlocalhost\n");
		System.setProperty("ip.blacklisted.threshold", "2");
		AttackerIpTracker tracker = AttackerIpTracker.getInstance();

		assertTrue(tracker.isBlocked("203.0.113.9"));
		assertTrue(tracker.isBlocked("10.1.200.3"));
		assertTrue(tracker.isBlocked("2001:db8::1"));
		assertFalse(tracker.isBlocked("10.2.0.1"));
		assertFalse(tracker.isBlocked("# attackers"));

		AttackerIpTracker.AttackType type = AttackerIpTracker.AttackType.atInvalidOperation;
		assertEquals(1, tracker.recordAttack("198.51.100.7", type, null));
		// With the threshold at 2, two records don't block; the third, count 3, does.
		assertEquals(2, tracker.recordAttack("198.51.100.7", type, null));
		assertFalse(tracker.isBlocked("198.51.100.7"));
		assertEquals(3, tracker.recordAttack("198.51.100.7", type, "third"));
		assertTrue(tracker.isBlocked("198.51.100.7"));

		for (int i = 0; i < 3; i++)
			tracker.recordAttack("127.0.0.1", type, null);
		assertFalse("resolves to the whitelisted localhost", tracker.isBlocked("127.0.0.1"));
		// Reload returns the three listed entries and forgets recorded counts.
		assertEquals(3, tracker.loadAttackerIps());
		assertFalse(tracker.isBlocked("198.51.100.7"));

		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 5000; i++)
					tracker.recordAttack("198.51.100.8", type, null);
			});
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		// 4 threads times 5000 records is 20000, so the next call returns 20001 only if no
		// increment was lost.
		assertEquals("no count is lost", 20001, tracker.recordAttack("198.51.100.8", type, null));
		assertTrue(tracker.isBlocked("198.51.100.8"));
	}
}
