package LormeNex;

/**
 * Turns any error into a MailChimpException.
 */
final class ExceptionHelper {
	private ExceptionHelper() {
	}

	static Exception wrap(Exception e) {
		return e instanceof MailChimpException ? e : new MailChimpException("", StringUtil.describe(e), e);
	}
}
