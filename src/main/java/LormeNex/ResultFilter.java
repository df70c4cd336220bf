package LormeNex;

import java.util.Hashtable;

/**
 * The values that a statement gives the table's columns: WHERE equalities, INSERT values and
 * UPDATE SET values.
 */
class ResultFilter {
	private final ColumnMetadataTable columns;
	private final boolean supportsEnhancedSql;
	private final Hashtable<String, FilterValue> filters = new Hashtable<String, FilterValue>();

	ResultFilter(ColumnMetadataTable columns, Object unused, boolean supportsEnhancedSql) {
		this.columns = columns;
		this.supportsEnhancedSql = supportsEnhancedSql;
	}

	void load(QueryDescriptor query) throws MailChimpException {
		throw new UnsupportedOperationException("TODO");
	}

	Hashtable<String, FilterValue> getFilters() {
		return filters;
	}

	void loadUpdate(QueryDescriptor query) throws MailChimpException {
		throw new UnsupportedOperationException("TODO");
	}

	String getSetColumns(SqlStatement statement) {
		throw new UnsupportedOperationException("TODO");
	}

	String buildInsertData(QueryDescriptor query) throws MailChimpException {
		throw new UnsupportedOperationException("TODO");
	}
}
