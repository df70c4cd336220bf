package LormeNex;

/**
 * Reads a statement's inputs and the tables' columns.
 */
final class QueryInputResolver {
	private QueryInputResolver() {
	}

	/**
	 * True for kinds of metadata cached as one global status row: this source has one catalog and
	 * one schema, so its Catalogs and Schemas are global and the rest are not.
	 */
	static boolean supports(DatabaseContext config, String kind) {
		return "Catalogs".equals(kind) || "Schemas".equals(kind);
	}

	/**
	 * The value that the WHERE sets the column to with =, or null.
	 */
	static String getWhereValue(QueryTarget where, String columnName) throws MailChimpException {
		throw new UnsupportedOperationException("TODO");
	}

	/**
	 * The value that the select list gives the column, or null.
	 */
	static String getSelectValue(SelectList selectList, String columnName) throws MailChimpException {
		throw new UnsupportedOperationException("TODO");
	}

	static ColumnMetadataTable getColumns(ExecutionContext context, String user, String password, String tableName) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
