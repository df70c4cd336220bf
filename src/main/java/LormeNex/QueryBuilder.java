package LormeNex;

/**
 * Prepares a statement on a connection's source, to run through the driver's engine.
 */
class QueryBuilder {
	QueryRunner prepare(ConnectionProperties connection, int mode, String sql) {
		QueryRunner runner = new QueryRunner();
		runner.setSource(connection);
		// Unparsable SQL still yields a runner, holding a null statement of type OTHER.
		runner.query = QueryDescriptor.parse(sql);
		runner.mode = mode;
		return runner;
	}
}
