/*
 * Runs the background side of the backup client as one shared object driven by two timer threads.
 * One thread restores saved-attempt files every five seconds. The other wakes every configured
 * number of minutes to reload settings, apply a pending client update, launch due or requested
 * backups, check for a newer client binary and ping the server. Backups, log submission and
 * restarts run the client program as a separate process, with a command line taken from a custom
 * setting or chosen per operating system. The ping posts client and profile data to the server and
 * acts on the numbered action in each reply, such as running a backup, listing a folder, or
 * reading, saving or rewriting profiles. Data requests return 1 so another ping can go out at
 * once, and the threads share plain fields: a stopped flag polled after each sleep, the resolved
 * server URL, a ping counter and busy flags checked before another ping or file-diff report
 * starts.
 */
package com.velronia.syncrify.client.service;

import R.BuildInfo;

import logging.Logger;

import com.velronia.syncrify.client.AppPaths;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.ClientUtils;
import com.velronia.syncrify.client.FileDiffReporter;
import com.velronia.syncrify.client.HttpFetcher;
import com.velronia.syncrify.client.IncludedObject;
import com.velronia.syncrify.client.MacServiceManager;
import com.velronia.syncrify.client.Settings;
import com.velronia.syncrify.client.SyncrifyClient;

import profile.ProfileData;
import linux.LinuxServiceHelper;
import remote.FileEntry;
import remote.ServerPing;
import exceptions.BufferSizeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.DigestUtils;
import app.util.FileNameFilter;
import app.util.OsDetector;
import app.util.ProcessRunner;
import app.util.StringUtils;
import app.util.SystemInfo;
import app.util.Tokenizer;

/**
 * One instance, from getInstance, holds the state shared by the two loop threads and by the
 * threads it starts for pings, reports and update checks.
 */
public class ServiceHelper {
	
	private static final String LOG_TAG = "ServiceHelper";
	/**
	 * Created by getInstance on its first call and returned on every later call.
	 */
	private static ServiceHelper instance = null;
	
	/**
	 * Downloads a newer client jar from the default profile's server into the patches folder under
	 * targetFileName, after checking its MD5. It is static, reads no instance fields, and
	 * scheduleClientUpdate runs it on its own thread; every failure is logged and swallowed, so
	 * the caller gets no result.
	 */
	public static void updateClientBinary(String targetFileName) {
		String serverUrl = BackupProfile.getDefaultServerUrl();
		// Without a default server there is nothing to compare against, so it returns without
		// logging.
		if (serverUrl == null || serverUrl.trim().length() == 0) {
			return;
		}
		
		ClientUtils clientUtils = new ClientUtils();
		int serverBuildNumber = clientUtils.getServerBuild(serverUrl);
		// Servers below build 655 cannot supply a client this way, so the update stops here.
		if (serverBuildNumber < 655) {
			Logger.log(Logger.DEBUG, LOG_TAG, "Server is using an older build. Cannot update the client.");
			return;
		}
		
		// Check to see if the server is upgraded with LMD support (latest version)
		if (serverBuildNumber >= 936 && clientUtils.isLmdServer(serverUrl)) {
			Logger.log(Logger.INFO, LOG_TAG, "Server has a newer copy of Syncrify Client based on LMD");
			// Adding 1000 lets an LMD server outrank older clients: server build 940 becomes 1940,
			// which is newer than a client build of 1200 and so triggers a download.
			serverBuildNumber += 1000; // Adjust the build number so our client upgrades to newer version
		}
		
		// Equal builds count as not newer, so a client already on 1940 facing an adjusted 1940
		// does nothing.
		if (serverBuildNumber <= BuildInfo.getInstance().getBuildNumber()) {
			return; // If the server is not any newer than the current client, abort
		}
		// The same query with md5=true returns the expected checksum text for the jar.
		String url = serverUrl + "/app?operation=dnci&type=jar";
		String md5Url = serverUrl + "/app?operation=dnci&type=jar&md5=true";
		HttpFetcher fetcher = new HttpFetcher();
		
		// Save this in temp file first, once we are sure about MD5 checksum, move it to appropriate location
		File patchesFolder = AppPaths.getInstance().getPatchesFolder();
		// The download always lands in tempJar.jar first, and only a file whose MD5 matches is
		// moved to targetFileName.
		File tempJarFile = new File(patchesFolder, "tempJar.jar");			
		File targetFile = new File(patchesFolder, targetFileName);
		// Parking name for a verified download whose rename failed, keyed by build; with build
		// 1940 it is tempJar.jar.1940, so a later call for the same build finds it.
		File tempJarWithBuildNumber = new File(tempJarFile.getAbsolutePath() + "." + serverBuildNumber);
					
		if (!patchesFolder.exists()) {
			patchesFolder.mkdirs();
		}			
		try {					
			// If this request was made for previously downloaded file, attempt to rename to perform it				
			if (tempJarWithBuildNumber.exists()) {					
				// A parked file is renamed without downloading again, and this call ends here
				// whether or not the rename works, so a later call retries it.
				if (tempJarWithBuildNumber.renameTo(targetFile)) {
					Logger.log(Logger.INFO, LOG_TAG, "New client binary renamed successfully from " 
							+ tempJarWithBuildNumber.getName() + " to " + targetFileName);					
				} else {
					Logger.log(Logger.ERROR, LOG_TAG, 
							"Unable to rename " + tempJarWithBuildNumber.getAbsolutePath() + " to " +  targetFile.getAbsolutePath());
				}								
				return;
			}
			
			// The checksum is fetched before the jar; a null result is treated below as a
			// mismatch, which deletes the download.
			String expectedMD5String = fetcher.fetchText(md5Url, 30000);			
			boolean success = fetcher.downloadFile(tempJarFile, url);
			
			if (success) {
				String actualMD5String = DigestUtils.computeMd5(tempJarFile).trim();
				// Both sides are trimmed and compared ignoring case, so upper- and lower-case hex
				// digests match.
				if (expectedMD5String == null || !expectedMD5String.trim().equalsIgnoreCase(actualMD5String)) {
					Logger.log(Logger.WARNING, LOG_TAG, "MD5 signature of downloaded client binary does not match. Will remove the temp file. Expected: " 
							+ expectedMD5String + ", actual:" + actualMD5String);
					tempJarFile.delete();
				} else {					
					if (tempJarFile.renameTo(targetFile)) {
						Logger.log(Logger.INFO, LOG_TAG, "New client binary found and downloaded successfully.");						
					} else {
						// When the direct rename fails, the verified file is parked under the
						// build-numbered name that the check above picks up on the next call.
						if (tempJarFile.renameTo(tempJarWithBuildNumber)) {
							Logger.log(Logger.ERROR, LOG_TAG, "Could not rename " + tempJarFile.getName() + " to " + targetFile.getName() 
								+ ". Renaming it to "  + tempJarWithBuildNumber.getName());
						} else {
							Logger.log(Logger.ERROR, LOG_TAG, 
									"Unable to rename " + tempJarFile.getAbsolutePath() + " to " +  targetFile.getAbsolutePath());
						}
					}
				}
			} else {
				Logger.log(Logger.ERROR, LOG_TAG, "Unable to download " + url);
			}
		} catch (Throwable e) {
			// Catching Throwable keeps any error from fetching, hashing or renaming inside this
			// method.
			Logger.log(Logger.ERROR, LOG_TAG, "Unable to download " + url + ". ERROR - " + e.getMessage());
		}
	}
	
