/*
 * Tests ConfigBackup with its folder and archive filter pointed at a temporary config folder: one
 * archive per day, and restore taking the newest usable archive while keeping the current file
 * aside.
 */
package app.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FilenameFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigBackupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void backupOnceADayAndRestoreNewestSoundArchive() throws Exception {
		final File config = tmp.newFolder("config");
		ConfigBackup backup = new ConfigBackup() {
			protected FilenameFilter getArchiveFilter() {
				return new FileNameFilter(".xml");
			}

			protected File getConfigFolder() {
				return config;
			}
		};
		File settings = new File(config, "settings.xml");
		StringUtils.writeFile(settings, "<a>1</a>");
		backup.backup();
		File today = new File(config, "archives/" + StringUtils.timestamp() + ".zip");
		assertTrue(today.exists());
		StringUtils.writeFile(settings, "<a>2</a>");
		// Same day, so the first archive stays and still holds <a>1</a>.
		backup.backup();

		File corruptFolder = tmp.newFolder("corrupt");
		StringUtils.writeFile(new File(corruptFolder, "settings.xml"), "<a>");
		File corrupt = new File(config, "archives/corrupt.zip");
		ZipUtils.zip(corruptFolder.getPath(), corrupt.getPath(), null);
		// Backdating today's archive makes corrupt.zip the newest; its <a> is not well-formed XML,
		// so restore has to skip it.
		today.setLastModified(System.currentTimeMillis() - 3 * 86400000L);

		assertTrue(backup.restore("settings.xml", true));
		assertEquals("<a>1</a>", StringUtils.readFile(settings));
		// The replaced file is kept under a settings-….xml name with its last content.
		String[] kept = config.list(new FileNameFilter(true) {
			{
				setPattern("settings-.*\\.xml");
			}
		});
		assertEquals(1, kept.length);
		assertEquals("<a>2</a>", StringUtils.readFile(new File(config, kept[0])));
		assertFalse(backup.restore("absent.xml", true));
	}
}
