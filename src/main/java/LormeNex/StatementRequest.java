package LormeNex;

/**
 * A request to open a meta query statement.
 */
class StatementRequest extends QueryRequest {
	StatementRequest(QueryDescriptor query, int mode) {
		super(query, mode);
	}

	/**
	 * The extra arguments are ignored; every overload builds the same request as the two-argument
	 * form.
	 */
	StatementRequest(QueryDescriptor query, int mode, Object unused) {
		super(query, mode);
	}

	StatementRequest(QueryDescriptor query, int mode, Object unused1, Object unused2) {
		super(query, mode);
	}
}
