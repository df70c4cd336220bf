package LormeNex;

/**
 * An HTTP request that the server answered with an error.
 */
class RequestException extends MailChimpException {
	RequestException(String code, String message) {
		super(code, message);
	}
}
