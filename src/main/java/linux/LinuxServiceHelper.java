package linux;

import java.io.File;

/**
 * The service's init.d script: /etc/init.d/syncrifyclient, or the file that the system property
 * syncrify.init.script names.
 */
public class LinuxServiceHelper {

	private String[] command(String action) {
		String script = System.getProperty("syncrify.init.script", "/etc/init.d/syncrifyclient");
		return new File(script).exists() ? new String[] { script, action } : null;
	}

	/**
	 * @return the command that stops the service, null when the script is missing
	 */
	public String[] getStopCommand() {
		return command("stop");
	}

	/**
	 * @return the command that starts the service, null when the script is missing
	 */
	public String[] getStartCommand() {
		return command("start");
	}
}
