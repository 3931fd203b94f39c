/*
 * Encrypts and decrypts whole files in place, and short strings to hex text, with AES. For files,
 * transformFile builds a key from the password: either a padded 16-byte key or a 256-bit PBKDF2
 * key, chosen by useAes256. It then sets up a paired encrypt and decrypt cipher. When encrypting
 * it writes a header (marker "AES", password hashCode, bit length, original length, version)
 * followed by ciphertext. When decrypting it reads that header back, checks the hash and bit
 * length, and streams plaintext out. processFile writes to a temporary file and then swaps it for
 * the input, while the status methods call readHeader alone to classify a file without decrypting
 * it. Ciphers, buffer, progress counters, lastHeader and useAes256 are instance fields, so two
 * transforms running on one instance at once would overwrite each other's state.
 */
package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import logging.Logger;
import data.DataException;
import view.ProgressListener2;
import files.FileCopier;

/**
 * This class can encrypt or decrypt any file using AES algorithm with block size of 128 bits.
 * The encrypted file
 * first contains some header elements, followed by the main data
 */

public class AesEncrypter {

	/**
	 * Encrypts a stream of characters using AES algorithm
	 * @param  clearPassword   The value to be encrypted
	 * @param hexPassword - The passphrase whose UTF-8 bytes are used as the AES key
	 * @return Encrypted text, which itself is made up of hex characters
	 */
	public static String encryptString(String clearPassword, String hexPassword) throws DataException {
		// The key is the raw UTF-8 bytes of hexPassword, so for AES it must come to 16, 24 or 32
		// bytes; any other length makes cipher.init throw, which is rethrown as DataException.
		SecretKeySpec skey;
		Cipher cipher;
		byte[] crypted = null;

		// A null plaintext is encrypted as the empty string; with the default PKCS5 padding that
		// still yields one full 16-byte block.
		if (clearPassword == null) { 
			clearPassword = "";
		}
	
		try {
			// Both properties are read on every call, and decryptString reads the same keys, so
			// both sides must see the same values for a round trip to work.
			String encCipher = System.getProperty("syna.encrytion.cipher.type", "AES/ECB/PKCS5Padding"); // cipher and key spec can be overridden through system properties
			String encKeySpec = System.getProperty("syna.encrytion.spec", "AES");
			skey = new SecretKeySpec(hexPassword.getBytes("utf-8"), encKeySpec);
			cipher = Cipher.getInstance(encCipher);
			cipher.init(Cipher.ENCRYPT_MODE, skey);
			crypted = cipher.doFinal(clearPassword.getBytes("utf-8"));
		} catch(Exception e) {
			throw new DataException(e.getMessage(), e);
		}
		String answer = new String(HexCodec.encode(crypted));
		return answer;
	}
	/**
	 * Decrypts a stream of characters using AES algorithm
	 * @param  encryptedPassword     The value to be decrypted
	 * @param hexPassword - The passphrase whose UTF-8 bytes are used as the AES key
	 * @return Unencrypted password
	 */
	public static String decryptString(String encryptedPassword, String hexPassword) throws DataException {

		SecretKeySpec skey;
		Cipher cipher;
		byte[] output = null;

		// hexPassword is dereferenced here, outside the try, so a null key gives a
		// NullPointerException rather than a DataException.
		if ((encryptedPassword == null) || (encryptedPassword.length() < hexPassword.length())) {
			throw new DataException("Length of encrypted string is less than expected");
		}

		try {
			skey = new SecretKeySpec(hexPassword.getBytes("utf-8"), System.getProperty("syna.encrytion.spec", "AES"));
			cipher = Cipher.getInstance(System.getProperty("syna.encrytion.cipher.type", "AES/ECB/PKCS5Padding"));
			cipher.init(Cipher.DECRYPT_MODE, skey);
			// With a wrong key the padding check in doFinal usually fails, and that failure
			// surfaces as a DataException.
			output = cipher.doFinal(HexCodec.decode(encryptedPassword.toCharArray()));
		} catch(Exception e) {
			throw new DataException(e.getMessage(), e);
		}

		// Decodes as UTF-8 to mirror the getBytes("utf-8") used when encrypting.
		String answer = new String(output, java.nio.charset.StandardCharsets.UTF_8);
		return answer;
	} 


