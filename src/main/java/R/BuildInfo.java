/*
 * Hands out one shared object whose build number is always the fixed value 1000.
 */
package R;

/**
 * The client's build.
 */
public class BuildInfo {

	private static BuildInfo instance = null;

	public static BuildInfo getInstance() {
		if (instance == null)
			instance = new BuildInfo();
		return instance;
	}

	public int getBuildNumber() {
		return 1000;
	}
}
