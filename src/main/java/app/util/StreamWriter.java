/*
 * Writes ints through IntEncoder, and strings as a byte-length prefix followed by their UTF-8
 * bytes.
 */
package app.util;

import java.io.IOException;
import java.io.OutputStream;

public class StreamWriter {

  public static void writeInt (OutputStream out, int data) throws IOException {
    out.write (IntEncoder.encode(data));
  }

  public static void writeString (OutputStream out, String data) throws IOException {
    byte [] dataBytes = data.getBytes ("UTF-8");
    // Prefix counts bytes, not chars.
    writeInt (out, dataBytes.length);
    out.write (dataBytes);
  }

}
