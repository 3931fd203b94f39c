package app.util;

/**
 * Totals up numbers related to a file
 * 
 */
public class FileStats {

  protected int count;
  protected long bytes;

  /**
   * The parameter names speak of deleted files, but any count works.
   */
  public FileStats (int totalDeletedFiles, long totalBytes) {
    setBytes (totalBytes);
    setCount (totalDeletedFiles);
  }

  /**
   * Merges another total into this one, as tally does for subfolders.
   */
  public void add (FileStats another) {
    addBytes (another.bytes);
    addCount (another.count);
  }

  /**
   * @return the bytes
   */
  public long getBytes () {
    return bytes;
  }

  /**
   * @return the count
   */
  public int getCount () {
    return count;
  }

  /**
   * @param bytes the bytes to add 
   */
  public void addBytes (long bytes) {
    this.bytes += bytes;
  }

  public void incrementCount () {
    ++count;
  }

  public void addCount (int count) {
    this.count += count;
  }

  /**
   * @param totalBytes the bytes to set
   */
  public void setBytes (long totalBytes) {
    bytes = totalBytes;
  }



  /**
   * @param totalDeletedFiles the count to set
   */
  public void setCount (int totalDeletedFiles) {
    count = totalDeletedFiles;
  }


  public String toString () {
    // Bytes are shown through StringUtils.formatSize, not as a raw number.
    return "Total files: " + count + ", total bytes: " + StringUtils.formatSize (bytes);
  }



}
