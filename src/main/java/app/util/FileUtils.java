package app.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * A collection of very simple methods to deal with files.
 */
public class FileUtils {

  public static final String FILE_SEPARATOR = File.separator;

  /**
   * Right-pads text with padChar up to length; longer text is returned as it is.
   */
  public static String pad (String text, int length, char padChar) {
    StringBuilder ret = new StringBuilder (text);
    while (ret.length () < length) {
      ret.append (padChar);
    }
    return ret.toString ();
  }

  /**
   * Writes data to the file at path, replacing what it held.
   */
  public static void writeToFile (String path, byte [] data) throws IOException {
    java.io.FileOutputStream out = new java.io.FileOutputStream (path);
    try {
      out.write (data);
    } finally {
      out.close ();
    }
  }

  /**
   * Recursively copies a directory. The source directory must exist; the
   * destination directory is created if missing.
   * 
   * @param fromFolder
   *          Directory to copy from.
   * @param toDir
   *          Location of the destination directory.
   * @return Number of files copied.
   * @exception java.io.IOException
   *              Thrown an IOException occurs. Partial results may have been
   *              copied to the destination directory.
   */
  public static int copyDirectory (File fromFolder, File toDir)
      throws java.io.IOException {
    int numCopied = 0;
    // A missing source, or a destination that cannot be created, returns 0 without an exception.
    if (!fromFolder.exists ()) {
      return numCopied;
    }
    if (!toDir.exists ()) {
      if (!toDir.mkdirs ()) {
        return numCopied;
      }
    }
    // Do the copy of the directory
    String [] sFiles = fromFolder.list ();
    if (sFiles == null) {
      throw new java.io.IOException ("Unable to list " + fromFolder);
    }
    for (String sFile : sFiles) {
      // Subfolder copies add to the total; only files are counted, never folders.
      numCopied += copyEntry (new File (fromFolder, sFile), new File (toDir,
          sFile));
    }
    return numCopied;
  }

  /**
   * Determines the type of entry specified as the first parameter. Either
   * copyDirectory or copy is called depending on if source is a file.
   * 
   * @param source
   *          Source entry. Could be a file or a directory.
   * @param destination
   *          Destination. Could be a file or a directory and must also exist at
   *          least up to the last dir
   * @return Number of files copied.
   * @exception java.io.IOException
   *              If there is an unexpected error
   */
  private static int copyEntry (File source, File destination)
      throws java.io.IOException {
    if (source.isDirectory ()) {
      return copyDirectory (source, destination);
    } else if (source.isFile ()) {
      files.FileCopier.getInstance ().copy (source, destination);
      return 1;
    }
    // Entries that are neither file nor directory are skipped and count 0.
    return 0;
  }

  /**
   * Deletes a folder and everything below it.
   * 
   * @param folder
   *          Directory to delete
   * @return True if directory was deleted
   */
  public static boolean  deleteRecursively (File folder) {
    // A plain file is not deleted and gives false. Only the final delete of the top folder decides
    // the result.
    boolean result = false;
    if (!folder.exists ()) {
      return false;
    }
    if (folder.isDirectory ()) {
      File [] listItems = folder.listFiles ();
      // listFiles gives null when the folder cannot be read.
      if (listItems == null) {
        return false;
      }
      for (int i = 0; i < listItems.length; i++) {
        // A link to a folder is deleted as a link; what it points to is left alone.
        if (listItems [i].isDirectory () && !java.nio.file.Files.isSymbolicLink (listItems [i].toPath ())) {
          // Subfolders are emptied first because File.delete only removes empty directories.
          // Failures on children are ignored.
          deleteRecursively (listItems [i]);
        }
        listItems [i].delete ();
      }
      result = folder.delete ();
    }
    return result;
  }

  /**
   * Deletes all files in the folder specified that match the filter.
   *
   * @param folder Folder containing files to delete.
   * @param filter If null, then all files will be deleted.
   * @return A FileStats object with the total number of deleted files and the
   * bytes recovered. A null result will be returned if the folder does not exist.
   */
  public static DeletionStats deleteMatching (File folder, FileFilter filter)  {
    // A missing folder gives null; a plain file path gives zeros and is left alone.
    if (!folder.exists ()) {
      return null;
    }
    // Keep track of totals here
    int totalDeletedFiles = 0;
    long bytesDeleted = 0;
    if (filter == null) {
      filter = new FileFilter () {
        public boolean accept (File file) {
          return true;
        }
      };
    }
    if (!folder.isDirectory ()) {
      return new DeletionStats (totalDeletedFiles, bytesDeleted);
    }
    File [] kids = folder.listFiles ();
    if (kids == null) {
      return new DeletionStats (totalDeletedFiles, bytesDeleted);
    }
    for (int i = 0; i < kids.length; i++) {
      // Folders are recursed without the filter; it only decides which files are deleted. Links to
      // folders are not followed.
      if (kids [i].isDirectory () && !java.nio.file.Files.isSymbolicLink (kids [i].toPath ())) {
        // File is a folder. Call this recursively.
        DeletionStats holder = deleteMatching (kids [i], filter);
        totalDeletedFiles += holder.getCount ();
        bytesDeleted += holder.getBytes ();
      } else if (kids [i].isFile ()) {
        // File is a file. Delete
        if (filter.accept (kids [i])) {
          // Size is read before deleting, since a deleted file reports length 0.
          long size = kids [i].length ();
          if (kids [i].delete ()) {
            bytesDeleted += size;
            ++totalDeletedFiles;
          }
        }
      }
    }
    // Done deleting files. Now delete the child directory
    folder.delete ();
    return new DeletionStats (totalDeletedFiles, bytesDeleted);
  }

