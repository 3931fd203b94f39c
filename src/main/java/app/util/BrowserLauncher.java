/*
 * Opens a URL in a web browser, through java.awt.Desktop when it supports browsing, else by
 * starting a platform open command picked by OsDetector. openUrl makes that choice and runCommand
 * launches one program and judges whether it started; failures are logged and returned as false
 * rather than thrown.
 */
package app.util;

import logging.Logger;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class BrowserLauncher {

  public boolean openUrl (String url) {

        // Fallback path: commands are tried in order, and the first one judged to have started
        // ends the search with true.
        if (! Desktop.isDesktopSupported() || (!Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))) {
      Logger.log (Logger.DEBUG, "DesktopApi", "Will attempt to open browser using runCommand");
            if (OsDetector.isLinux()) {
        String userName = System.getProperty ("user.name");
        // Running as root only logs a warning; the commands below are still tried.
        if ((userName != null) && userName.equals("root")) {
            Logger.log (Logger.WARNING, this,
                "A web browser cannot be opened when running as root. Try opening the browser manually to " + url);
        }

                if (runCommand("kde-open", url)) return true;
                if (runCommand("gnome-open", url)) return true;
                if (runCommand("xdg-open", url)) return true;
            }

            if (OsDetector.isMac()) {
                if (runCommand("open", url)) return true;
            }

            if (OsDetector.isWindows()) {
        if (runCommand("explorer", url)) return true;
            }

      Logger.log (Logger.DEBUG, "DesktopApi", "Could not find a matching OS to run openBrowser manually.");
      return false;
    }

    Desktop desktop = Desktop.getDesktop();

    try {
      // A malformed URL throws URISyntaxException here, which is caught below and returned as
      // false.
      URI uri = new URI (url);
      desktop.browse (uri);
      return true;
    } catch (IOException e) {
      Logger.log (Logger.ERROR, this, "Wanted to open web browser but an IOException occurred: " + e.getMessage() + ", URL: " + url);
      return false;
    } catch (URISyntaxException e) {
      Logger.log (Logger.ERROR, this, "Wanted to open web browser but an URISyntaxException occurred: " + e.getMessage() + ", URL: " + url);
      return false;
    }
  }

  private boolean runCommand (String progName, String url) {
    List <String> cmdList = new ArrayList<String> ();
    cmdList.add (progName);
    cmdList.add (url);
        Logger.log (Logger.DEBUG, "DesktopApi", "Attempting to run " + progName + " " + url);
        // Program and URL go as separate arguments with no shell, so no shell parses the URL.
        ProcessBuilder pb = new ProcessBuilder (cmdList );
        try {
      Process proc = pb.start ();
      // exitValue throws if the process is still running, and that case counts as success; a
      // process that has already ended returns false whatever its exit code.
      int retCode = proc.exitValue();
      Logger.log (Logger.DEBUG, "DesktopApi", "Exit code: " + retCode);
      return false;
    } catch (IOException e) {
            Logger.log (Logger.DEBUG, "DesktopApi", "Unable to run " + progName + " due to " + e.getClass().getName() + ": " + e.getMessage());
      return false;
    } catch (IllegalThreadStateException itse) {
            // Process is still running, so it started successfully
            Logger.log (Logger.DEBUG, "DesktopApi", "Command appears to have run successfully");
            return true;
        }
  }

}
