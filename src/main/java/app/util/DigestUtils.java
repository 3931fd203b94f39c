package app.util;

import logging.Logger;
import data.DataException;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 message digest helpers
 */
public class DigestUtils {

  /**
   * Converts the binary data to a string. The string does two things.
   * 
   * <ol>
   * <li>Translate binary data to a hex string</li>
   * <li>Have the hex format of the binary in lower case characters</li>
   * </ol>
   * 
   * Each byte of binary data is converted into a number between
   * 0 and 255. This number, converted to hex, is used to
   * generate the String.
   * 
   * It is important to "unsign" the number because bytes that represent a
   * negative number, when converted to hex, result in a hex number with
   * 8 characters. For example, a F0 is converted to FFFFFFF0
   * 
   * @param digest
   *          The digest.
   * @return String MD5 signature in lower case.
   */
  public static String toHex (byte[] digest) {
    // Null and empty input both give "".
    if (digest == null || digest.length == 0) {
      return "";
    }

    StringBuffer ret = new StringBuffer (digest.length * 2);

    for (int i = 0; i < digest.length; i++) {
      String num = Integer.toHexString (toUnsigned (digest [i]));
      // Pads single digits: 0x0A gives "a", written as "0a".
      if (num.length () == 1) {
        ret.append ("0").append (num);
      } else {
        ret.append (num);
      }
    }
    return ret.toString ();
  }

  /**
   * Instantiates a message digest object.
   * 
   * @param algoName Name of the algorithm. You may use MD5, SHA, etc.
   * @return MessageDigest object that handles the algorithm.
   */
  static MessageDigest getDigest (String algoName) {
    try {
      return MessageDigest.getInstance (algoName);
    } catch (java.security.NoSuchAlgorithmException e) {
      // The checked exception becomes unchecked; MD5 must be present on every Java platform.
      throw new RuntimeException (e.getMessage ());
    }
  }

  /**
   * @return Instatiates a MD5 digest
   */
  private static MessageDigest getMd5Digest () {
    return getDigest ("MD5");
  }

  /**
   * Generates a MD5 signature for the entire file.
   * 
   * @param file
   *          File that will be used to generate the digest.
   * @return MD5 signature for the file specified.
   * @exception DataException
   *              Thrown when an IOException or FileNotFoundException occurs.
   */
  public static String computeMd5 (File file) throws DataException {
    // Length is read once; bytes appended later are not hashed.
    return computeMd5 (file, file.length ());
  }

  /**
   * Generates a MD5 signature of the file specified. This method does not
   * necessarily read the entire file; it stops at <code>till</code> bytes
   * counting from the beginning of the file
   * 
   * @param file
   *          File that will be used to generate the digest.
   * @param till
   *          The ending position in the file when generating the signature.
   * @return MD5 signature for the specified portion of the file.
   * @exception DataException
   *              Thrown when an IOException or FileNotFoundException occurs.
   */
  public static String computeMd5 (File file, long till) throws DataException {
    int readSize = 4096;
    long read = 0;
    MessageDigest md5 = getMd5Digest ();

    try {
      InputStream in = new BufferedInputStream (
          new java.io.FileInputStream (file));
      byte [] buffer = new byte [readSize];

      int size;
      // Reads full 4096-byte blocks while they fit, then shrinks readSize to the remainder and
      // stops when it reaches 0. For till = 10000: 4096, 4096, 1808. till = 0 hashes nothing.
      for (read = 0; till >= read + readSize
          || (readSize = (int) (till - read)) != 0; read += size) {
        size = in.read (buffer, 0, readSize);
        // A file shorter than till ends the loop early, leaving read below till.
        if (size == -1)
          break; // Encountered unexpected EOF
        md5.update (buffer, 0, size);
      }

      in.close ();

      // Just to give an indication if the signature is being computed against
      // the entire file
      if (file.length () == till && read != till) {
        Logger.log (
            Logger.WARNING,
            "com.velronia.commons.util.DigestUtils",
            "Wanted to compute MD5 for " + file
                + " but could only read " + read + " of " + till + ".");
      }

      byte [] digest = md5.digest ();
      String hexDigest = toHex (digest);
      return hexDigest;
    } catch (java.io.FileNotFoundException e) {
      throw new DataException ("File not found: " + file + ". Detail: "
          + e.getMessage ());
    } catch (java.io.IOException ioe) {
      throw new DataException (ioe.getMessage (), ioe);
    }

  }

  /**
   * Generates the MD5 signature
   *
   * @param source Source bytes
   * @return Digest.
   */
  public static byte [] digest2 (byte [] source) {
    MessageDigest m = getMd5Digest ();
    return m.digest (source);
  }

  /**
   * Generates the MD5 signature
   *
   * @param source Source string
   * @return Digest.
   */
  public static byte [] digest3 (String source) {
    // Uses the platform default charset, so non-ASCII text may hash differently on other systems.
    return digest2 (source.getBytes ());
  }

  /**
   * @return A number between 0 and 255, inclusive.
   */

  public static int toUnsigned (byte b) {
    // Masking keeps the low 8 bits: (byte) 0xF0 is -16 and gives 240.
    return (b & 0x000000FF);
  }
}
