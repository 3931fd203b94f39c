package com.velronia.syncrify.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import logging.Logger;
import app.util.StringUtils;
import remote.ServerPing;

/**
 * Represents the plist file that gets installed for managing launch agents
 * on mac.
 */
public class MacPlistSchedule  extends LaunchAgentManager{
	
	private File jarFile;
	private int hour;
	private int minute;
	private int days;
	private int scheduleType;
	private boolean installed;	

	public MacPlistSchedule(String profileName) {
		installed = false;
		setProfileName(profileName);
		refreshInstalled();
	}
	
	private String buildDictEntry( String weekDay) {
		String NL = "\n";
		String dayKey = "";
		if ( weekDay != null) {
			dayKey = "            <key>Weekday</key>" + NL + 
			"            <integer>" + weekDay + "</integer>" + NL;			
		}
		String answer = 
			"        <dict>" + NL + 	             
			"            <key>Hour</key>" + NL + 
			"            <integer>" + this.hour +"</integer>" + NL + 
			"            <key>Minute</key>" + NL + 
			"            <integer>" + this.minute + "</integer>" + NL + 
			dayKey + 
			"        </dict>" + NL;
		return answer;
	}
	
	
	/**
	 * Returns identifier for the launch agent
	 * @return
	 */
	@Override
	protected String getLabel() {
		// launchd labels and the plist file name get underscores in place of spaces, so "My
		// Profile" becomes com.syncrify.profile.My_Profile.
		String modifiedProfileName = StringUtils.replace(profileName, " ", "_");
		return "com.syncrify.profile." + modifiedProfileName;
	}
		
	private void refreshInstalled() {
		// Set at construction, and again by writePlist and uninstall.
		this.installed = getPlistFile().exists();
	}
	
