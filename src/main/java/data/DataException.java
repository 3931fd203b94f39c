package data;

/**
 * The checked exception the project's data and I/O helpers throw. The code tells callers why,
 * where one is given (AesEncrypter: 1 not encrypted, 2 wrong password); 0 otherwise.
 */
public class DataException extends Exception {

	private static final long serialVersionUID = 1L;
	private int code;

	public DataException(String message) {
		super(message);
	}

	public DataException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
