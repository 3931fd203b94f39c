package app.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import logging.Logger;

/**
 * Runs external commands.
 */
public class ProcessRunner {

	/**
	 * Runs the command and waits for it to end. Its output goes to the given streams; a null stream
	 * discards it.
	 * @return the exit code, or -1 when the command could not be run
	 */
	public int run(String[] cmd, OutputStream stdout, OutputStream stderr, File workingDir) {
		try {
			Process process = new ProcessBuilder(cmd).directory(workingDir).start();
			process.getOutputStream().close();
			Thread errorPump = pump(process.getErrorStream(), stderr);
			Thread outputPump = pump(process.getInputStream(), stdout);
			int code = process.waitFor();
			errorPump.join();
			outputPump.join();
			return code;
		} catch (IOException e) {
			Logger.log(Logger.WARNING, this, "Unable to run " + cmd[0] + ". " + e.getMessage());
		} catch (InterruptedException e) {
			Logger.log(Logger.WARNING, this, "Interrupted while running " + cmd[0]);
		}
		return -1;
	}

	/**
	 * Same as run, collecting the output as text.
	 */
	public int execute(String[] cmd, StringBuffer stdout, StringBuffer stderr) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		int code = run(cmd, out, err, null);
		if (stdout != null)
			stdout.append(out.toString());
		if (stderr != null)
			stderr.append(err.toString());
		return code;
	}

	/**
	 * Starts the command and returns at once; its output goes to this process's own.
	 * @return true when it started
	 */
	public boolean start(String[] cmd, File workingDir) {
		try {
			new ProcessBuilder(cmd).directory(workingDir).inheritIO().start();
			return true;
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to start " + cmd[0] + ". " + e.getMessage());
			return false;
		}
	}

	private Thread pump(final InputStream in, final OutputStream out) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[4096];
				int read;
				try {
					while ((read = in.read(buffer)) != -1) {
						if (out != null)
							out.write(buffer, 0, read);
					}
				} catch (IOException e) {
				}
			}
		});
		t.start();
		return t;
	}
}
