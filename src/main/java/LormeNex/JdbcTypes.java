package LormeNex;

/**
 * java.sql.Types helpers.
 */
final class JdbcTypes {
	private JdbcTypes() {
	}

	/**
	 * The java.sql.Types code as the meta tables keep it; codes outside java.sql.Types, such as
	 * the driver's own 66647 for uuid, become VARCHAR.
	 */
	static int normalizeType(int sqlType) {
		// Only 66647 is mapped; every other code is returned unchanged.
		return sqlType == 66647 ? java.sql.Types.VARCHAR : sqlType;
	}
}