	/**
	 * uninstalls the plist file for this profile. 
	 * @return
	 */
	public boolean uninstall() {		
		File plistFile = this.getPlistFile();
		if (plistFile.exists()) {
			// The job is unloaded while its file still exists, because launchctl is given the
			// plist path. It returns false only when there was no file.
			this.runLaunchctl("unload");
			plistFile.delete();			
			refreshInstalled();
		}  else {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Returns true if an agent using the same profile name is already installed
	 * .. though it may not exactly match in all details. 
	 * @return
	 */
	public boolean isInstalled() {
		return this.installed;
	}
	
	private String readEmbeddedXml() {
		try {
			String entireXML = StringUtils.readFile(getPlistFile());

			// The returned text lies between the two markers that buildProfileXml's block is
			// wrapped in by the template. A read failure gives an empty string.
			int startPos = entireXML.indexOf("SYNCRIFY_XML_START") + 
					  "SYNCRIFY_XML_START".length();
			int endPos = entireXML.indexOf("SYNCRIFY_XML_END", startPos); 
			
			if ( startPos < 0 || endPos < 0)
				return "";
					
			return entireXML.substring(startPos, endPos);			
		} catch (IOException ex) {
		}
		return "";
	}

	
	public int getScheduleType() {
		return scheduleType;
	}


	public int getDays() {
		return days;
	}


	public int getHour() {
		return hour;
	}


	/**
	 * returns the path of the jar file
	 * @return String
	 */
	private String getJarPath() {
		return findWorkingDirectory() + "/SyncrifyClient.jar";
	}
	

	public int getMinute() {
		return minute;
	}


	/**
	 * Calculates the name for the plist file that will launch the jar file
	 * @return File 
	 */
	@Override
	protected File getPlistFile() {
		String plistFilename = 
			System.getProperty("user.home") + 
			"/Library/LaunchAgents/" + 
			getLabel()+ 
			".plist";
		return new File (plistFilename);
	}
	
	
	private String buildSchedulerXml() {		
		final String NL = "\n";
		// Type 2 is a fixed interval: minute counts minutes and launchd wants seconds, so 15
		// becomes StartInterval 900.
		if ( scheduleType == 2) {
			
			// Interval specified in minutes
			
			String answer = 
				"<key>StartInterval</key>" + NL + 
				"<integer>" + minute *60 + "</integer>";
			return answer;

		}  else if ( scheduleType == 1){
			//
			// Daily schedule specified by days
			//
		
			if ( days == 0x7f) {
				String answer = 
					"<key>StartCalendarInterval</key>" + NL + 
					buildDictEntry(null);
				return answer;
				
			} else {
				String answer =
					"<key>StartCalendarInterval</key>" + NL + 
					"        <array>" + NL;
				int[] dayBits = {1, 2, 4, 8, 0x10, 0x20, 0x40};
				// Each set bit adds its own dict whose Weekday is the bit index. For example, days
				// 0x22 (Monday and Friday) gives Weekday 1 and Weekday 5.
				for (int i=0; i < 7; i++) {
					if ( (days & dayBits[i]) == dayBits[i] ) {
						answer += buildDictEntry(i + "");
					}
					
				}
				answer += NL + "        </array>";
				return answer;				
			}
		} else {
			// Any type other than 1 or 2 puts this text into the plist in place of a schedule key.
			return "Error";
		}
	}
	
	
	/**
	 * Identifies the directory that contains the client jar file
	 * @return String
	 */
	private String findWorkingDirectory() {		
		// jarFile is cached, so when writePlist calls this a second time it reuses the first
		// result without prompting again, as long as that file exists.
		if ( jarFile != null && jarFile.exists())
			return jarFile.getParentFile().getAbsolutePath();
		
		String currentDir = System.getProperty("user.dir");
		File candidate = new File (currentDir); 
		
		// If we can find a "SyncrifyClient.app" in this dir, use it
		if ( new File (candidate, "SyncrifyClient.app").exists()) {
			
			// Assuming we found the SyncrifyClient.app, see if we can locate the jar file
			// within the bundle
			jarFile = new File(
					candidate.getAbsolutePath() + 
					"/SyncrifyClient.app/Contents/Resources/Java",
					"SyncrifyClient.jar");

			if ( ! jarFile.exists())
				Logger.log (Logger.ERROR, this, "Unable to locate Jar file in app bundle");

			return jarFile.getParentFile().getAbsolutePath();
		} else { 

			// see if BackupClient.app exists
			if ( new File (candidate, "BackupClient.app").exists()) {
				
				// Look for the jar file within the BackupClient bundle
				jarFile = new File(
						candidate.getAbsolutePath() + 
						"/BackupClient.app/Contents/Resources/Java",
						"SyncrifyClient.jar");
				
				if ( ! jarFile.exists())
					Logger.log (Logger.ERROR, this, "Unable to locate Jar file in app bundle");

				return jarFile.getParentFile().getAbsolutePath();
				
			} else {
			
				jarFile = new File(currentDir, "SyncrifyClient.jar");
				if ( ! jarFile.exists()) {
				
					// We cannot locate the jar file. Ask the user for it
					String message = "Unable to locate SyncrifyClient.jar. Would you like to select the location of this file";
					// This opens a dialog over the main window, so writing a plist can block on
					// user input.
					if ( StringUtils.confirm(MainWindow.getFrame(), message)) {
						jarFile = StringUtils.chooseFile( 
								MainWindow.getFrame(), 
								currentDir,
								".jar|Syncrify Jar File", 
								true, 
								1);		
					} else {
						jarFile = null;
					}
				}
				return jarFile != null ? jarFile.getParentFile().getAbsolutePath() : currentDir;
			}
		}
	}
	
	
	/**
	 * Builds the XML block with the schedule settings that is embedded in the
	 * plist file, so it can be read back later
	 * @return String
	 */
	private String buildProfileXml() {
		final String NL = "\n";
		String answer = 
			"  <syncrify>" + NL +
			 "      <sync_schedType>" + this.scheduleType +"</sync_schedType>" + NL +
			 "      <sync_hour>" + this.hour + "</sync_hour>" + NL +
			 "      <sync_minute>" + this.minute + "</sync_minute>" + NL +
			 "      <sync_days>" + this.days + "</sync_days>" + NL + 
			"  </syncrify>";
		return answer;
	}

	/**
	 * reader.apply writes the parsed values back into this object's schedule fields.
	 */
	private boolean loadFromXml() {
		String xml = readEmbeddedXml();
		ScheduleXmlReader reader = new ScheduleXmlReader (xml);
		if ( reader.isValid()) {
			reader.apply(this);
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Reloads XML data from the contents of the plist file
	 * @return
	 */
	public boolean reloadFromPlist() {
		if ( this.installed) {
			return loadFromXml();
		} 
		return false;
	}

		
	/**
	 * Writes the plist file with all the scheduling information and such
	 * so that it can launched 
	 *
	 */
	public void writePlist (){
		try {
			
			// 
			// Read the template plist file
			//
			InputStream inputStream = this.getClass().getResourceAsStream("/resources/mac.plist");
			if ( inputStream == null) {
				Logger.log (Logger.ERROR, this, "mac.plist file not found. Cannot continue.");				
				return;
			}
			String template = StringUtils.readStream(inputStream);

			//
			// Replace tokens with all the key peices of information
			//
			Hashtable< String, String> keywords = new Hashtable<String, String>();
			// Text values are escaped for XML, so that a name such as "Tom & Jerry" keeps the plist valid
			keywords.put("JAR_FILE_LOCATION", ServerPing.escape(this.getJarPath()) );
			keywords.put("PROFILE_LABEL", ServerPing.escape(this.getLabel()) );
			keywords.put("PROFILE_NAME", ServerPing.escape(this.profileName) );
			keywords.put("WORKING_DIRECTORY", ServerPing.escape(this.findWorkingDirectory()));
			keywords.put("SCHEDULER_KEY", buildSchedulerXml());
			keywords.put("SYNCRIFY_XML_DATA", buildProfileXml());
			
			// Tokens in the template are delimited by "##", for example ##PROFILE_LABEL##.
			template = StringUtils.replaceTokens(template, keywords, "##");
			
			// Check if a scheduled job already exists for this profile
			if ( getPlistFile().exists()) {
				unload();
			}
			
			// write the profile to plist file
			File plistFile = getPlistFile();
			if ( ! plistFile.getParentFile().exists())
				plistFile.getParentFile().mkdirs();
			StringUtils.writeFile(plistFile, template);
			refreshInstalled();
			
			load();
			
		} catch(Exception ex) {
			// Failures are logged rather than thrown, so the caller cannot tell whether the
			// schedule was saved.
			Logger.log (Logger.ERROR, this, "Unable to save schedule " + ex.getMessage(), ex);
		}
		
	}

	//
	// Data set and get methods
	//
	
	public void setScheduleType(int backupType) {
		this.scheduleType = backupType;
	}
	
	public void setDays(int day) {
		this.days = day;
	}
	public void setDays(String day) {
		if( day != null && StringUtils.isNumeric(day))
			this.days = Integer.parseInt(day);
	}

	public void setHour(int hour) {
		this.hour = hour;
	}
	public void setHour(String hour) {
		// Integer.parseInt throws on null or non-numeric text. setDays(String) ignores such input
		// instead.
		this.hour = Integer.parseInt(hour);
	}
	public void setMinute(int minute) {
		this.minute = minute;
	}
	public void setMinute(String minute) {
		this.minute = Integer.parseInt(minute);
	}
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	
	/**
	 * Returns a text description for current scheduling information
	 * @return String
	 */		
	public String getScheduleDescription() {
		boolean isAm = 
			this.hour < 12;
		String runningDays = "every day";
		// 127 is 0x7f, all days set; any smaller mask is spelled out day by day.
		if (days  < 127)
			runningDays = getDayNames();
		
		if ( isAm) {
			// Converts to a 12-hour clock: hour 0 shows as 12 AM, 12 as 12 PM, and 13 as 1 PM.
			int modifiedHour = hour == 0 ? 12 : hour;
			return 
				modifiedHour + ":" + 
				StringUtils.padLeft(this.minute + "", 2, '0') + " AM " + 
				runningDays;
		} else {
			int modifiedHour = hour == 12 ? 12 : hour - 12;
			return 
				modifiedHour + ":" + 
				StringUtils.padLeft(this.minute + "", 2, '0') + " PM " + 
				runningDays; 
		}
	}
	
	
	private String getDayNames() {
		StringBuffer answer = new StringBuffer();
		
		if ( (days & 1) == 1)
			answer.append ("Sunday");
		if ( (days & 2) == 2)
			answer.append (", Monday");
		if ( (days & 4) == 4)
			answer.append (", Tuesday");
		if ( (days & 8) == 8)
			answer.append (", Wednesday");
		if ( (days & 0x10) == 0x10)
			answer.append (", Thursday");
		if ( (days & 0x20) == 0x20)
			answer.append (", Friday");
		if ( (days & 0x40) == 0x40)
			answer.append (", Saturday");

		return answer.indexOf(", ") == 0 ? answer.substring(2) : answer.toString();
	}
}
