package LormeNex;

/**
 * An error of the metadata cache database.
 */
class CacheException extends MailChimpException {
	CacheException(String code, String message, Exception cause) {
		// The cause is passed on so the underlying database error stays attached.
		super(code, message, cause);
	}
}
