/*
 * File count and byte total of a deletion, held by FileStats.
 */
package app.util;

public class DeletionStats extends FileStats {
  
  public DeletionStats (int totalDeletedFiles, long totalBytes) {
    super (totalDeletedFiles, totalBytes);
  }
  

}
