package LormeNex;

/**
 * An HTTP request for something that the server does not have (404 Not Found).
 */
class RequestException extends MailChimpException {
	/**
	 * Carries a code and a message like any MailChimpException.
	 */
	RequestException(String code, String message) {
		super(code, message);
	}
}
