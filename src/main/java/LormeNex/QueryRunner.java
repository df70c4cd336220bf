package LormeNex;

/**
 * Runs statements through the driver's engine: asys_ tables through MetaDataQuery, sys_ tables
 * from the system tables, and MailChimp tables through MailChimpTableQuery, followed by the
 * driver's own WHERE, select list, ORDER BY and LIMIT.
 */
class QueryRunner {
	QueryDescriptor query;
	int mode;
	protected ConnectionProperties source;

	void setSource(ConnectionProperties source) {
		this.source = source;
	}

	/**
	 * Runs the query with its parameters.
	 */
	DbResultSet execute(ParamList params) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	DbResultSet run(ParamList params) throws Exception {
		return execute(params);
	}

	QueryResult execute(ResultMapper mapper) throws Exception {
		return execute((ParamList) null);
	}

	ResultHandle open(QueryRequest request) throws Exception {
		return new ResultHandle(request.query);
	}

	ResultReader read(ResultHandle handle, ParameterList params, int mode) throws Exception {
		query = handle.query;
		return execute((ParamList) null);
	}

	/**
	 * The columns of a table of the source.
	 */
	ColumnMetadata[] getColumns(String catalog, String schema, String table, String columnPattern) throws Exception {
		return source.getColumns(catalog, schema, table, new ColumnOptions());
	}
}
