package com.velronia.syncrify.client.service;

import java.io.File;

import com.velronia.syncrify.client.AppPaths;

import logging.Logger;

/**
 * Starts the service: makes the logs folder of the config folder if needed, cleans up the old logs and starts the five-second and wake-up loops, which
 * are stopped when the process is.
 */
public class ServiceLauncherImpl implements ServiceLauncher {

	public static void main(String[] args) {
		final ServiceHelper helper = ServiceHelper.getInstance();
		new File(AppPaths.getInstance().getConfigFolder(), "logs").mkdirs();
		helper.cleanUpLogFiles();
		helper.startPingLoop();
		helper.startWakeupLoop();
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				helper.setStopped(true);
				Logger.log(Logger.INFO, "ServiceLauncher", "Service stopped.");
			}
		}));
		Logger.log(Logger.INFO, "ServiceLauncher", "Service started.");
	}
}
