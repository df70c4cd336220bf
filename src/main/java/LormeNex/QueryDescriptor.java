package LormeNex;

/**
 * A statement's SQL text with its parsed or built statement; text that is no statement of the
 * supported subset keeps a null statement.
 */
class QueryDescriptor {
	private final String text;
	private final SqlStatement statement;
	private final StatementType type;

	QueryDescriptor(String sql, Object unused, StatementType type) {
		this.text = sql;
		this.statement = null;
		this.type = type;
	}

	QueryDescriptor(SqlStatement statement) {
		this.text = null;
		this.statement = statement;
		this.type = statement.getType();
	}

	private QueryDescriptor(String sql, SqlStatement statement) {
		this.text = sql;
		this.statement = statement;
		this.type = statement == null ? StatementType.OTHER : statement.getType();
	}

	static QueryDescriptor parse(String sql) {
		throw new UnsupportedOperationException("TODO");
	}

	SqlStatement getStatement() {
		return statement;
	}

	SqlStatement getPaging() {
		return statement;
	}

	StatementType getType() {
		return type;
	}

	/**
	 * The SQL text: as given, or the built statement rendered.
	 */
	String getQuery() {
		if (text != null || statement == null)
			return text;
		SqlSerializer ser = SqlSerializer.create();
		ser.append(statement);
		return ser.build();
	}
}
