/*
 * Tests small utilities one per method: the bandwidth throttle, the URL opener, cache
 * registration, a fixed-size circular buffer, length-prefixed stream writing, a fixed test string
 * and the Java version checks.
 */
package app.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Vector;

import org.junit.Test;

import app.util2.JavaVersion;
import exceptions.BufferSizeException;

public class UtilitiesTest {

	@Test
	public void throttleSlowsOnlyAFastTransfer() {
		// Start is backdated 2000 ms: 1310720 bytes is 1280 KB, which at 500 KB/s needs 2560 ms,
		// so throttle must sleep about 560 ms; the 2500 bound leaves slack.
		long start = System.currentTimeMillis() - 2000;
		BandwidthThrottler.throttle(500, 1310720, start);
		long elapsed = System.currentTimeMillis() - start;
		assertTrue("1280 KB at 500 KB/s takes 2560 ms, took " + elapsed, elapsed >= 2500);

		long before = System.currentTimeMillis();
		// 1024 bytes at 100 KB/s needs about 10 ms and 500 ms have already passed, so no sleep
		// follows.
		BandwidthThrottler.throttle(100, 1024, before - 500);
		assertTrue(System.currentTimeMillis() - before < 100);
	}

	@Test
	public void openUrlRunsTheLinuxOpener() throws Exception {
		// src/test/bin, first on the test PATH, holds an xdg-open that writes its argument to opened-url.txt
		File record = new File("opened-url.txt");
		record.delete();
		assertTrue(new BrowserLauncher().openUrl("http://127.0.0.1:9/page"));
		// The opener runs apart from this thread, so the record file is polled up to 50 times 100
		// ms.
		for (int i = 0; i < 50 && record.length() == 0; i++)
			Thread.sleep(100);
		assertEquals("http://127.0.0.1:9/page", StringUtils.readFile(record).trim());
	}

	@Test
	@SuppressWarnings("rawtypes")
	public void registerCacheKeepsEveryRegistration() throws Exception {
		c.Cache<String, String> cache = new c.Cache<String, String>() {
		};
		CacheRegistry.getInstance().registerCache(cache);
		// Registering the same cache twice leaves two entries; the private Vector is read through
		// reflection.
		CacheRegistry.getInstance().registerCache(cache);
		java.lang.reflect.Field field = CacheRegistry.class.getDeclaredField("caches");
		field.setAccessible(true);
		assertEquals(2, ((Vector) field.get(CacheRegistry.getInstance())).size());
	}

	@Test
	public void circularBufferBeforeAndAfterWrapping() throws Exception {
		CircularBuffer<String> buffer = new CircularBuffer<String>(3);
		buffer.add("a");
		buffer.add("b");
		assertEquals(2, buffer.count());
		assertEquals("a", buffer.get(0));
		// Slot 2 is still empty before wrapping.
		assertNull(buffer.get(2));
		buffer.add("c");
		buffer.add("d");
		buffer.add("e");
		assertEquals(3, buffer.count());
		// After five adds to capacity 3, a and b are overwritten and index 0 is the oldest kept.
		assertEquals("c", buffer.get(0));
		assertArrayEquals(new Object[] { "c", "d", "e" }, buffer.toArray());
		try {
			new CircularBuffer<String>(0);
			fail();
		} catch (BufferSizeException expected) {
		}
	}

	@Test
	public void streamWriterPrefixesUtf8Length() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamWriter.writeInt(out, 258);
		StreamWriter.writeString(out, "\u00e9a");
		// writeInt is big-endian, so 258 = 0x102 gives 0,0,1,2; writeString prefixes the UTF-8
		// byte count, 3, not the char count 2, since é takes two bytes.
		assertArrayEquals(new byte[] { 0, 0, 1, 2, 0, 0, 0, 3, (byte) 0xc3, (byte) 0xa9, 'a' }, out.toByteArray());
	}

	@Test
	public void testStringAndJavaVersion() {
		assertEquals("X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*", TestDataFactory.createTestString());
		assertTrue(JavaVersion.isJava7OrNewer());
		assertTrue(JavaVersion.isJava8OrNewer());
		String real = System.getProperty("java.specification.version");
		try {
			// JavaVersion reads the property at each call, so faking 1.7 flips the Java 8 check;
			// the real value is put back in finally.
			System.setProperty("java.specification.version", "1.7");
			assertTrue(JavaVersion.isJava7OrNewer());
			assertFalse(JavaVersion.isJava8OrNewer());
		} finally {
			System.setProperty("java.specification.version", real);
		}
	}
}
