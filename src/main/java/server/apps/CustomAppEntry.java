/*
 * Stores its three values as given, with no checks; each reads null until set, and the stored
 * operation is kept apart from what the handler's getOperation reports.
 */
package server.apps;

/**
 * A loaded custom application: its operation, class loader and handler.
 */
public class CustomAppEntry {

	private String operation;
	private ClassLoader classLoader;
	private CustomApp app;

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public CustomApp getApp() {
		return app;
	}

	public void setApp(CustomApp app) {
		this.app = app;
	}
}
