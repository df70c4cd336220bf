package LormeNex;

/**
 * Cached metadata older than DbCacheExpireTime.
 */
class ExpiredException extends MailChimpException {
	ExpiredException(String code, String message) {
		super(code, message);
	}
}
