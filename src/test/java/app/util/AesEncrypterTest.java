/*
 * Tests AesEncrypter's string helpers, which return hex and reject a wrong key or too short input,
 * and its file methods, which encrypt a file, report its state through status codes that differ
 * from method to method, and decrypt it in place.
 */
package app.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import data.DataException;

public class AesEncrypterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stringRoundTripAndWrongKey() throws Exception {
		String encrypted = AesEncrypter.encryptString("my password", "0123456789abcdef");
		// Output is lowercase hex only.
		assertTrue(encrypted.matches("[0-9a-f]+"));
		assertEquals("my password", AesEncrypter.decryptString(encrypted, "0123456789abcdef"));
		try {
			AesEncrypter.decryptString(encrypted, "fedcba9876543210");
			fail();
		} catch (DataException expected) {
		}
		try {
			// Input shorter than the key is rejected with DataException.
			AesEncrypter.decryptString("abc", "0123456789abcdef");
			fail("shorter than the key");
		} catch (DataException expected) {
		}
		// The property chooses the cipher transformation at call time; with NoPadding the plain
		// text must fill whole 16-byte blocks, hence the 16-character string, and clearing it in
		// finally gives later tests the default again.
		System.setProperty("syna.encrytion.cipher.type", "AES/ECB/NoPadding");
		try {
			String block = AesEncrypter.encryptString("sixteen bytes!!!", "0123456789abcdef");
			assertEquals("sixteen bytes!!!", AesEncrypter.decryptString(block, "0123456789abcdef"));
		} finally {
			System.clearProperty("syna.encrytion.cipher.type");
		}
	}

	@Test
	public void filesAndTheirHeaders() throws Exception {
		File plain = tmp.newFile("plain.txt");
		String text = "The quick brown fox jumps over the lazy dog. 0123456789";
		StringUtils.writeFile(plain, text);
		File encrypted = tmp.newFile("enc.bin");
		AesEncrypter aes = new AesEncrypter();
		aes.transformFile(plain, encrypted, "pw", true);
		assertFalse(StringUtils.readFile(encrypted).contains("quick"));

		File missing = new File(tmp.getRoot(), "none");
		// getEncryptionStatus gives 1 for encrypted, 0 for plain, -1 for missing;
		// getPasswordStatus gives 1 for the right password and 2 for a wrong one.
		assertEquals(1, aes.getEncryptionStatus(encrypted));
		assertEquals(0, aes.getEncryptionStatus(plain));
		assertEquals(-1, aes.getEncryptionStatus(missing));
		assertEquals(1, aes.getPasswordStatus(encrypted, "pw"));
		assertEquals(2, aes.getPasswordStatus(encrypted, "other"));
		// getOriginalLength takes the password's hashCode and returns the plain length, here 55,
		// or -3 for a wrong hash, -2 for a plain file, -1 for a missing one; verifyPasswordHash
		// uses 1, -1, -3 and -2 for the same cases.
		assertEquals(text.length(), aes.getOriginalLength(encrypted, "pw".hashCode()));
		assertEquals(-3L, aes.getOriginalLength(encrypted, "other".hashCode()));
		assertEquals(-2L, aes.getOriginalLength(plain, 0));
		assertEquals(-1L, aes.getOriginalLength(missing, 0));
		assertEquals(1, aes.verifyPasswordHash(encrypted, "pw".hashCode()));
		assertEquals(-1, aes.verifyPasswordHash(encrypted, 7));
		assertEquals(-3, aes.verifyPasswordHash(plain, 0));
		assertEquals(-2, aes.verifyPasswordHash(missing, 0));

		// decryptFile rewrites the file in place: -4 for a wrong password, 1 on success, -3 for a
		// file that is not encrypted.
		assertEquals(-4, new AesEncrypter().decryptFile(encrypted, "other"));
		assertEquals(1, new AesEncrypter().decryptFile(encrypted, "pw"));
		assertEquals(text, StringUtils.readFile(encrypted));
		assertEquals(-3, new AesEncrypter().decryptFile(plain, "pw"));

		aes.transformFile(plain, encrypted, "pw", true);
		byte[] whole = java.nio.file.Files.readAllBytes(encrypted.toPath());
		java.nio.file.Files.write(encrypted.toPath(), java.util.Arrays.copyOf(whole, whole.length - 1));
		// A file cut by one byte gives -3 and is left as it was, still one byte short.
		assertEquals("a cut-off file is not decrypted", -3, new AesEncrypter().decryptFile(encrypted, "pw"));
		assertEquals(whole.length - 1, encrypted.length());
	}
}
