package app.model;

/**
 * A class that the server creates and runs at startup or at shutdown.
 */
public class StartupClassEntry {

	private String className;
	private boolean threaded;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isThreaded() {
		return threaded;
	}

	public void setThreaded(boolean threaded) {
		this.threaded = threaded;
	}
}
