/*
 * Loads classes from the single jar at the given path through the standard URL class loader, which
 * asks the parent loader before the jar.
 */
package app.loader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes of one jar file, after asking its parent.
 */
public class JarClassLoader extends URLClassLoader {

	public JarClassLoader(String jarPath, ClassLoader parent) {
		super(new URL[] { toUrl(jarPath) }, parent);
	}

	/**
	 * Static because it runs inside the super call, before the object exists; a bad path ends as
	 * an IllegalArgumentException.
	 */
	private static URL toUrl(String jarPath) {
		try {
			return new File(jarPath).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(jarPath, e);
		}
	}

	@Override
	public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		return super.loadClass(name, resolve);
	}
}