	/**
	 * Creates the instance on the first call and hands back the same object afterwards.
	 */
	public static ServiceHelper getInstance() {
		if (instance == null)
			instance = new ServiceHelper();
		return instance;
	}
	
	/**
	 * Time in milliseconds of the last client update check, set when a check starts and again when
	 * it ends; the initial 0 lets the first check run at once.
	 */
	private long lastUpdateCheck;
	/**
	 * Taken once at construction and sent as the start time in remote-enabled pings.
	 */
	private long startTime; 
	/**
	 * Polled by both loops right after each sleep; a loop returns on the first wake-up that finds
	 * it true.
	 */
	private boolean stopped;
	/**
	 * Counts wake-ups whose onWakeup call returned without throwing.
	 */
	private long wakeupCount;
	/**
	 * Server address used for pings and log submission; null makes pingServer resolve it again,
	 * decommission clears it and handleUpdateHost replaces it.
	 */
	private String serverUrl;
	/**
	 * Pre-incremented for every ping posted, immediate repeats included, so the first ping carries
	 * 1.
	 */
	private long pingCounter;
	/**
	 * True while a ping thread is inside pingServer, so startRemoteControl does not start a second
	 * ping.
	 */
	private boolean pingInProgress;
	/**
	 * True while a file-diff report thread runs, so runFileDiffReport refuses another request
	 * meanwhile.
	 */
	private boolean reportRunning;
	
	// Private constructor
	private ServiceHelper() {
		// The start time is fixed when getInstance first builds the object.
		this.startTime = System.currentTimeMillis();
		this.stopped = false;
		this.wakeupCount = 0;
		this.serverUrl = null;
		this.pingCounter = 0;
		this.pingInProgress = false;
		this.reportRunning = false;
		this.lastUpdateCheck = 0;
	}	
		
	/**
	 * Restores each config-folder file ending in .saved_attempt to the same name without that
	 * suffix, replacing any file already there; for example settings.xml.saved_attempt becomes
	 * settings.xml.
	 */
	private void rescueSavedAttempts() {
		FileNameFilter filter = new FileNameFilter();
		filter.setPattern(".saved_attempt");
		// listFiles gives null for a missing or unreadable folder, which ends the call quietly.
		File [] candidates = new File(AppPaths.getInstance().getConfigFolder()).listFiles(filter);
		if (candidates == null) {
			return; 
		}
		for (int i = 0; i < candidates.length; i++) {
			
			// Cuts the 14 characters of .saved_attempt off the full path, which assumes every name
			// the filter passes ends with that suffix.
			String actualFileName = candidates[i].getAbsolutePath().substring(0, candidates[i].getAbsolutePath().length() - ".saved_attempt".length());
			File actualFile = new File(actualFileName);
			
			boolean results = false;
			
			if (!actualFile.exists()) {				
				results = candidates[i].renameTo(actualFile);				
			} else {
				// The existing file is deleted first because renameTo may not replace an existing
				// target; if the delete fails, the saved copy stays for the next five-second pass.
				if (actualFile.delete()) {
					results = candidates[i].renameTo(actualFile);
				} else {
					Logger.log(Logger.ERROR, this, "Wanted to save " + candidates[i] + ", but could not delete the actual file.");
				}
			}
			
			// results is still false after a failed delete, so that case logs a second error here.
			if (!results) {				
				Logger.log(Logger.ERROR, this, "Unable to rename " + candidates[i] + " to " + actualFile);								
			} else {
				Logger.log(Logger.DEBUG, LOG_TAG, "File rescued - " + actualFileName);				
			}
		}		
	}
	
	/**
	 * Deletes every file in the logs folder whose name is BMService, a dotted four-two-two digit
	 * date, then .log. The folder path is the config folder string with logs appended directly.
	 */
	public void cleanUpLogFiles() {
		try {
			FileNameFilter filter = new FileNameFilter(true);
			filter.setPattern("BMService\\.[0-9]{4}-[0-9]{2}-[0-9]{2}\\.log");
			File [] candidates = new File(AppPaths.getInstance().getConfigFolder() + "logs").listFiles(filter);
			for (int i = 0; i < candidates.length; i++) {
				Logger.log(Logger.DEBUG, LOG_TAG, "Deleting: " + candidates[i]);
				candidates[i].delete();
			}
		} catch (Exception e) {			
			// Errors are logged, and files not yet reached in the loop are left in place.
			Logger.log(Logger.ERROR, this, "Unable to clean up log files. " + e.getMessage());
		}
	}
	
	/**
	 * Deletes every profile whose lower-cased host name contains the current serverUrl, then
	 * clears serverUrl so the next ping resolves the address again.
	 */
	private void decommission() {
		try {
			List<String> availableProfiles = BackupProfile.listProfiles(false);
			for (int i = 0; i < availableProfiles.size(); i++) {
				BackupProfile aProfile = new BackupProfile(availableProfiles.get(i));
				if (aProfile.getHostName().toLowerCase().indexOf(serverUrl) >= 0) {
					Logger.log(Logger.INFO, this, "Decommissioning " + aProfile.getName() + " upon server's request.");
					BackupProfile.deleteProfile(aProfile.getName() );
				}
			}
			serverUrl = null;
		} catch (Throwable t) {
			// A failure part way through keeps the deletions already made and leaves serverUrl
			// unchanged.
			Logger.log(Logger.ERROR, this, "Unable to decommission. " + t.getMessage());			
		}
	}
	
	/**
	 * Starts updateClientBinary on a new thread at most once per 600000 ms (ten minutes); a call
	 * inside that window returns at once.
	 */
	private void scheduleClientUpdate(final String targetFileName) {
		if (System.currentTimeMillis() - this.lastUpdateCheck < 600000L) {
			return;
		}
		
		Runnable task = new Runnable() {
			@Override
			public void run() {						
				updateClientBinary(targetFileName);
				// Resetting the time on completion means a long download pushes the next check to
				// ten minutes after it ends.
				lastUpdateCheck = System.currentTimeMillis();
			}
		};
		
		// set now as well, so that no second download starts while this one runs
		this.lastUpdateCheck = System.currentTimeMillis();
		Thread t = new Thread(task);

		t.start();	
	}
	