	/**
	 * Optional; when null, reportProgress only logs.
	 */
	private ProgressListener2 viewer = null;
	/**
	 * Reused by both encryptStream and decryptStream, one 4096-byte chunk per read.
	 */
	private byte[] buffer = new byte[4096];
	private Cipher decryptCipher;
	private Cipher encryptCipher;
	/**
	 * When decrypting this is the encrypted file's size, header included, while bytesProcessed
	 * counts plaintext bytes, so the logged percent ends a little below 100.
	 */
	private long totalLength = 0;
	private long bytesProcessed = 0;
	/**
	 * Chooses key derivation and cipher mode; transformFile can flip it while decrypting to match
	 * a file's header, and the new value stays for later calls.
	 */
	private boolean useAes256 = false;
	/**
	 * Null after a successful initCiphers, otherwise the exception message; callers must check it
	 * because initCiphers never throws.
	 */
	private String initError = null;
	int reserved = 19;

	/**
	 * Mirrors the header fields written by transformFile; if readHeader stops early, the unread
	 * fields keep their zero or false defaults.
	 */
	class EncryptionHeader {
		public String describe() {
			return "PassHash: " + this.passwordHash + ", bLength: " + this.bitLength + ", ver: " + this.version + ", originalLength: " + this.originalLength + ", passOk: " + this.passwordOk;
		}
		private long originalLength = 0;
		private boolean passwordOk = false;
		private boolean aesDetected = false;
		private long version = 0;
		private int bitLength;
		private int passwordHash;
	}


	/**
	 * Set by every readHeader call and exposed through getHeaderInfo.
	 */
	private EncryptionHeader lastHeader;

	public AesEncrypter(ProgressListener2 viewer) {
		this.viewer = viewer;
	}

	public AesEncrypter() {
		viewer = null;
	}

	/**
	 * Short passwords go through FileUtils.pad with length 16 and '0', and only the first 16 bytes
	 * are kept. A 20-character password therefore uses just its first 16 characters, so two
	 * passwords sharing that prefix give the same key. A null password returns null, and
	 * initCiphers then records the failure.
	 */
	private SecretKey buildAesKey(final String aPassword) {		
		final int KEY_LENGTH = 16;
		if (aPassword == null) {
			return null;
		}
		String passwordToUse = aPassword;
		if (passwordToUse.length() < KEY_LENGTH) {
			 passwordToUse = FileUtils.pad(aPassword, KEY_LENGTH, '0');
		} 
		// Uses the platform default charset, so the 16 bytes are counted in encoded bytes, not
		// characters.
		byte[] pBytes = passwordToUse.getBytes();
		byte[] fBytes = new byte[KEY_LENGTH];
		for (int i=0; i<KEY_LENGTH; i++) {
			fBytes[i] = pBytes[i];
		}

		return new SecretKeySpec(fBytes, "AES");
	}
	private void initCiphers(SecretKey key) {
		this.initError = null;
		try {
			if (this.useAes256) {

				// initialization vectors can be public
				byte[] iv = new byte[16];
				IvParameterSpec ivspec = new IvParameterSpec(iv);

				// The IV is not stored in the file, so decryption can only work because it builds
				// the identical IvParameterSpec here.
				encryptCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
				decryptCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

				// initialize the cipher with the key and IV
				encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
				decryptCipher.init(Cipher.DECRYPT_MODE, key, ivspec);
			} else {
				// With only a 16-byte key the result is 128-bit AES in the provider's default
				// mode.
				encryptCipher = Cipher.getInstance("AES"); // default mode is ECB, 128 bit
				decryptCipher = Cipher.getInstance("AES");
				encryptCipher.init(Cipher.ENCRYPT_MODE, key);
				decryptCipher.init(Cipher.DECRYPT_MODE, key);
			}
			// Debug-only; in the non-CBC branch getIV returns null, so only the CBC branch writes
			// a file.
			if (Logger.isDebugEnabled(this)) {
				byte[] eyeV = encryptCipher.getIV();
				Logger.log(Logger.DEBUG, "AesEncrypter", "Using " + encryptCipher.getAlgorithm() + " algorithm");
				Logger.log(Logger.DEBUG, "AesEncrypter", "Block size: " + encryptCipher.getBlockSize() );
				if (eyeV != null) {
				   FileUtils.writeToFile("/eyeV.txt", eyeV);
				} else {
					Logger.log(Logger.DEBUG, "AesEncrypter", "eyeV is null");
				}
			}
		} catch (Exception e) {
			// Errors are logged and kept in initError instead of being thrown.
			Logger.log(Logger.ERROR, this, e.getMessage(),e);
			this.initError = e.getMessage();
		}
	}

