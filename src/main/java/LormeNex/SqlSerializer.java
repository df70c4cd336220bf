package LormeNex;

/**
 * Renders statements and expressions as SQL, every name in double quotes.
 */
class SqlSerializer {
	private final StringBuilder sql = new StringBuilder();

	static SqlSerializer create() {
		return new SqlSerializer();
	}

	String quoteName(ObjectName name) {
		throw new UnsupportedOperationException("TODO");
	}

	void append(SqlStatement statement) {
		throw new UnsupportedOperationException("TODO");
	}

	String build() {
		return sql.toString();
	}
}
