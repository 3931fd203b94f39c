package app.model;

/**
 * A worker: the class that handles an operation, the security level it needs, and the class loader
 * it comes from (null for the server's own).
 */
public class RequestMapEntry {

	private String className;
	private String operation;
	private String secLevel;
	private ClassLoader classLoader;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getSecLevel() {
		return secLevel;
	}

	public void setSecLevel(String secLevel) {
		this.secLevel = secLevel;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}
}
