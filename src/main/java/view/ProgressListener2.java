package view;

/**
 * Told how far a long task has come; handed in by the caller.
 */
public interface ProgressListener2 {
	public void updatePercentDone(int stage, int percentDone);
}
