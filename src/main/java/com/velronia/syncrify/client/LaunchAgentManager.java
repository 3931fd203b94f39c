package com.velronia.syncrify.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import logging.Logger;
import app.util.ProcessRunner;
import app.util.StringUtils;
import app.util.Tokenizer;

/**
 * Commonly used methods to manage launch agents
 */
public abstract class LaunchAgentManager {
	protected String profileName; 

	/**
	 * Implement this method to return the launch agent file name
	 * @return File
	 */
	protected abstract File getPlistFile();
	
	/**
	 * Implement this method to return the launch agent label name
	 * @return String
	 */
	protected abstract String getLabel();
	
	
	/**
	 * Runs launchctl command with the appropriate arguments
	 * @param operation
	 * @return boolean
	 */
	protected boolean runLaunchctl(String operation) {
		
		// Build the launchctl command for the plist file
		String[] cmdLine = new String[3];
		cmdLine[0] = "launchctl";
		cmdLine[1] = operation;		
		cmdLine[2] = this.getPlistFile().getAbsolutePath();

		// Start the new process
		ProcessRunner pStarter = new ProcessRunner();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		pStarter.run(cmdLine, output, null, null);

		String returnedData = output.toString();
		// Any non-blank stdout from launchctl is treated as failure, even with exit code 0. stderr
		// is not captured here.
		if ( ( returnedData != null) && (returnedData.trim().length() > 0)) {
			String msg = "launchctl returned an error during " + operation + ". Message:\r\n\r\n" + returnedData;
			Logger.log(Logger.WARNING, this, msg);
			return false;
		}
		return true;
	}

	
	/**
	 * Loads the plist file to schedule the profile 
	 * @return boolean
	 */
	public boolean load() {
		Logger.log(Logger.DEBUG, "MacPlist", "Loading profile through launchctl");
		return this.runLaunchctl("load");
	}
	
	/**
	 * Runs unload which aborts the profile if its running. 
	 * @return
	 */
	public boolean unload() {
		Logger.log(Logger.DEBUG, "MacPlist", "Unloading profile through launchctl");
		return this.runLaunchctl("unload");
		
	}
	
	
	public String getProfileName() {
		return this.profileName;
	}
	
	
	/**
	 * runs the launchctl statement to check if the service is running
	 * @return int the PID if the service is running, -1 if the plist file exists
	 * but no PID was found, 0 if the plist file does not exist
	 */
	public int getServicePid() {
		String[] cmdLine = new String[2];
		cmdLine[0] = "launchctl";
		cmdLine[1] = "list";
		Logger.log(Logger.DEBUG, "PlistMgr", "Checking if service is running. ");

		// Start the new process
		ProcessRunner pStarter = new ProcessRunner();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ByteArrayOutputStream error = new ByteArrayOutputStream();
		// A non-zero exit code is only logged, and the output is still parsed.
		int retCode = pStarter.run(cmdLine, output, error, null);
		StringUtils.sleep(1000);
		
		if ( retCode != 0)
			Logger.log(Logger.WARNING, this, "Return code from launchctl list is " + retCode); 
		
		String returnedData = output.toString();
		String errorData = error.toString();
		if ( errorData != null && errorData.length() > 0)
			Logger.log(Logger.WARNING, this, "launchctl list returned error. " + errorData);

		Logger.log(Logger.DEBUG, "PlistMgr", "Returned data: " + returnedData);
		
		LineNumberReader lineReader = new LineNumberReader(new StringReader(returnedData));
		String line;
		String label = this.getLabel();
		
		while (true) {
			try {
				if ( (line = lineReader.readLine()) == null)
					break;
				// Each line of launchctl list output holds PID, status and label separated by
				// tabs. Tabs become spaces so the Tokenizer can split on a single delimiter.
				if ( line.endsWith("\t" + label)) {
					line = line.replace('\t', ' ');
					Tokenizer tokens = new Tokenizer(line, " ");
					
					// A job that is loaded but not running shows "-" instead of a PID, so it falls
					// through to the file check.
					if ( StringUtils.isNumeric(tokens.getToken(0))) {
						Logger.log(Logger.DEBUG, "PlistMgr", "Service is running with PID: " + tokens.getToken(0));
						return Integer.parseInt(tokens.getToken(0));
					} else  {
						File plistFile = getPlistFile();
						if ( plistFile.exists()) {
							Logger.log(Logger.DEBUG, "PlistMgr", "launchctl list ran but did not return a matching label. Returning -1");
							// -1 means the plist file exists but no PID was found; 0 means no
							// plist file exists.
							return -1;
						} else {
							Logger.log(Logger.DEBUG, "PlistMgr", "Plist does not exist. Returning 0");
							return 0;
						}						
					}
				}
			} catch (IOException e) {
				Logger.log(Logger.ERROR, this, e.getMessage());
			}
		}

		Logger.log(Logger.DEBUG, "PlistMgr", "launchctl list did not return anything. ");

		// When no line contains the label, the same file check decides between -1 and 0.
		File plistFile = getPlistFile();
		if ( plistFile.exists()) {
			Logger.log(Logger.DEBUG, "PlistMgr", "Plist file exists. Returning -1");
			return -1;
		} else {
			Logger.log(Logger.DEBUG, "PlistMgr", "Plist does not exist. Returning 0");
			return 0;
		}
	}
	
}
