package com.velronia.syncrify.client;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.util.StringUtils;

/**
 * Reads a schedule, as the sync_schedType, sync_hour, sync_minute and sync_days elements of a
 * <syncrify> block hold it.
 */
public class ScheduleXmlReader {

	private Document document;

	public ScheduleXmlReader(String xml) {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
		} catch (Exception e) {
			document = null;
		}
	}

	String getValue(String tag) {
		if (document == null)
			return "";
		NodeList nodes = document.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	/**
	 * @return true when the text parsed and every schedule element holds a number
	 */
	public boolean isValid() {
		return StringUtils.isNumeric(getValue("sync_schedType")) && StringUtils.isNumeric(getValue("sync_hour"))
				&& StringUtils.isNumeric(getValue("sync_minute")) && StringUtils.isNumeric(getValue("sync_days"));
	}

	/**
	 * Sets the schedule's type, hour, minute and days from the block.
	 */
	public void apply(MacPlistSchedule schedule) {
		schedule.setScheduleType(Integer.parseInt(getValue("sync_schedType")));
		schedule.setHour(getValue("sync_hour"));
		schedule.setMinute(getValue("sync_minute"));
		schedule.setDays(getValue("sync_days"));
	}
}
