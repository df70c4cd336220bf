package LormeNex;

/**
 * Prepares a statement on a source, to run through the driver's engine.
 */
class SqlQueryBuilder {
	/**
	 * The mode and SQL go to QueryBuilder.prepare unchanged.
	 */
	QueryRunner withSource(ConnectionProperties source, int mode, String sql) {
		return new QueryBuilder().prepare(source, mode, sql);
	}
}