	private void reportProgress() {
		if (totalLength == 0L) {
			Logger.log(Logger.DEBUG, "AesEncrypter", "Unable to get file length for percent computation. Will skip");
			return;
		}
		// The long division happens before the double conversion, so the result is a whole number,
		// for example 1,000,000 * 100 / 4,000,000 = 25.
		double percentDone = bytesProcessed * 100L/totalLength;
		Logger.log(Logger.DEBUG, "AesEncrypter", "Percent complete: " + percentDone);
		if (this.viewer == null) {
			return;
		}
		this.viewer.updatePercentDone(0, (int)percentDone);
	}

	/**
	 * The result is processFile's code: 1 success, -2 the original could not be replaced, -3 an
	 * I/O or other failure, -4 a wrong password.
	 */
	public int decryptFile(final File inputFile, final String clearTextPassword) {
		return this.processFile(inputFile, clearTextPassword, false);
	}


	private int processFile(final File inputFile, final String clearTextPassword, final boolean encrypt) {
		File temporaryFile = TempFileFactory.getInstance().createTempFile();
		String encStr = encrypt == true ? "encrypt" : "decrypt";

		try {
			transformFile(inputFile, temporaryFile, clearTextPassword, encrypt);
			// Read before the delete so the moved temp file can get the original timestamp back.
			long lmd = inputFile.lastModified();
			// The original is deleted before the move, so if the move fails the transformed data
			// remains only in the temporary file.
			if (inputFile.delete() == true) {
				if(FileCopier.getInstance().moveFile(temporaryFile, inputFile) == true) {
					inputFile.setLastModified(lmd);
					Logger.log(Logger.DEBUG, "AesEncrypter", "Successfully " + encStr + "ed " + inputFile);
					return 1;
				} else {
					Logger.log(Logger.DEBUG, "AesEncrypter", "Unable to " + encStr + " because could not rename temp file to actual. " + inputFile);
					return -2;
				}
			} else {
				Logger.log(Logger.DEBUG, "AesEncrypter", "Unable to delete original file after " + encStr +
						"ing. File name: " + inputFile);
				return -2;
			}

		} catch(IOException e) {
			String eMsg = "Unable to " + encStr + " " + inputFile.getAbsolutePath() + 
					" due to IOException. Error: " + e.getMessage();
			Logger.log(Logger.ERROR, this, eMsg);
			Logger.log(Logger.DEBUG, "AesEncrypter", eMsg);
			return -3;
		} catch(DataException e) {
			// Code 2 is the wrong-password case thrown by transformFile; code 1 (not encrypted)
			// falls through to -3.
			if (e.getCode() == 2) {
			  String eMsg = "Unable to " + encStr + " " + inputFile.getAbsolutePath() + 
					  " due to incorrect password. Error: " + e.getMessage();
			  Logger.log(Logger.ERROR, this, eMsg);
			  Logger.log(Logger.DEBUG, "AesEncrypter", eMsg);
			  return -4;
			}
			String eMsg = "Unable to " + encStr + " " + inputFile.getAbsolutePath() + 
					" due to: " + e.getMessage();
			Logger.log(Logger.ERROR, this, eMsg);
			Logger.log(Logger.DEBUG, "AesEncrypter", eMsg);
			return -3;
		} catch(Throwable t) {
			String eMsg = "Unable to " + encStr + " due to generic error. " +  t.getMessage();
			Logger.log(Logger.ERROR, this, eMsg);
			Logger.log(Logger.DEBUG, "AesEncrypter", eMsg);
			return -3;
		}

	}

