package com.velronia.syncrify.client.service;

import com.velronia.syncrify.client.AppPaths;

import app.util.ProcessRunner;
import logging.Logger;

/**
 * Installs and removes the service on Windows with sc.exe.
 */
public class ServiceInstaller {

	public static final String SERVICE_NAME = "SyncrifyClientService";

	/**
	 * @param install true creates and starts the service; false stops and deletes it
	 */
	public void configure(boolean install) {
		String binPath = "\"" + AppPaths.getInstance().getJavaCommand() + "\" -cp \""
				+ AppPaths.getInstance().getClientRuntimeFile().getAbsolutePath() + "\" " + ServiceLauncherImpl.class.getName();
		String[][] commands = install
				? new String[][] { { "sc.exe", "create", SERVICE_NAME, "binPath=", binPath, "start=", "auto" }, { "sc.exe", "start", SERVICE_NAME } }
				: new String[][] { { "sc.exe", "stop", SERVICE_NAME }, { "sc.exe", "delete", SERVICE_NAME } };
		ProcessRunner runner = new ProcessRunner();
		for (String[] command : commands) {
			StringBuffer out = new StringBuffer();
			int code = runner.execute(command, out, out);
			Logger.log(code == 0 ? 20000 : 30000, this, command[0] + " " + command[1] + " returned " + code + ". " + out);
		}
	}
}
