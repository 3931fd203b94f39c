package com.velronia.syncrify.client;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.base.ConfigurableBase;
import app.util.FileNameFilter;
import app.util.StringUtils;
import files.FileCopier;
import logging.Logger;

/**
 * A backup profile: the file <name>.syncrify in the config folder, an XML document such as
 * <pre>
 * &lt;profile&gt;
 *   &lt;hostName&gt;http://backup.example:5800&lt;/hostName&gt; &lt;userId&gt;joe&lt;/userId&gt; &lt;password&gt;...&lt;/password&gt;
 *   &lt;include&gt;/home/joe/docs&lt;/include&gt;
 *   &lt;syncrify&gt;&lt;sync_schedType&gt;1&lt;/sync_schedType&gt;&lt;sync_hour&gt;9&lt;/sync_hour&gt;
 *     &lt;sync_minute&gt;30&lt;/sync_minute&gt;&lt;sync_days&gt;127&lt;/sync_days&gt;&lt;/syncrify&gt;
 *   &lt;nextRun attempt="0"&gt;1766000000000&lt;/nextRun&gt;
 * &lt;/profile&gt;
 * </pre>
 * The schedule is that of MacPlistSchedule: type 1 runs at hour:minute on the weekdays of the
 * days mask (bit 0 Sunday), type 2 every minute minutes; any other type means no schedule.
 */
public class BackupProfile extends ConfigurableBase {

	public static final String PROFILE_SUFFIX = ".syncrify";
	/** What getNextRunAt gives for a profile without a schedule. */
	public static final long NO_SCHEDULE = Long.MIN_VALUE + 100;

	private String name;

	/**
	 * @param withSuffix give the file names rather than the profile names
	 * @return the profiles in the config folder, sorted
	 */
	public static List<String> listProfiles(boolean withSuffix) {
		String[] files = new File(AppPaths.getInstance().getConfigFolder()).list(new FileNameFilter(PROFILE_SUFFIX));
		List<String> answer = new ArrayList<String>();
		if (files == null)
			return answer;
		Arrays.sort(files);
		for (String file : files)
			answer.add(withSuffix ? file : StringUtils.truncate(file, PROFILE_SUFFIX.length()));
		return answer;
	}

	private static File fileOf(String name) {
		return new File(AppPaths.getInstance().getConfigFolder(), name + PROFILE_SUFFIX);
	}

	public static boolean profileExists(String name) {
		return fileOf(name).isFile();
	}

	public static boolean deleteProfile(String name) {
		return fileOf(name).delete();
	}

	/**
	 * @return the server URL of the first profile; null when there is none
	 */
	public static String getDefaultServerUrl() {
		List<String> names = listProfiles(false);
		return names.isEmpty() ? null : new BackupProfile(names.get(0)).getHostName();
	}

	/**
	 * @param name the profile to read; null gives a new, empty profile
	 */
	public BackupProfile(String name) {
		this.name = name;
		if (name == null) {
			setXml("<profile/>");
		} else if (profileExists(name)) {
			try {
				setXml(StringUtils.readFile(fileOf(name)));
			} catch (Exception e) {
				Logger.log(Logger.ERROR, this, "Unable to read profile " + name + ". " + e.getMessage());
			}
		}
	}