	/**
	 * CipherInputStream decrypts as it reads and strips the padding at end of stream. On success
	 * only out is closed here, and transformFile closes in afterwards.
	 */
	private void decryptStream(InputStream in, OutputStream out) throws IOException {
		// Read in the decrypted bytes

		try {

			in = new CipherInputStream(in, this.decryptCipher);
			int numRead = 0;
			long iteratorCount = 0;
			while ((numRead = in.read(buffer)) >= 0) {
				out.write(buffer, 0, numRead);
				bytesProcessed += numRead;
				// Progress is reported once every 300 reads, which is at most 300 × 4096 =
				// 1,228,800 bytes between reports.
				if (((++iteratorCount) % 300) == 0) {
					this.reportProgress();
				}			    
			}
			out.close();
		} catch (java.io.IOException e) {
			in.close();
			out.close();
			throw e;
		}


	}

	/**
	 * Closing the CipherOutputStream runs doFinal, which writes the last padded block and closes
	 * the underlying stream, so the file is incomplete until the close at the end.
	 */
	private long encryptStream(InputStream in, OutputStream out) throws IOException {
		long totalRead = 0L;
		out = new CipherOutputStream(out, this.encryptCipher);

		int numRead = 0;
		long iteratorCount = 0;
		while ((numRead = in.read(buffer)) >= 0) {
			// Counts plaintext bytes; transformFile compares this with the file length to detect a
			// short read.
			totalRead += numRead;
			out.write(buffer, 0, numRead);
			bytesProcessed += numRead;
			if (((++iteratorCount) % 300) == 0) {
				this.reportProgress();
			}			    
		}
		out.close();
		return totalRead;
	}
	// placeholder salt; supply the real PBKDF2 salt here
	byte[] salt = new byte[] { 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00 };

