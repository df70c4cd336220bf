package LormeNex;

import java.text.MessageFormat;

/**
 * Creates errors from a message pattern with {0}-style arguments.
 */
final class ErrorFactory {
	private ErrorFactory() {
	}

	static Exception create(String code, String message, Object[] args) {
		return new MailChimpException(code, args == null || args.length == 0 ? message : MessageFormat.format(message.replace("'", "''"), args));
	}
}
