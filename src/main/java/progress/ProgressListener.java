package progress;

/**
 * Told how much of a download has arrived; handed in by the caller.
 */
public interface ProgressListener {
	public void updateProgress(int total, int soFar);
}
