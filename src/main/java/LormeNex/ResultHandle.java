package LormeNex;

/**
 * An opened statement, ready to run with its parameters.
 */
class ResultHandle {
	final QueryDescriptor query;
	boolean scrollable;

	ResultHandle(QueryDescriptor query) {
		this.query = query;
	}

	/**
	 * Holds nothing to release.
	 */
	void close() {
	}
}
