package LormeNex;

/**
 * A request to open a statement.
 */
class QueryRequest {
	final QueryDescriptor query;
	/**
	 * The open mode, kept as given; QueryRunner.open does not read it.
	 */
	final int mode;

	QueryRequest(QueryDescriptor query, int mode) {
		this.query = query;
		this.mode = mode;
	}
}
