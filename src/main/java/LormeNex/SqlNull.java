package LormeNex;

/**
 * The SQL NULL value given to a {@link ParamRef}.
 */
final class SqlNull {
	/**
	 * One shared instance, so a NULL value can be tested by identity.
	 */
	private static final SqlNull VALUE = new SqlNull();

	private SqlNull() {
	}

	static SqlNull value() {
		return VALUE;
	}
}
