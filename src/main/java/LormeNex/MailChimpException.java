package LormeNex;

/**
 * An error of the driver, with a code naming where it arose.
 */
class MailChimpException extends Exception {
	/**
	 * Names where the error arose, such as "MailChimp" or "MemoryResultBuilder".
	 */
	private final String code;

	MailChimpException(String code, String message) {
		super(message);
		this.code = code;
	}

	MailChimpException(String code, String message, Exception cause) {
		super(message, cause);
		this.code = code;
	}

	String getCode() {
		return code;
	}
}