  /**
   * Creates a <code>FileFilter</code> based on date criteria
   *
   * @param timeTarget The timestamp to match against
   * @param direction How the file's timestamp compares to the target:
   *             <ul>
   *             <li>-1 returns files OLDER than the timestamp</li>
   *             <li> 0 returns files whose timestamp matches the specified value exactly</li>
   *             <li> 1 returns files that are NEWER than the timestamp</li>
   *             </ul>
   *             The comparison is done with the <code>File.lastModified()</code> in milliseconds.
   *
   * @return File filter which will return <code>true</code> result as per the
   * list explained above. NO DEFAULT IS PROVIDED.
   */
  public static FileFilter createDateFilter (final long timeTarget,
      final int direction) {
    return new FileFilter () {
      /**
       * @param fn
       *          File to check.
       * @return <code> true </code> if the file's timestamp matches the filter
       */
      public boolean accept(File fn) {
        // Any direction other than -1, 0 or 1 matches nothing.
        if (direction == -1 && fn.lastModified() < timeTarget) return true;
        if (direction == 0 && fn.lastModified () == timeTarget) return true;
        if (direction == 1 && fn.lastModified () > timeTarget) return true;
        return false;
      }
    };
  }

  /**
   * Counts number of files matching the FilenameFilter specified, within the directory given
   * 
   * @param directory Directory to stat.
   * @param recursive If true, then subfolders will also be stated
   * @param filter If not null, then only those files which match the filter will be counted
   * @return Total number of matching files
   */

  public static long countFiles (File directory, boolean recursive,
      FilenameFilter filter) {

    long count = 0;
    // The filter also applies to subfolders, so one it rejects is not descended. A plain file
    // argument counts 1 regardless of the filter.
    if (directory.isDirectory ()) {
      File [] matches = null;
      if (filter == null) {
        matches = directory.listFiles ();
      } else {
        matches = directory.listFiles (filter);
      }
      // listFiles gives null when the folder cannot be read.
      if (matches == null) {
        return 0;
      }
      for (int i = 0; i < matches.length; i++) {
        // Without recursion, subfolders are neither descended nor counted.
        if ((matches [i].isDirectory ()) && (recursive)) {
          count += countFiles (matches [i], recursive, filter);
        } else if (matches [i].isFile ()) {
          count++;
        }
      }
      return count;

    } else if (directory.isFile ()) {

      count++;

    }
    return count;
  }

  /**
   * Goes up in the hierarchy until an existing folder is found.
   *
   * @param folder Deepest possible path to start.
   * @return A legal file object that exists.
   */
  public static File findExistingAncestor (File folder) {

    if (folder == null) return null;
    // The loop is capped at 10000 levels; if nothing up to the root exists, null is returned.
    for (int i = 0; i < 10000; i++) {
      if (folder.exists ()) return folder;
      folder = folder.getParentFile ();
      if (folder == null) return null;
    }
    return null;
  }

  /**
   * Adds up the bytes of all files (recursively) specified by the filename filter.
   * 
   * @param directory Directory to compute 
   * @param filter If not null, then only those files which match the filter will be counted 
   * @return A FileStats object
   */
  public static FileStats tally (File directory, FilenameFilter filter) {

    FileStats ret = new FileStats (0, 0);
    // The filter applies at every level. A path that is not a directory counts 1 with its length,
    // even if it does not exist (length 0).
    if (directory.isDirectory ()) {
      File [] matches = null;
      if (filter == null) {
        matches = directory.listFiles ();
      } else {
        matches = directory.listFiles (filter);
      }
      if (matches == null) {
        return ret;
      }
      for (int i = 0; i < matches.length; i++) {
        if (matches [i].isDirectory ()) {
          FileStats temp = tally (matches [i], filter);
          ret.add (temp);
        } else {
          ret.incrementCount();
          ret.addBytes (matches [i].length());
        }
      }
      return ret;
    }
    ret.incrementCount();
    ret.addBytes(directory.length());
    return ret;

  }