	/**
	 * Runs PBKDF2-HMAC-SHA256 over the password and the salt field with 65,536 iterations to get
	 * 256 bits, then wraps them as an AES key. The salt is not written to the file, so the same
	 * salt must be present when decrypting. On failure it returns null, which initCiphers turns
	 * into initError.
	 */
	private SecretKey deriveKeyPbkdf2(String rawPassword) {
		try {
			SecretKeyFactory factory = SecretKeyFactory
					.getInstance("PBKDF2WithHmacSHA256");
			KeySpec spec = new PBEKeySpec(rawPassword.toCharArray(), salt, 65536, 256);
			SecretKey tmp = factory.generateSecret(spec);
			SecretKeySpec secretKey = new SecretKeySpec(
					tmp.getEncoded(), "AES");
			return secretKey;
		} catch (InvalidKeySpecException e) {
			Logger.log(Logger.ERROR, this, 
					"Unable to generate key for 256-AES. Error: " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Logger.log(Logger.ERROR, this, 
					"Unable to generate key for 256-AES due to No such algorithm exception. Error: " + e.getMessage());
		}
		return null;
	}

	/**
	 * With a null password only the marker counts: 1 encrypted, 0 not, -1 missing file or open
	 * failure.
	 */
	public int getEncryptionStatus(File inputFile) {
		int answer = this.getPasswordStatus(inputFile, null);
		return answer;
	}
	/**
	 * @param inputFile
	 * @return 1 means file is encrypted and password is known or not known
	 * 0 means file is NOT encrypted
	 * 2 means file is encrypted and password is incorrect
	 * -1 means the inputFile could not be found
	 * 
	 */
	public int getPasswordStatus(File inputFile, String password) {
		if (inputFile.exists() == false)
			return -1;


		try {
			// readHeader catches its own IOExceptions, so the catch below only sees errors from
			// opening or closing the file.
			int expectedHash = password == null ? 0 : password.hashCode();

			InputStream input = new BufferedInputStream(new FileInputStream(inputFile)); 
			EncryptionHeader header = this.readHeader(expectedHash, input);
			input.close();

			if (password == null) {
				return header.aesDetected ? 1 : 0;
			}
			if (header.aesDetected) {
				if (header.passwordOk) {
					return 1;
				} else {
					return 2;
				}
			} else {
				return 0;
			}

		} catch(IOException e) {
			Logger.log(Logger.ERROR, this,e.getMessage(),e);
		}
		return -1;
	}

	/**
	 * Describes whichever file this instance read a header from last, not necessarily the file
	 * passed most recently.
	 */
	public String getHeaderInfo() {
		if (this.lastHeader == null) {
			return "Header not available";
		}
		return this.lastHeader.describe();
	}
	/**
	 * @param inputFile
	 * @return -1 means failed cause either file is not found
	 * -2 means the file is not encrypted file 
	 * -3 means the password does not match file password
	 * -4 means some other internal error
	 */
	public long getOriginalLength(File inputFile, int expectedHash) {
		// Codes follow the javadoc, except that -1 means the file is missing and -4 covers open or
		// close errors.
		if (inputFile.exists() == false)
			return -1L;


		try {

			InputStream input = new BufferedInputStream(new FileInputStream(inputFile)); 
			EncryptionHeader header = this.readHeader(expectedHash, input);
			input.close();

			if (header.aesDetected == false) {
				return -2L;
			}
			if (header.passwordOk == false) {
				return -3L;
			}

			return header.originalLength;


		} catch(IOException e) {
			Logger.log(Logger.ERROR, this,e.getMessage(),e);
		}
		return -4L;
	}


	/**
	 * Throws DataException with code 1 for a file without the marker and code 2 for a hash
	 * mismatch; processFile maps code 2 to -4 and code 1 to -3.
	 */
	public void transformFile(File inputFile, File outputFile, String clearTextPassword,
			boolean encrypt) throws IOException, DataException {

		SecretKey key;
		if (this.useAes256) {
			key = this.deriveKeyPbkdf2(clearTextPassword);  	
		} else {
			key = this.buildAesKey(clearTextPassword);
		}

		this.initCiphers(key);
		if (this.initError != null) {
			DataException de = new DataException(this.initError);
			throw de;
		}

		// The streams are opened only after cipher setup succeeds, so an init failure creates no
		// output file.
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(inputFile));
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));

		this.totalLength = inputFile.length();
		this.bytesProcessed = 0L;

		if (encrypt) {
			Logger.log(Logger.DEBUG, "AesEncrypter", "Encrypting " + inputFile.getName());
			// The header takes 25 bytes: writeUTF("AES") is a 2-byte length plus 3 bytes, then 4 +
			// 4 + 8 + 4 for the two ints, the long and the last int.
			DataOutputStream dout = new DataOutputStream(out);
			dout.writeUTF("AES");
			// Only the String hashCode is stored; decryption compares it, so a different password
			// with the same hashCode passes this check.
			dout.writeInt(clearTextPassword.hashCode());
			dout.writeInt(this.useAes256 == true ? 256 : 128); //bit length
			dout.writeLong(inputFile.length()); //original length
			dout.writeInt(this.useAes256 == true ? 2 : 1); //version
			// Passes out rather than dout; DataOutputStream keeps no buffer of its own, so the
			// header bytes are already in out ahead of the ciphertext.
			long totalBytesRead = this.encryptStream(in, out);

			if (totalBytesRead != inputFile.length()) {
				DataException de = new DataException("Unable to entire file " + inputFile.getAbsolutePath() + ". Bytes encrypted: " + totalBytesRead);
				throw de;
			}
		} else {
			Logger.log(Logger.DEBUG, "AesEncrypter", "Decrypting " + inputFile.getName());

			// DataInputStream inside readHeader does not read ahead, so exactly the header is
			// consumed and in is left at the first ciphertext byte.
			EncryptionHeader headerRecord = this.readHeader(clearTextPassword.hashCode(), in);
			if (headerRecord.aesDetected == false) {
				in.close();
				out.close();
				DataException de = new DataException("File does not appear to be encrypted", 1);
				throw de;
			}

			if (headerRecord.passwordOk == false) {
				in.close();
				out.close();
				DataException de = new DataException("Password is incorrect. Cannot decrypt.", 2);
				throw de;
			}

			// switch the key and ciphers to the bit length recorded in the header
			if ((headerRecord.bitLength == 256) && this.useAes256 == false) {
				this.useAes256 = true;
				key = this.deriveKeyPbkdf2(clearTextPassword);
				this.initCiphers(key);
				if (this.initError != null) {
					in.close();
					out.close();
					DataException de = new DataException(this.initError);
					throw de;
				}
			} else if ((headerRecord.bitLength == 128) && this.useAes256 == true) {
				this.useAes256 = false;
				key = this.buildAesKey(clearTextPassword);
				this.initCiphers(key);
				if (this.initError != null) {
					in.close();
					out.close();
					DataException de = new DataException(this.initError);
					throw de;
				}
			}

			this.decryptStream(in, out);

		}
		// out may already be closed by encryptStream or decryptStream; closing it again is
		// harmless.
		try {
			in.close();
			out.close();
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, e.getMessage(), e);
		}
	} //transformFile

	private EncryptionHeader readHeader(int expectedHash, InputStream in) {
		EncryptionHeader answer = new EncryptionHeader();

		DataInputStream din = new DataInputStream(in);

		try {
			String aes = din.readUTF();
			// For an unencrypted file the first two bytes are read as a string length; a short
			// file or invalid bytes throw inside readUTF and are treated as not encrypted.
			answer.aesDetected = aes.equals("AES");
			if (answer.aesDetected == false) { // not an encrypted file, remaining fields stay unset
				return answer;
			}
			answer.passwordHash = din.readInt();
			answer.passwordOk = expectedHash  == answer.passwordHash;
			answer.bitLength = din.readInt(); //bit length
			answer.originalLength = din.readLong(); //original length
			answer.version = din.readInt(); 

			// Only logs a mismatch; decryption still goes ahead using bitLength alone.
			boolean sanityCheck = ((answer.bitLength == 256) && (answer.version == 2)) || 
					((answer.bitLength  ==128) && (answer.version == 1));
			if (sanityCheck == false) {
				Logger.log(Logger.WARNING, this, "Either bit length or version does not match. BitLength: " + answer.bitLength + ", version: " + answer.version);
			}
		} catch(IOException e) {
			// Fields read before the failure keep their values, but aesDetected false makes every
			// caller ignore them.
			answer.aesDetected = false;
		}
		this.lastHeader = answer;

		return answer;
	}

	/**
	 * 
	 * @param encryptedFile
	 * @param expectedHash
	 * @return 1- if file is encrypted and hash matches with expectedHash
	 * -1 - if file is encrypted and hash does not match. expectedHash
	 * -2  file does not exist
	 * -3 file is not encrypted
	 * -100 ioexception or some other exception
	 *  
	 */
	public int verifyPasswordHash(File encryptedFile, int expectedHash) {
		// A null file returns -2 before anything is opened; any other failure is logged and
		// returns -100.
		try {
			if (encryptedFile == null || encryptedFile.exists() == false) {
				return -2;
			}
			InputStream nin = new BufferedInputStream(new FileInputStream(encryptedFile)); 
			EncryptionHeader header = this.readHeader(expectedHash, nin);
			nin.close();
			if (header.aesDetected == false) {
				return -3;
			}
			if (header.passwordOk == false) {
				return -1;
			}
			return 1;
		} catch(Throwable t) {
			Logger.log(Logger.ERROR, this, "Unable to verify encryption hash for " 
					+ encryptedFile +  ". " + t.getMessage());
		}
		return -100;
	}
}
