/*
 * Tests FileUtils and DigestUtils on the small tree built by tree(): copying, counting, tallying,
 * date-filtered and recursive deletion that does not follow symbolic links, folder queries, a
 * DIR-style listing, and MD5 digests.
 */
package app.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import data.DataException;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Root holds one.txt (5 bytes), a/two.log (10), a/b/three.txt (1) and the empty folder empty:
	 * 3 files, 16 bytes.
	 */
	private File tree() throws Exception {
		File root = tmp.newFolder("src");
		new File(root, "a/b").mkdirs();
		new File(root, "empty").mkdirs();
		StringUtils.writeFile(new File(root, "one.txt"), "12345");
		StringUtils.writeFile(new File(root, "a/two.log"), "1234567890");
		StringUtils.writeFile(new File(root, "a/b/three.txt"), "1");
		return root;
	}

	@Test
	public void copyCountTallyAndDelete() throws Exception {
		File root = tree();
		File old = new File(root, "one.txt");
		old.setLastModified(1000000000000L);
		File copy = new File(tmp.getRoot(), "copy");
		// Returns the number of files copied, 3, and keeps modification times.
		assertEquals(3, FileUtils.copyDirectory(root, copy));
		assertEquals("1", StringUtils.readFile(new File(copy, "a/b/three.txt")));
		assertEquals(1000000000000L, new File(copy, "one.txt").lastModified());

		assertEquals(3, FileUtils.countFiles(root, true, null));
		// Without recursion only one.txt, at the top level, is counted.
		assertEquals(1, FileUtils.countFiles(root, false, null));
		assertEquals(1, FileUtils.countFiles(root, true, new FileNameFilter(".txt")));
		assertEquals("Total files: 3, total bytes: 16", FileUtils.tally(root, null).toString());

		// Only one.txt, dated 1000000000000 and so below the first bound, is removed: count 1, 5
		// bytes; the freshly written two.log stays.
		DeletionStats stats = FileUtils.deleteMatching(copy, FileUtils.createDateFilter(1000000000001L, -1));
		assertEquals(1, stats.getCount());
		assertEquals(5, stats.getBytes());
		assertTrue(new File(copy, "a/two.log").exists());
		// A missing root gives null, not empty stats.
		assertNull(FileUtils.deleteMatching(new File(tmp.getRoot(), "none"), null));

		File kept = new File(tmp.newFolder("outside"), "keep.txt");
		StringUtils.writeFile(kept, "k");
		java.nio.file.Files.createSymbolicLink(new File(copy, "a/link").toPath(), kept.getParentFile().toPath());
		// copy/a now holds two.log, b/three.txt and a link to the outside folder; only the two
		// files count.
		assertEquals("a linked folder is not followed", 2, FileUtils.deleteMatching(new File(copy, "a"), null).getCount());
		assertTrue(FileUtils.deleteRecursively(copy));
		assertFalse(copy.exists());
		assertTrue("nor emptied", kept.exists());
		// Given a plain file, deleteRecursively returns false.
		assertFalse(FileUtils.deleteRecursively(old));
	}

	@Test
	public void foldersAndListing() throws Exception {
		File root = tree();
		// The nearest existing folder on a path whose tail doesn't exist.
		assertEquals(new File(root, "a"), FileUtils.findExistingAncestor(new File(root, "a/x/y/z")));
		assertTrue(FileUtils.isEmptyDirectory(new File(root, "empty")));
		assertFalse(FileUtils.isEmptyDirectory(new File(root, "a")));
		assertFalse(FileUtils.isEmptyDirectory(new File(root, "one.txt")));
		// Paths are relative to root, joined with the given separator, at every depth; with "b"
		// only a/b is left, and a file yields an empty list.
		String[] all = FileUtils.listSubdirectories(root, "/", null).toArray(new String[0]);
		Arrays.sort(all);
		assertArrayEquals(new String[] { "a", "a/b", "empty" }, all);
		assertEquals(Arrays.asList("a/b"), FileUtils.listSubdirectories(root, "/", "b"));
		assertTrue(FileUtils.listSubdirectories(new File(root, "one.txt"), "/", null).isEmpty());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileUtils.writeDirectoryListing(root, out);
		String listing = out.toString();
		assertTrue(listing.startsWith("Directory of " + root.getAbsolutePath()));
		assertTrue(listing.contains(" <DIR> "));
		// Counts cover the top level only: one.txt, and the folders a and empty.
		assertTrue(listing.contains("1 File(s)                5 bytes"));
		assertTrue(listing.contains("2 Dir(s) "));
		out.reset();
		FileUtils.writeDirectoryListing(new File(root, "none"), out);
		assertEquals("Invalid path", out.toString());
	}

	@Test
	public void md5OfWholeFileAndItsStart() throws Exception {
		File file = tmp.newFile();
		StringUtils.writeFile(file, "abcdef");
		assertEquals("e80b5017098950fc58aad83c8c14978e", DigestUtils.computeMd5(file));
		// With a length of 3 the digest differs from that of the whole six-byte file.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtils.computeMd5(file, 3));
		// Two lowercase hex digits per byte, leading zero kept.
		assertEquals("0af0", DigestUtils.toHex(new byte[] { 0x0a, (byte) 0xf0 }));
		try {
			DigestUtils.computeMd5(new File(tmp.getRoot(), "none"));
			fail();
		} catch (DataException expected) {
		}
	}
}
