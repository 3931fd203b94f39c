package app.util;

import logging.Logger;
import data.DataException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import x.XmlChecker;

/**
 * Subclasses supply the config folder and the filter; archives are kept in an "archives" folder
 * inside the config folder.
 */
public abstract class ConfigBackup {


  /**
   * Zips the config folder into an archive named by timestamp. Errors are only logged, so callers
   * never learn that a backup failed.
   */
  public void backup () {
    File configFolder = getConfigFolder();
    File archivesFolder = getArchivesFolder();

    File targetFile = new File (archivesFolder, StringUtils.timestamp() + ".zip");
    // Skipped only when an archive with the same name already exists and was modified within the
    // last 24 hours.
    if (! needsBackup (targetFile)) return;

    try {
      // Which files go in is up to the subclass filter; the archives folder itself lies inside the
      // folder being zipped.
      ZipUtils.zip (configFolder.getAbsolutePath(), targetFile.getAbsolutePath(), getArchiveFilter());
    } catch (Exception e) {
      Logger.log (Logger.ERROR, this, "Unable to backup config folder. " + e.getMessage());
    }

  }

  /**
   * Determines the name to use for a config backup copy.
   *
   * @param rootName Name of the config file
   * @return Name of the backup version of a file. 
   */
  protected String makeBackupName (String rootName) {
    String ret = StringUtils.removeExtension (rootName);
    String extension = StringUtils.getExtension (rootName, false);
    String extraName = StringUtils.formatTimestamp (System.currentTimeMillis(), true);
    // Colons are not allowed in Windows file names, so they are swapped for underscores.
    extraName = extraName.replace (':', '_');
    // Result is base name, a dash, the timestamp, then whatever getExtension returned, appended as
    // is.
    ret += ("-" + extraName + extension);
    return ret;
  }
  /** 
   * @return Returns a filter that will compose the list of config files 
   * to be archived. 
   */
  protected abstract FilenameFilter getArchiveFilter ();

  /**
   * @return A File object that points to the archives folder
   */
  protected File getArchivesFolder() {
    File ret = new File (getConfigFolder(), ("archives"));
    // Created on demand; the mkdirs result is ignored.
    if (! ret.exists()) ret.mkdirs();
    return ret;
  }
  /**
   * @return A File object that points to the configuration folder
   */
  protected abstract File getConfigFolder();
  /**
   * Checks to see if the file should be renewed or not
   * 
   * @param archive File object pointing to the archive file.
   * @return True if backup will be performed. 
   */
  private boolean needsBackup (File archive) {
    if (! archive.exists()) return true;
    // Back up at most once a day
    if (archive.lastModified() < (System.currentTimeMillis() - (1000*60*60*24))) return true;
    return false;
  }
  /**
   * Restore a config file from the specified archive
   * 
   * @param archive File object points to a zip archive containing an old version of the file
   * @param fileName Name of the file to be restored
   * @param parseXML  If true, then the file will be parsed. Corrupt files will not be restored
   * @return True if the file has been restored.
   */
  protected boolean restoreFromArchive (File archive, String fileName, boolean parseXML) {
    try {
      int extractionResult = ZipUtils.unzipEntry(archive.getAbsolutePath(),
          getConfigFolder().getAbsolutePath(), fileName);

      // Any result other than 1 counts as failure and is not logged.
      if (extractionResult != 1) return false;
      if (parseXML) {
        File configFileAsFile = new File (getConfigFolder(), fileName);
        InputStream in = null;
        try {
          in = new FileInputStream (configFileAsFile);
          XmlChecker checker = new XmlChecker (in);
          if (checker.isValid()) {
            Logger.log(Logger.INFO, this, "Successfully restored " + fileName + " from " + archive.getName());
          } else {
            Logger.log(Logger.INFO, this, "Wanted to restore " + fileName + " from " + archive.getName() + " but that appears corrupted.");
            // Closed before deleting, since an open file may not be deletable on Windows; closing
            // again in finally is harmless.
            in.close(); 
            configFileAsFile.delete();
            return false;
          }
        } catch (FileNotFoundException e) {
          Logger.log(Logger.INFO, this, "Wanted to restore " + fileName + " from " + archive.getName() + " but was not found.");
          return false;
        } catch (Throwable t) {
          Logger.log(Logger.INFO, this, "Wanted to restore " + fileName + " from " + archive.getName() + " but that appears corrupted due to " + t.getClass().getName() + ": " + t.getMessage());
          if (in != null) try {in.close();} catch (IOException ioe) {}
          configFileAsFile.delete();
          return false;
        } finally {
          if (in != null) try {in.close();} catch (IOException ioe) {}
        }
      } else {
        Logger.log(Logger.INFO, this, "Successfully restored " + fileName + " from " + archive.getName());
      }
    } catch (DataException e) {
      Logger.log(Logger.WARNING, this, "Unable to extract " + fileName + " from " + archive.getName() + ". Error: " + e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Restore a config file from available archives.
   * 
   * The process starts with the latest archive and in case restoration fails, the next one is tried, and so on
   * 
   * @param fileName Name of the file to be restored
   * @param parseXML If the restored file should be parsed. If true, then it will not be restored if a
   *  parsing exception occurs.
   * @return True if the file was restored from one of the archives.
   */
  public boolean restore (String fileName, boolean parseXML) {
    FileNameFilter filter = new FileNameFilter (".zip");
    File [] files = getArchivesFolder().listFiles (filter);

    // Newest archive first. Long.compare avoids the overflow that subtracting two timestamps could
    // cause.
    Arrays.sort (files, new Comparator<File> () {
      @Override
      public int compare (File f1, File f2) {
        return Long.compare (f2.lastModified(), f1.lastModified());
      }
    });

    File currentFile = new File (getConfigFolder(), fileName);
    // The existing file is moved to a timestamped name before any extraction. If the rename fails
    // nothing is restored, so the current file is never overwritten.
    if (currentFile.exists()) {
      File temp = new File (getConfigFolder(), makeBackupName(fileName));
      if (! currentFile.renameTo(temp)) {
        Logger.log (Logger.ERROR, this, "Wanted to restore " + fileName + " but could not create a backup");
        return false;
      }
    }

    // The first archive that yields a usable file wins; older ones are not touched.
    for (File file : files) {
      if (restoreFromArchive (file, fileName, parseXML)) return true;
    }
    // No archive worked; the previous file stays under its backup name.
    return false;
  }

}
