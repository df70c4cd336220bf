package LormeNex;

/**
 * The message of an error.
 */
final class ExceptionMessages {
	private ExceptionMessages() {
	}

	static String describe(Exception e) {
		return StringUtil.describe(e);
	}
}
