package LormeNex;

/**
 * Creates an error from a pattern with one argument.
 */
final class ErrorHelper {
	private ErrorHelper() {
	}

	static Exception create(String code, String pattern, String arg) {
		return ErrorFactory.create(code, pattern, new Object[] { arg });
	}
}
