package LormeNex;

/**
 * Names the loggers of the driver's parts and writes their messages to standard error.
 */
class LoggerProvider {
	static final LoggerProvider INSTANCE = new LoggerProvider();

	String getLogger(String name) {
		return name;
	}

	void log(int level, String logger, String message) {
		// The level is printed as its plain number, before the logger name.
		System.err.println("[" + level + "] " + logger + ": " + message);
	}
}
