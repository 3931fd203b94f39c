package com.velronia.syncrify.client;

import java.io.File;

/**
 * The launch agent that runs the service itself on macOS.
 */
public class MacServiceManager extends LaunchAgentManager {

	@Override
	protected String getLabel() {
		return "com.syncrify.service";
	}

	@Override
	protected File getPlistFile() {
		return new File(System.getProperty("user.home") + "/Library/LaunchAgents/" + getLabel() + ".plist");
	}
}
