/*
 * Stores its four values as given, with no checks; every field reads null until its setter runs,
 * and nothing here ties the handler to the class loader stored beside it.
 */
package server.apps;

/**
 * A loaded client application: its site's name, operation, class loader and handler.
 */
public class ClientAppEntry {

	private String name;
	private String operation;
	private ClassLoader classLoader;
	private ClientApp app;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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

	public ClientApp getApp() {
		return app;
	}

	public void setApp(ClientApp app) {
		this.app = app;
	}
}