  /**
   * @param folder path to check for
   * @return Returns <code>true</code> if folder is an existing path and contains zero files and zero folders.
   */
  public static boolean isEmptyDirectory(File folder) {
    if ((folder == null) || (!folder.isDirectory ())) return false;
    File [] kids = folder.listFiles ();
    // An unreadable folder also gives false.
    if (kids == null) return false;
    if (kids.length == 0) return true;
    return false;
  }

  /**
   * Loops through a filesystem hierarchy starting at a specified point and records all subfolder. Only
   * folders are recorded, not files.
   *
   * @param startingPoint Top point in the filesystem hierarchy to traverse through
   * @param fieldSeparator String to place between each level in the hierarhcy. This method is called recursively
   * @param filterRegex If non-null, then the regular expression against which folder names will be matched
   * @return List of Strings representing hierarchy of the folder.
   */
  public static java.util.List <String> listSubdirectories (File startingPoint, String fieldSeparator, String filterRegex) {
    java.util.List <String> ret = new java.util.ArrayList <String> (20);
    // A null or missing start gives an empty list.
    if ((startingPoint == null) || (!startingPoint.exists())) return ret;
    File [] dirList = startingPoint.listFiles();
    // Null for a plain file or a folder that cannot be read.
    if (dirList == null) return ret;
    String oneDir = null;
    for (int i = 0; i < dirList.length; i++) {
      if (dirList[i].isDirectory()) {
        oneDir = dirList[i].getName ();
        // The regex must match the whole name and only decides whether this level is listed;
        // non-matching folders are still traversed. For a/b with regex "b", only "a" + separator +
        // "b" is added.
        if (filterRegex == null) ret.add (oneDir);
        else if (oneDir.matches (filterRegex)) ret.add (oneDir);
        // Recursively traverse through this folder
        List <String> subdirectories = listSubdirectories (dirList[i], fieldSeparator , filterRegex);
        for (int g = 0; g < subdirectories.size();g++) {
          String oneSubdirectory = subdirectories.get(g);
          if ((oneSubdirectory != null) && (oneSubdirectory.length() > 0)) ret.add (oneDir + fieldSeparator + oneSubdirectory);
          
        }
      }
    }
    return ret;
  }

  /**
   * Generates a DIR command to the passed output stream.
   *
   * @param path Full name of the location to render the contents of.
   * @param out OutputStream to render results to. This method will generate
   * several lines of text out to it. This stream will not be closed.
   * @throws IOException If an IO error occurs
   */
  public static void writeDirectoryListing (File path, OutputStream out) throws java.io.IOException {

    // Errors are written to the stream as text, not thrown.
    if ((path == null) || (! path.exists())) {
      out.write ("Invalid path".getBytes());
      out.flush ();
      return;
    }

    // Now let us loop through the directory and output the contents

    File [] children = path.listFiles ();
    // Null for a plain file or a folder that cannot be read.
    if (children == null) {
      out.write ("Unable to access path".getBytes());
      out.flush ();
      return;
    }

    String oneLine = "Directory of " + path.getAbsolutePath() + "\r\n" + "\r\n";
    out.write (oneLine.getBytes());

    int fileCount = 0;
    int folderCount = 0;
    int other = 0;
    long totalFileSize = 0;

    for (int i = 0; i < children.length; i++) {
      oneLine = "";
      // Columns: date right-aligned in 23 characters, a 7-character type marker, size
      // right-aligned in 16. Lines end in CRLF.
      oneLine += StringUtils.padLeft (StringUtils.formatDate (children[i].lastModified()), 23, ' ');
      oneLine += (children[i].isDirectory() ? " <DIR> " : "       ");
      oneLine += (StringUtils.padLeft (StringUtils.formatSize (children[i].length()), 16, ' '));
      oneLine +=  " " + children[i].getName() + "\r\n";
      // getBytes uses the platform default charset, so non-ASCII names depend on it.
      out.write (oneLine.getBytes());
      if (children[i].isFile()) {
        totalFileSize += children[i].length();
        fileCount++;
      } else if (children[i].isDirectory()) {
        // Folders are counted but their length is not added to the file total.
        folderCount++;
      } else {
        other++;
      }
    }

    // Finally, the number of files, dirs and bytes used/free
    oneLine  = "                     " + fileCount + " File(s) " + StringUtils.padLeft ((StringUtils.formatSize ( totalFileSize)) + "", 16, ' ') + " bytes        " + "\r\n";
    oneLine += "                     " + folderCount + " Dir(s) " + StringUtils.padLeft ((StringUtils.formatSize ( path.getFreeSpace())) + "", 16, ' ') + " bytes free   " + "\r\n";
    oneLine += "                     " + other + " Other object(s) " + "\r\n";

    out.write (oneLine.getBytes());
    out.flush ();

  }



}