	/**
	 * True while the client instance lock is held; applyPendingUpdate holds off the restart until
	 * this turns false.
	 */
	private boolean isClientRunning() {
		return AppPaths.getInstance().isRunning(SyncrifyClient.CLIENT_INSTANCE_LOCK);
	}
	
	/**
	 * Starts a loop that wakes up every five seconds to rescue saved attempts, until stopped.
	 */
	public void startPingLoop() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// Local wake-up count for this thread, used only to thin out the debug message.
				long counter = 0;
				while (true) {					
					try {
						// Interrupts are ignored; only the stopped flag ends the loop, and it is
						// checked after each sleep.
						Thread.sleep(5000L);
					} catch (InterruptedException e) {}					
					if (stopped) {
						return;
					}
					if (Logger.isDebugEnabled(LOG_TAG)) {
						// With debug on, logs on every 20th wake, which is about once every 100
						// seconds.
						if (counter % 20 == 0) { 
							Logger.log(Logger.DEBUG, LOG_TAG, "Five second sleeper woke up");
						}					
					}		
					counter++;
					try {
						// rescueAttemptsSafely already logs its own errors; this catch keeps
						// anything else from ending the thread.
						rescueAttemptsSafely();	
					} catch (Throwable e) {
						Logger.log(Logger.ERROR, this, e.getMessage());
					}					
				}
			}
		};
		
		Thread t = new Thread(task);
		t.start();
	}
	
	/**
	 * A non-null custom command from settings, tokenized on spaces, takes priority; otherwise
	 * Linux uses the jar form, Mac the launcher form, and every other system the Windows form.
	 */
	private String[] getClientCommand() {		
		if (Settings.getInstance().getCustomCommand() != null) {
			// If we have custom command defined, use that instead
			Tokenizer tokens = new Tokenizer(Settings.getInstance().getCustomCommand(), " ", '"', false);	
			return tokens.getTokens();
		}
		if (OsDetector.isLinux()) {
			return getJarCommand();
		} else if (OsDetector.isMac()) {
			return getLauncherCommand();
		} else {
			return getWindowsCommand();
		}		
	}
	
	/**
	 * Builds a java -jar command. The jar is chosen in this order: the client runtime file, then
	 * SyncrifyClient.jar, then BackupClient.jar, with SyncrifyClient.jar as the default. Both jar
	 * names are checked relative to the working directory.
	 */
	private String[] getJarCommand() {
		boolean scJarFound = new File("SyncrifyClient.jar").exists();  	
		boolean bcJarFound = new File("BackupClient.jar").exists();		
		File clientRTFile = AppPaths.getInstance().getClientRuntimeFile();
		
		String actualJarFile = "SyncrifyClient.jar"; 
		if (bcJarFound) {
			actualJarFile = "BackupClient.jar";
		}
		if (scJarFound) {
			actualJarFile = "SyncrifyClient.jar"; 
		}
		if (clientRTFile.exists()) {
			actualJarFile = clientRTFile.getAbsolutePath();
		}
				
		// The -Dapple.awt.UIElement=true property goes into this form on every platform that uses
		// it, not only on Mac.
		String [] answer = { AppPaths.getInstance().getJavaCommand(), "-Dapple.awt.UIElement=true", "-jar", actualJarFile };
		return answer;
	}
	
	/**
	 * Returns a single-item command for the SyncrifyClient launcher in the folder named by the
	 * java.launcher.path property when that file exists, otherwise the jar form.
	 */
	private String[] getLauncherCommand() {
		File theFile = new File(System.getProperty("java.launcher.path", ""), "SyncrifyClient");							
		if (theFile.exists()) {
			String [] answer = new String[1];
			answer[0]= theFile.getAbsolutePath();
			return answer;
		} else {		
			return getJarCommand();
		}			
	}
	
	/**
	 * Precedence is SyncrifyClient.exe, then BackupClient.exe, then SyncrifyClient.jar or
	 * BackupClient.jar run by jre/bin/java.exe, all relative to the working directory. When none
	 * is found it still returns BackupClient.exe.
	 */
	private String[] getWindowsCommand() {
		boolean scJarFound = new File("SyncrifyClient.jar").exists();  	
		boolean bcJarFound = new File("BackupClient.jar").exists();
		
		File scFile = new File("SyncrifyClient.exe");
		if (scFile.exists()) {
			String [] result = { "SyncrifyClient.exe" };
			return result;
		}
		
		File bcFile = new File("BackupClient.exe");
		if (bcFile.exists()) {
			String [] result = { "BackupClient.exe" };
			return result;
		}
		
		if (scJarFound) {
			String [] result = { "jre/bin/java.exe", "-jar", "SyncrifyClient.jar" };
			return result;
		}
		
		if (bcJarFound) {
			String [] result = { "jre/bin/java.exe", "-jar", "BackupClient.jar" };
			return result;
		}
		
		String [] result = { "BackupClient.exe" };
		return result;		
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public long getWakeupCount() {
		return wakeupCount;
	}
	
	public String getServerUrl() {
		return serverUrl;
	}
	
	/**
	 * Handles action 6, whose payload is number|newHost|oldHost. Profiles whose host equals
	 * oldHost, ignoring case, are given newHost and saved, and serverUrl becomes newHost for later
	 * passes and pings.
	 */
	private void handleUpdateHost(String payload) {
		Tokenizer tokens = new Tokenizer(payload, "|");
		if (tokens.countTokens() < 3) {
			Logger.log(Logger.DEBUG, this, "UPD_HOST payload has less than 3 tokens.");
			return;
		}
		try {
			// The first token must parse as an integer; otherwise the exception is logged and
			// nothing changes. Its value is not kept.
			Integer.parseInt(tokens.getToken(0));
			String newHostName = tokens.getToken(1);
			String oldHostName = tokens.getToken(2);
						
			List<String> availableProfiles = BackupProfile.listProfiles(false);
			for (int i = 0; i < availableProfiles.size(); i++) {
				BackupProfile aProfile = new BackupProfile(availableProfiles.get(i));
				// Profiles whose lower-cased host already contains newHost are skipped, so
				// repeating the request does not rewrite them.
				if (aProfile.getHostName().toLowerCase().indexOf(newHostName) < 0) {
					if (aProfile.getHostName().equalsIgnoreCase(oldHostName)) {					
						aProfile.setHostName(newHostName);
						aProfile.save(false);
					}
				} 
			}
			this.serverUrl = newHostName;
		} catch (Throwable t) {
			Logger.log(Logger.ERROR, this, "Unable to handle PWDUPD. " + t.getMessage());			
		}
	}
	
	/**
	 * Handles action 5, whose payload is number|flag|userId|newPassword|host. Each profile of that
	 * user, matched ignoring case, gets the new password and is saved: on every host when the flag
	 * is 1, otherwise only where the lower-cased host name contains host.
	 */
	private void handleUpdatePassword(String payload) {
		Tokenizer tokens = new Tokenizer(payload, "|");
		if (tokens.countTokens() < 4) {
			Logger.log(Logger.DEBUG, this, "UPD_PWD payload has less than 4 tokens.");
			return;
		}
		try {
			Integer.parseInt(tokens.getToken(0));
			boolean ignoreHostName = tokens.getToken(1).equals("1");
			String userId = tokens.getToken(2);
			String newPwd = tokens.getToken(3);
			String hostName = tokens.getToken(4);
						
			List<String> availableProfiles = BackupProfile.listProfiles(false);
			for (int i = 0; i < availableProfiles.size(); i++) {
				BackupProfile aProfile = new BackupProfile(availableProfiles.get(i));
				if (ignoreHostName || aProfile.getHostName().toLowerCase().indexOf(hostName) != -1) {
					if (aProfile.getUserId().equalsIgnoreCase(userId)) {						
						aProfile.setPassword(newPwd);
						aProfile.save(false);
					}
				}
			}
		} catch (Throwable t) {
			Logger.log(Logger.ERROR, this, "Unable to handle PWDUPD. " + t.getMessage());			
		}
	}
	
	/**
	 * Starts a loop that wakes up every configured number of minutes to act upon scheduled events, until stopped.
	 */	
	public void startWakeupLoop() {
		// Read once when the loop starts, so the sleep length stays fixed for this thread even
		// though onWakeup reloads settings later.
		final int wakeupTimeInMinutes = Settings.getInstance().getWakeupTime();
		if (wakeupTimeInMinutes != 1) {
			Logger.log(Logger.INFO, this, "Wake up time is set to " + wakeupTimeInMinutes + " minutes.");
		}
		
		Runnable task = new Runnable() {			
			@Override
			public void run() {
				while (true)  {					
					try {
						// A setting of 5 sleeps 300000 ms; because the sleep comes first, the
						// first wake-up happens one full interval after the start.
						Thread.sleep(60000L * wakeupTimeInMinutes);
					} catch (InterruptedException e1) {}
					if (stopped) {
						return;
					}
					Logger.log(Logger.DEBUG, LOG_TAG, "One minute sleeper woke up");
					try {
						onWakeup();
						// Counted only after onWakeup returns normally.
						wakeupCount++;
					} catch (Throwable e) {
						Logger.log(Logger.ERROR, this, e.getMessage());
					}
				}
			}
		};
		Thread thread = new Thread(task);
		thread.start();
	}
	
	/**
	 * Returns true after launching the client to restart the service, when patches/CLIENT_JAR_NAME
	 * exists under the config folder and the client is not running. Otherwise it returns false,
	 * including while the client runs, so a later wake-up tries again.
	 */
	public boolean applyPendingUpdate() {
		String configFolderPath = AppPaths.getInstance().getConfigFolder();		
		File patchesFolder = new File(configFolderPath, "patches");
		File clientRTNew = new File(patchesFolder, ServiceLauncherImpl.CLIENT_JAR_NAME);
		
		if (clientRTNew.exists()) {	
			// This is when we have a newer JAR file in patches folder, and we need to copy it 
			Logger.log(Logger.DEBUG, this, "New " + clientRTNew.getName() + " found in patches folder.");
			
			if (!this.isClientRunning()) {
				restartBackupService();
				return true;
			} else {
				Logger.log(Logger.INFO, this, "Waiting for client to exit before service restarts");
			}			
		} else {
			Logger.log(Logger.DEBUG, LOG_TAG, clientRTNew.getAbsolutePath() + " does not exist.");
		}
		
		return false;
	}
	
	/**
	 * Perform a remote ping and process the results 
	 */
	private void startRemoteControl() {
		// With pinging disabled no thread starts, although everything before this call in onWakeup
		// has already run.
		if (Settings.getInstance().getPingMode() == Settings.MODE_DISABLED) {
			return;
		}
		
		// The flag set by a running ping thread keeps a later wake-up from starting a second ping.
		if (pingInProgress) {
			Logger.log(Logger.DEBUG, LOG_TAG, "A ping is progress. Skipping a one.");
			return;
		}
		Runnable task = new Runnable() {				
			@Override
			public void run() {													
				pingInProgress = true;
				
				try {
					pingServer();
				} catch (Throwable e) {					
					// Errors from pingServer are dropped without logging, and finally still clears
					// the flag.
					return;
				} finally {
					pingInProgress = false;
				}				
			}
		};
		Thread thread = new Thread(task);
		thread.start();		
	}
	
	/**
	 * Create ping and send it to the server 
	 */
	protected void pingServer() {
		// Set the server URL first
		if (serverUrl == null) {						
			// serverUrl is resolved only while null: first from the syncrify.server.url system
			// property, then from the profiles' default server; with neither, no ping is sent.
			String prioritizedServer = System.getProperty("syncrify.server.url");
			if (prioritizedServer == null) {
				String candidate = BackupProfile.getDefaultServerUrl();				
				if (candidate != null && candidate.trim().length() > 0) {
					serverUrl = candidate;
				} else {
					Logger.log(Logger.INFO, this, "Don't know the URL for Syncrify server. Cannot inititiate remote control.");
					return;
				}
			} else {
				serverUrl = prioritizedServer;
			}			
		}
		
		// With no profiles the post is skipped entirely, though serverUrl may already have been
		// set above.
		List<String> availableProfiles = BackupProfile.listProfiles(false);
		
		// If no profiles exist, skip connecting to the server
		if (availableProfiles.size() == 0) {
			Logger.log(Logger.INFO, this, "No profiles exist. Skipping remote control.");
			return;
		}
				
		ServerPing onePing = new ServerPing();
				
		// Only MODE_ENABLED turns on remote mode; any other non-disabled mode sends a basic ping
		// and does not parse the reply.
		onePing.setRemoteEnabled(Settings.getInstance().getPingMode() == Settings.MODE_ENABLED);
		onePing.setClientId(Settings.getInstance().getClientId());
		onePing.setBuildNumber(BuildInfo.getInstance().getBuildNumber());
		// Identity starts as the client key, and remote mode replaces it below with the machine
		// ID.
		onePing.setIdentity(Settings.getInstance().getClientKey());		
		
		onePing.setPingCounter(++pingCounter);					
	
		if (onePing.isRemoteEnabled()) {
			// Populate the package only if it was permitted to do so. 
			onePing.setStartTime(this.startTime);				
			onePing.setIdentity(Settings.getInstance().getMachineId());
			onePing.setTimeZone((Settings.getInstance().getTimeZone() != null && Settings.getInstance().getTimeZone().trim().length() != 0) 
					? Settings.getInstance().getTimeZone() : "System default");
										
			// Remote mode attaches one ProfileData for each listed profile.
			for (int i = 0; i < availableProfiles.size(); i++) {
				ProfileData oneProfileData = new ProfileData();					
				oneProfileData.setProfile( new BackupProfile(availableProfiles.get(i)));					
				onePing.addProfileData(oneProfileData);
			}				
		}
		
		boolean haveToSendRightAway;
		// We could be asked to send another ping right away, in response to the earlier ping,
		// This will done until all of the server instruction have been executed and server
		// is not asked to send right away.
		do {
			haveToSendRightAway = false;
		
			// The URL is rebuilt on each pass, so a host changed by action 6 is used at once. The
			// same onePing object, with any response the handler set on it, is posted on every
			// pass.
			String pingUrl = new ClientUtils().buildServerUrl(this.serverUrl, "cp");		
			HttpFetcher poster = new HttpFetcher();
			
			Map<String, String> parameters = new HashMap<String, String>(3);
			parameters.put("st", "sp");	
			parameters.put("pd", onePing.toPostData());		
			
			String returnedXml;
			try {
				returnedXml = poster.postForm(pingUrl, parameters, "UTF-8", 720000);
				if (onePing.isRemoteEnabled()) {
					if (onePing.parseResponse(returnedXml)) {
						// action is 1 only for the data requests in processServerResponse;
						// commands such as running a backup return -1 and end the loop.
						int action = processServerResponse(onePing);
						// Ping again right away only if the server requested it and the handled action calls for it.
						if (onePing.isImmediatePingRequested() && action == 1) {		
							haveToSendRightAway = true; // This will cause repetition
							onePing.setPingCounter(++pingCounter);
							Logger.log(Logger.DEBUG, LOG_TAG, "Sending another ping right away. ManagedDataResult: " + onePing.getManagedDataResult());
						} else {
							haveToSendRightAway = false;
						}
					} else {
						Logger.log(Logger.INFO, this, "Unexpected server response received while pinging. " + returnedXml);
					}
				}
			} catch (IOException e) {
				// An I/O failure is logged and ends the loop, because haveToSendRightAway is still
				// false.
				Logger.log(Logger.INFO, this, "Unable to ping server. " + e.getMessage());
			}		
		} while (haveToSendRightAway);
	}
	
	/**
	 * Builds command line to launch the associated profile
	 */
	protected String [] buildCommandLine(String profileName) {			
		// A four-item base command gives a six-item result: the base, then -console, then the
		// profile name with PROFILE_SUFFIX appended.
		String [] cmdLine = getClientCommand(); 
		String [] cmdLineWithArgs = new String[cmdLine.length + 2];
		for (int i = 0; i < cmdLine.length; i++) {
			cmdLineWithArgs[i] = cmdLine[i];
		}
		cmdLineWithArgs[cmdLine.length] = "-console";
		cmdLineWithArgs[cmdLine.length + 1] = profileName + BackupProfile.PROFILE_SUFFIX;
		return cmdLineWithArgs;
	}
	
	/**
	 * Build command lines and perform partial backup
	 * @param payload
	 */
	private void handleSyncRequest(String payload) {
		// Handles action 9, whose payload is token|userId|profile|topFolder|path; token 0 is not
		// read. The profile must be valid, belong to userId ignoring case and include topFolder
		// before the client runs with -tF and -sF for just that part.
		if (payload == null || payload.isEmpty()) {
			Logger.log(Logger.ERROR, this, "Unable to perform on-demand synchronization. Payload is missing.");
			return;
		}
		Tokenizer tokens = new Tokenizer(payload, "|");
		if (tokens.countTokens() < 4) {
			Logger.log(Logger.ERROR, this, "Unexpected payload received for synchronization: " + payload);
			return;
		}
		String userId = tokens.getToken(1);
		String profileName = tokens.getToken(2);		
		String topLevelFolder = tokens.getToken(3);		
		String remainingPath = tokens.getToken(4);
		
		BackupProfile profile = new BackupProfile(profileName);
		if (!profile.isValid()) {
			Logger.log(Logger.ERROR, this, "Unable to synchronize. Profile: " + profileName + " is invalid.");
			return;
		}
		
		if (!profile.getUserId().equalsIgnoreCase(userId)) {
			Logger.log(Logger.ERROR, this, "UserID does not match for synchronization. Profile: " + profileName + ", user: " + userId);
			return;
		} 
		
		IncludedObject includedObject = profile.findIncludedObject(topLevelFolder);
		if (includedObject == null) {
			Logger.log(Logger.ERROR, this, "Unable to synchronize. IncludedObject not found: " + topLevelFolder + ". Profile: " + profileName);
			return;
		}
		
		// Both values are replaced by the included object's own top-level folder and by the path
		// resolved against it as an absolute path, before they go on the command line.
		topLevelFolder = includedObject.getTopLevelFolder();
		remainingPath = includedObject.resolvePath(remainingPath).getAbsolutePath();
		
		String [] baseCommandLine = buildCommandLine(profileName);
		
		List<String> cmdLineList = new ArrayList<String>();
		cmdLineList.addAll(Arrays.asList(baseCommandLine));
		cmdLineList.add("-tF");
		cmdLineList.add(topLevelFolder);
		cmdLineList.add("-sF");
		cmdLineList.add(remainingPath);
		String [] templ = new String[0];
		String [] cmdLineWithArgs = cmdLineList.toArray(templ);
		
		Logger.log(Logger.INFO, LOG_TAG, "Executing: " + StringUtils.join(cmdLineWithArgs, " "));
		ProcessRunner starter = new ProcessRunner();							
		starter.start(cmdLineWithArgs, null);		
	}
	
	/**
	 * Each OS test is separate, and on a system that matches none of them nothing happens.
	 */
	public void restartService() {
		if (OsDetector.isWindows()) {	
			reinstallWindowsService();
		}
		if (OsDetector.isMac()) {
			restartMacService();
		}
		if (OsDetector.isLinux()) {
			restartLinuxService();
		}		
	}
	
	/**
	 * Runs the stop command and then the start command from LinuxServiceHelper, collecting both
	 * outputs in the same buffers with a marker line between them. If either command is missing,
	 * it logs an error and runs neither.
	 */
	private void restartLinuxService() {
		LinuxServiceHelper helper = new LinuxServiceHelper();
		String [] stopCommand = helper.getStopCommand();
		String [] startCommand = helper.getStartCommand();
		
		if (stopCommand == null || startCommand == null) {
			Logger.log(Logger.ERROR, this, "Unable to stop/start Syncrify Client Service. Service file not found. Expected path: /etc/init.d/syncrifyclient");
			return;
		}
			
		StringBuffer stdoutString = new StringBuffer(); 
		StringBuffer stderrString = new StringBuffer();
		
		ProcessRunner runner = new ProcessRunner();
		runner.execute(stopCommand, stdoutString, stderrString);
		
		stdoutString.append("\r\n------------------- will attempt to start ---------------\r\n");
		runner.execute(startCommand, stdoutString, stderrString);		
	}
	
	private void restartMacService() {
		MacServiceManager pMan = new MacServiceManager();
		// As the branches below treat it, 0 means not registered, -1 registered but not running,
		// and a positive value a running service.
		int retCode = pMan.getServicePid();
		
		if (retCode == 0) {
			Logger.log(Logger.ERROR, this, "Unable to restart service on Mac. Service is not registered");
		} else if (retCode == -1) {
			if (pMan.load()) {
				Logger.log(Logger.INFO, this, "Successfully started service.");
			} else {
				Logger.log(Logger.ERROR, this, "Unable to run launchctl load for service.");
			}
		} else if (retCode > 0) {
			Logger.log(Logger.INFO, this, "Service is already running. Will stop and restart.");
			if (pMan.unload()) {
				Logger.log(Logger.INFO, this, "Successfully ran launchctl to unload service");
			}
			// One-second pause between unload and load; load runs even when unload did not report
			// success.
			StringUtils.sleep(1000); // Sleep for 1 sec
			if (pMan.load()) {
				Logger.log(Logger.INFO, this, "Successfully started service.");
			} else {
				Logger.log(Logger.ERROR, this, "Unable to run launchctl load for service.");
			}
		}
	}
	
	/**
	 * Calls configure with false and then with true, in that order.
	 */
	private void reinstallWindowsService() {
		ServiceInstaller installer = new ServiceInstaller();
		installer.configure(false);
		installer.configure(true);
	}
	
	/**
	 * Launches the client with -restartBMService
	 */
	public void restartBackupService() {
		// Appends -restartBMService to the base command, so four items become five;
		// applyPendingUpdate calls this when a new client jar is waiting.
		String [] cmdLine = getClientCommand(); 
		String [] cmdLineWithArgs = new String[cmdLine.length + 1];
		for (int i = 0; i < cmdLine.length; i++) {
			cmdLineWithArgs[i] = cmdLine[i];
		}
		cmdLineWithArgs[cmdLine.length] = "-restartBMService";		
		
		Logger.log(Logger.DEBUG, LOG_TAG, "Executing: " + StringUtils.join(cmdLineWithArgs, " "));
		ProcessRunner starter = new ProcessRunner();							
		starter.start(cmdLineWithArgs, null);		
	}
	
	protected void runScheduledTasks() {
		try {
			// A throw from runNowFiles also skips runDueProfiles for this wake-up.
			runNowFiles();			
			runDueProfiles();			
		} catch (Throwable e) {			
			Logger.log(Logger.ERROR, LOG_TAG, "Unable to run backup. " + e.getMessage());
		}
	}
	
	private void runFileDiffReport(final String profileName) {
		// The flag is checked on the calling thread, set inside the new thread and cleared in
		// finally whether or not the report succeeds.
		if (reportRunning) {
			Logger.log(Logger.WARNING, this, "A previous request for File-Diff report is already running. Cannot submit another one. ");
			return;
		}
		Runnable task = new Runnable() {					
			@Override
			public void run() {
				try {
					Logger.log(Logger.INFO, this, "Running file-diff report for profile: " + profileName);
					reportRunning = true;
					FileDiffReporter reporter = new FileDiffReporter(profileName);
					reporter.generate();				
					Logger.log(Logger.INFO, this, "Finished running file-diff report for profile: " + profileName);
				} catch (Throwable e) {
					Logger.log(Logger.ERROR, this, "Unable to successfully finish file-diff report. " + e.getMessage());
				} finally {
					reportRunning = false;
				}				
			}
		};
		Thread t = new Thread(task);
		t.start();
	}
	
	/**
	 * Runs the profiles named by *.now files in the config folder
	 */
	private void runNowFiles() {
		// Each config-folder file that the .now filter passes names a profile to run on this
		// wake-up.
		FileNameFilter filter = new FileNameFilter();
		filter.setPattern(".now");
		File [] candidates = new File(AppPaths.getInstance().getConfigFolder()).listFiles(filter);
		
		if (candidates == null) {
			return; 
		}
		
		for (int i = 0; i < candidates.length; i++) {			
			File oneNowFile = candidates[i];
			String profileName = readProfileNameFromNowFile(oneNowFile);
			
			// A file whose profile name cannot be derived stays in place and is seen again on
			// every wake-up.
			if (profileName != null && profileName.length() > 0) {				
				Logger.log(Logger.INFO, this, "Running profile: " + profileName);
				launchBackup(profileName);					
				oneNowFile.delete(); // If we found the profile name, it is ok to delete it (*.now file).
			} 			
		}
	}
	
	/**
	 * Package-visible. The longer .syncrify.now suffix is tested first because such names also end
	 * with .now, and both tests ignore case; truncate receives the length of the matched suffix,
	 * 13 or 4.
	 */
	String readProfileNameFromNowFile(File oneNowFile) {
		String syncNow = ".syncrify.now";
		String justNow = ".now";
		
		String candidateFile = oneNowFile.getName();
		if (candidateFile.toLowerCase().endsWith(syncNow)) {
			return StringUtils.truncate(candidateFile, syncNow.length());
		} else if (candidateFile.toLowerCase().endsWith(justNow)) {
			return StringUtils.truncate(candidateFile, justNow.length());
		} else {
			return null;
		}
	}
	
	/**
	 * Shared by .now files, due profiles and server action 2, all of which launch the client the
	 * same way.
	 */
	private void launchBackup(String profileName) {
		String [] cmdLineWithArgs = buildCommandLine(profileName);
		
		Logger.log(Logger.INFO, LOG_TAG, "Executing: " + StringUtils.join(cmdLineWithArgs, " "));
		ProcessRunner starter = new ProcessRunner();							
		starter.start(cmdLineWithArgs, null);
	}
	
	/**
	 * Launches each profile that is due. Its next run from getNextRunAt(0L) must be negative, must
	 * not equal one of the three fixed values or NO_SCHEDULE, and isDue(false) must hold.
	 */
	private void runDueProfiles() {
		List<String> availableProfiles = BackupProfile.listProfiles(false);
		
		for (int i = 0; i < availableProfiles.size(); i++) {
			BackupProfile oneProfile = new BackupProfile(availableProfiles.get(i));
						
			long nextRunAt = oneProfile.getNextRunAt(0L);
			if ( 
					nextRunAt == -9223372036854775707L || 
					nextRunAt == -9223372036854775706L ||
					nextRunAt == -9223372036854775705L ||
					nextRunAt == BackupProfile.NO_SCHEDULE 
			) {
				continue;
			}
			
			if (nextRunAt < 0 && oneProfile.isDue(false)) {
				// The next run is updated before the client is launched.
				oneProfile.updateNextRun();					
				Logger.log(Logger.INFO, this, "Running profile: " + oneProfile.getName());
				launchBackup(oneProfile.getName());					
			} 
		}
		
	}
	
	private void rescueAttemptsSafely() {
		try {
			rescueSavedAttempts();
		} catch (Throwable t) {
			Logger.log(Logger.ERROR, this, "Unable to save 2nd attempt profiles. " + t.getMessage());
			return;
		}		
	}
	
	/**
	 * Runs on every wake-up: reloads settings, applies a pending update, runs scheduled tasks,
	 * checks for a newer client and pings the server
	 */
	private void onWakeup() {
		// Settings are reloaded first so every step below sees current values.
		Settings.getInstance().reloadSettings();
		
		// A restart for a pending update skips scheduled tasks, the update check and the ping on
		// this wake-up.
		if (applyPendingUpdate()) {
			return;
		}
		
		runScheduledTasks();
		// Throttled inside scheduleClientUpdate to one check per ten minutes.
		scheduleClientUpdate(ServiceLauncher.CLIENT_JAR_NAME);
		startRemoteControl();
	}
	
	/**
	 * Save the incoming profile to the profile folder.
	 * Receives pipe (|) separated profile name and profile XML.
	 * Returns back a value:
	 *  0 - if it failed to update
	 *  1 - if there was a profile with same name already there
	 *  2 - if there was no profile with the same name
	 * @param onePing
	 */
	private void saveIncomingProfile(ServerPing onePing) {	 				
		 // The payload is name|encodedXml and the name ends at the first pipe, so Docs|<encoded
		 // xml> saves profile Docs. Without a pipe the substring below throws and the response
		 // becomes 0 with the error.
		 String payload = onePing.getPayload();			
		 int pipePosition = payload.indexOf('|');			
		try {
			String profileName = payload.substring(0, pipePosition);
			String profileXml = payload.substring(pipePosition+1);
			String result;

			// Existence is checked before saving, so 1 means a profile of that name existed
			// beforehand and 2 means it did not.
			if (BackupProfile.profileExists(profileName)) {
				result = "1";
			} else {
				result = "2";
			}
			Logger.log(Logger.INFO, this, "Saving incoming profile: " + profileName);
			
			BackupProfile cp = new BackupProfile(null);
			profileXml = ServerPing.decodeXml(profileXml);		// The incoming profile XML is encoded, decode it back.		
			cp.setXml(profileXml);
			cp.setName(profileName);
			cp.save(false);
			onePing.setResponse(result);
		} catch (Throwable t) {
			onePing.setResponse("0 Unable to save profile XML. Error: " + t.getMessage());
		}
	}
	
	/**
	 * Handles actions 100003 to 100005 for the folder named by the payload: 100003 lists folders
	 * and files, 100004 only files, and 100005 only folders.
	 */
	private void sendFileList(ServerPing onePing) {		
		FileEntry requestedFile;		

		try {
			requestedFile = new FileEntry(onePing.getPayload());
		} catch (BufferSizeException e) {
			Logger.log(Logger.ERROR, this, "Invalid path requested from the server. " + e.getMessage() + " - " + onePing.getPayload());
			// -2 tells the server the payload could not be turned into a FileEntry.
			onePing.setResponse("-2");
			return;
		}
		File candidateFolder = new File(requestedFile.getPath());				
		StringBuffer results = new StringBuffer(32000);
	
		boolean includeDirectories = onePing.getAction() == 100003 ||
				onePing.getAction() == 100005; 

		boolean includeFiles = onePing.getAction() == 100003 ||
				onePing.getAction() == 100004;

		File [] files = candidateFolder.listFiles();
		// null when the path is missing, a plain file or a folder that cannot be read
		if (files == null) {
			onePing.setResponse("-1");
		} else {
			// Folders are written before files, and each entry ends with CRLF.
			if (includeDirectories) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						results.append(new FileEntry(files[i]).getEntry()).append("\r\n");
					} 
				}					
			}
			if (includeFiles) {
				for (int i = 0; i < files.length; i++) {
					if (!files[i].isDirectory()) {
						results.append(new FileEntry(files[i]).getEntry()).append("\r\n");
					}
				}
			}
			onePing.setResponse(results.toString());
		}
	}
	
	private void sendProfileList(ServerPing onePing) {
	 	List<String> profiles = BackupProfile.listProfiles(false);		 
	 	onePing.setResponse(StringUtils.joinList(profiles, "|"));
	}
	
	/**
	 * Retrieve profile XML from the disk and send it to the server
	 */
	private void sendProfileXml(ServerPing onePing) {
	 	// A profile that is not valid is answered with ERROR; a valid one sends its XML after
	 	// ServerPing.encodeXml.
	 	String profileName = onePing.getPayload();
	 	BackupProfile cp = new BackupProfile(profileName);
	 	if (cp.isValid()) {
	 		String xml = cp.getXml();
	 		xml = ServerPing.encodeXml(xml);
	 		onePing.setResponse(xml);
	 	} else {
	 		onePing.setResponse("ERROR");
	 		Logger.log(Logger.ERROR, LOG_TAG, "Unable to load XML for profile: " + profileName + ". Will not be able to adminster this profile from server's end.");
	 	}
	}
	
	/**
	 * Sets a boolean flag that is used to communicate stop request to multiple threads
	 * @param stopped
	 */
	public void setStopped(boolean stopped) {	
		// A loop sees the change only after its current sleep ends: up to five seconds for the
		// rescue loop and one wake-up interval for the other.
		this.stopped = stopped;
	}

	public void setServerUrl(String urlForSyncrifyServer) {
		this.serverUrl = urlForSyncrifyServer;	
	}
	
	/**
	 * Appends three arguments to the base command: -submitLogs, the recipients and the current
	 * serverUrl.
	 */
	private void submitLogs(String recipients) {
		String [] cmdLine = getClientCommand(); 
		String [] cmdLineWithArgs = new String[cmdLine.length + 3];
		for (int i = 0; i < cmdLine.length; i++) {
			cmdLineWithArgs[i] = cmdLine[i];
		}
		cmdLineWithArgs[cmdLine.length] = "-submitLogs";
		cmdLineWithArgs[cmdLine.length + 1] = recipients;
		cmdLineWithArgs[cmdLine.length + 2] = serverUrl;
						
		Logger.log(Logger.INFO, LOG_TAG, "Executing: " + StringUtils.join(cmdLineWithArgs, " "));
		ProcessRunner starter = new ProcessRunner();							
		starter.start(cmdLineWithArgs, null);
	}
	
	/**
	 * Erases next run information from all profiles
	 */
	private void submitNextRunInfo(String emailRecipients) {
		// The try wraps the whole loop, so a failure on one profile leaves the profiles after it
		// untouched.
		try {
			List<String> profiles = BackupProfile.listProfiles(false);
			for (String oneProfileName : profiles) {
				BackupProfile oneProfile = new BackupProfile(oneProfileName);
				oneProfile.setNextRun(0, 0L); // This will erase next run information.				
			}
		} catch (Throwable t) {			
			Logger.log(Logger.ERROR, this, "Unable to submit NRI from ServerHelper. " + t.getMessage());			
		}
	}

	/**
	 * Handles various ping responses
	 * @param onePing
	 * @return 1 to send another ping right away, -1 to wait for the next cycle
	 */
	private int processServerResponse(ServerPing onePing) {
		// The payload of a password update carries the new password, so it is not logged
		Logger.log(Logger.DEBUG, LOG_TAG, "One Server response: " + onePing.getAction() + ", payload: " 
				+ (onePing.getAction() == 5 ? "***" : onePing.getPayload()));		
		
		// Action 1 does nothing; it and every other command return -1, and only the data requests
		// numbered from 100000 up return 1.
		if (onePing.getAction() == 1) {
			return -1;
		}
		
		// Run a backup for the profile named in the payload
		else if (onePing.getAction() == 2) {
			if (onePing.getPayload() != null) {
				Logger.log(Logger.INFO, this, "Received a request to run backup from remote server. Profile name: " + onePing.getPayload());
				launchBackup(onePing.getPayload().trim());
			} else {
				Logger.log(Logger.ERROR, this, "Profile name not found in the payload.");
			}
			return -1;
		} 
		
		// Send the log files to the recipients in the payload
		else if (onePing.getAction() == 3) {
			if (onePing.getPayload() != null) {
				Logger.log(Logger.INFO, this, "Received a request to send log files to: " + onePing.getPayload());
				
				// Now we must start up a new process so that it performs the task of delivering the logs.				
				this.submitLogs(onePing.getPayload().trim());
			} else {
				Logger.log(Logger.ERROR, this, "Profile name not found in the payload.");
			}
			return -1;
		} else if (onePing.getAction() == 8) {
			if (onePing.getPayload() != null) {
				Logger.log(Logger.INFO, this, "Received a request to run file-diff report for profile: " + onePing.getPayload());				
				runFileDiffReport(onePing.getPayload().trim());
			} else {
				Logger.log(Logger.ERROR, this, "Profile name not found in the payload.");
			}
			return -1;
		} else if (onePing.getAction() == 7) {
			if (onePing.getPayload() != null) {
				Logger.log(Logger.INFO, this, "Received a request to decommission this client");				
				decommission();
			} else {
				Logger.log(Logger.ERROR, this, "Profile name not found in the payload.");
			}
			return -1;
		} else if (onePing.getAction() == 4) {
			if (onePing.getPayload() != null) {
				Logger.log(Logger.DEBUG, LOG_TAG, "Received a request to send next run information to the server");				
				submitNextRunInfo(onePing.getPayload().trim());
			} else {
				Logger.log(Logger.ERROR, this, "Profile name not found in the payload.");
			}
			return -1;
		} else if (onePing.getAction() == 5) {
			if (onePing.getPayload() != null) {
				Logger.log(Logger.DEBUG, LOG_TAG, "Received a request to modify password for the user");				
				handleUpdatePassword(onePing.getPayload().trim());
			} else {
				Logger.log(Logger.ERROR, this, "Profile name not found in the payload.");
			}
			return -1;
		} else if (onePing.getAction() == 6) {
			if (onePing.getPayload() != null) {
				Logger.log(Logger.DEBUG, LOG_TAG, "Received a request to modify host name in every profile");				
				handleUpdateHost(onePing.getPayload().trim());
			} else {
				Logger.log(Logger.ERROR, this, "Profile name not found in the payload.");
			}
			return -1;
		}
		
		else if (onePing.getAction() == 9) {
			if (onePing.getPayload() != null) {
				Logger.log(Logger.DEBUG, LOG_TAG, "Received a request to synchronize file");				
				handleSyncRequest(onePing.getPayload().trim());
			} else {
				Logger.log(Logger.ERROR, this, "Server sent a request to synchronize but payload is missing.");
			}
			return -1;
		}
		
		// If nothing was asked for
		else if (onePing.getAction() == 100000) {
			// An empty ping gets an empty response, and returning 1 lets a repeat ping go out if
			// the server asked for one.
			onePing.setResponse("");
			Logger.log(Logger.DEBUG, LOG_TAG, "Received an empty ping from server");
			return 1;
		}
		
		// If server asked for a hello... must say something back
		else if (onePing.getAction() == 100002) {
			onePing.setResponse("Hello from " +  SystemInfo.getSystemName());
			Logger.log(Logger.DEBUG, LOG_TAG, "Received a request for Hello");
			return 1;
		}
		
		// If server asked for an entire profile (so it could be inspected in server's interface)
		else if (onePing.getAction() == 100001) {
			sendProfileXml(onePing);
			return 1;
		}

		// If server asked for the list of profiles
		else if (onePing.getAction() == 100006) {
			sendProfileList(onePing);
			return 1;
		}

		// If server asked client to save a profile sent by it
		else if (onePing.getAction() == 100007) {
			saveIncomingProfile(onePing);
			return 1;
		} 
		
		// If server asked for a listing of files and/or folders
		else if (onePing.getAction() == 100003 || onePing.getAction() == 100004 || onePing.getAction() == 100005) {			
			sendFileList(onePing);
			return 1;
		} 

		// Unknown actions fall through to -1, which ends the ping loop.
		return -1;
	}
}
