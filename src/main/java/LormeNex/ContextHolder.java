package LormeNex;

/**
 * The statement that the current thread runs.
 */
final class ContextHolder {
	private static final ThreadLocal<QueryDescriptor> current = new ThreadLocal<QueryDescriptor>();

	private ContextHolder() {
	}

	static QueryDescriptor current() {
		// Returns null when the thread has set no statement.
		return current.get();
	}

	static void set(QueryDescriptor query) {
		current.set(query);
	}
}