	public boolean isValid() {
		return name != null && document != null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getXml() {
		try {
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Replaces the profile's content; text that is not XML leaves it invalid.
	 */
	public void setXml(String xml) {
		readConfigText(xml);
	}

	/**
	 * @param keepBackup keep the file it replaces as <name>.syncrify.bak
	 */
	public boolean save(boolean keepBackup) {
		File file = fileOf(name);
		try {
			if (keepBackup && file.exists())
				FileCopier.getInstance().copy(file, new File(file.getPath() + ".bak"));
			StringUtils.writeFile(file, getXml());
			return true;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, "Unable to save profile " + name + ". " + e.getMessage());
			return false;
		}
	}

	private Element element(String tag) {
		NodeList nodes = document == null ? null : document.getElementsByTagName(tag);
		return nodes == null || nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}

	private String get(String tag) {
		return getEmbeddedNodeValue(tag);
	}

	private void set(String tag, String value) {
		Element element = element(tag);
		if (element == null) {
			element = document.createElement(tag);
			document.getDocumentElement().appendChild(element);
		}
		element.setTextContent(value);
	}

	private int getInt(String tag) {
		String value = get(tag);
		return StringUtils.isNumeric(value) ? Integer.parseInt(value) : 0;
	}

	public String getHostName() {
		return get("hostName");
	}

	public void setHostName(String hostName) {
		set("hostName", hostName);
	}

	public String getUserId() {
		return get("userId");
	}

	public void setPassword(String password) {
		set("password", password);
	}

	/**
	 * @return the included folder with that path, null when the profile has none
	 */
	public IncludedObject findIncludedObject(String topLevelFolder) {
		for (IncludedObject included : getIncludedObjects()) {
			if (new File(included.getTopLevelFolder()).equals(new File(topLevelFolder)))
				return included;
		}
		return null;
	}

	public List<IncludedObject> getIncludedObjects() {
		List<IncludedObject> answer = new ArrayList<IncludedObject>();
		NodeList nodes = document == null ? null : document.getElementsByTagName("include");
		for (int i = 0; nodes != null && i < nodes.getLength(); i++)
			answer.add(new IncludedObject(nodes.item(i).getTextContent().trim()));
		return answer;
	}

	/**
	 * @param reference the time to count from; 0 means now
	 * @return the time left until the next run, negative once it has passed; NO_SCHEDULE when the
	 * profile has no schedule. A schedule that has no next run yet gets one first.
	 */
	public long getNextRunAt(long reference) {
		int type = getInt("sync_schedType");
		if (type != 1 && type != 2)
			return NO_SCHEDULE;
		if (get("nextRun").length() == 0)
			updateNextRun();
		if (get("nextRun").length() == 0)
			return NO_SCHEDULE;
		return Long.parseLong(get("nextRun")) - (reference == 0 ? System.currentTimeMillis() : reference);
	}

	/**
	 * @param anyDay don't consult the weekdays of a daily schedule
	 * @return true when the schedule lets the profile run now
	 */
	public boolean isDue(boolean anyDay) {
		int type = getInt("sync_schedType");
		if (type == 2)
			return true;
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		return type == 1 && (anyDay || (getInt("sync_days") & (1 << today)) != 0);
	}

	/**
	 * Computes the run that follows now and saves it.
	 */
	public void updateNextRun() {
		long now = System.currentTimeMillis();
		long next = 0L;
		if (getInt("sync_schedType") == 2) {
			next = now + Math.max(1, getInt("sync_minute")) * 60000L;
		} else if (getInt("sync_schedType") == 1 && (getInt("sync_days") & 0x7f) != 0) {
			Calendar at = Calendar.getInstance();
			at.set(Calendar.HOUR_OF_DAY, getInt("sync_hour"));
			at.set(Calendar.MINUTE, getInt("sync_minute"));
			at.set(Calendar.SECOND, 0);
			at.set(Calendar.MILLISECOND, 0);
			while (at.getTimeInMillis() <= now || (getInt("sync_days") & (1 << (at.get(Calendar.DAY_OF_WEEK) - 1))) == 0)
				at.add(Calendar.DAY_OF_MONTH, 1);
			next = at.getTimeInMillis();
		}
		setNextRun(0, next);
	}

	/**
	 * Sets and saves the next run; setNextRun(0, 0L) erases it.
	 * @param attempt how many times the run has been tried
	 */
	public void setNextRun(int attempt, long time) {
		set("nextRun", time == 0L ? "" : String.valueOf(time));
		element("nextRun").setAttribute("attempt", String.valueOf(attempt));
		save(false);
	}
}
