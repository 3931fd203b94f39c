package exceptions;

/**
 * Thrown for a size or content that can't be used, such as a circular buffer smaller than 1.
 */
public class BufferSizeException extends Exception {

	private static final long serialVersionUID = 1L;

	public BufferSizeException(String message) {
		super(message);
	}
}
