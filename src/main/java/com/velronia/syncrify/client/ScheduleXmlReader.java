package com.velronia.syncrify.client;

import app.base.ConfigurableBase;
import app.util.StringUtils;

/**
 * Reads a schedule, as the sync_schedType, sync_hour, sync_minute and sync_days elements of a
 * <syncrify> block hold it.
 */
public class ScheduleXmlReader extends ConfigurableBase {

	public ScheduleXmlReader(String xml) {
		readConfigText(xml);
	}

	/**
	 * @return true when the text parsed and every schedule element holds a number
	 */
	public boolean isValid() {
		return StringUtils.isNumeric(getEmbeddedNodeValue("sync_schedType")) && StringUtils.isNumeric(getEmbeddedNodeValue("sync_hour"))
				&& StringUtils.isNumeric(getEmbeddedNodeValue("sync_minute")) && StringUtils.isNumeric(getEmbeddedNodeValue("sync_days"));
	}

	/**
	 * Sets the schedule's type, hour, minute and days from the block.
	 */
	public void apply(MacPlistSchedule schedule) {
		schedule.setScheduleType(Integer.parseInt(getEmbeddedNodeValue("sync_schedType")));
		schedule.setHour(getEmbeddedNodeValue("sync_hour"));
		schedule.setMinute(getEmbeddedNodeValue("sync_minute"));
		schedule.setDays(getEmbeddedNodeValue("sync_days"));
	}
}
