package LormeNex;

import java.sql.ResultSet;

/**
 * Tells whether a table exists in a JDBC database.
 */
final class TableChecker {
	private TableChecker() {
	}

	static boolean exists(DbConnection conn, ObjectName table) throws Exception {
		// Schema and table name are JDBC search patterns, so "_" and "%" act as wildcards. The
		// result set is closed on return.
		try (ResultSet rs = conn.getConnection().getMetaData().getTables(null, table.getSchema(), table.getTableName(), null)) {
			return rs.next();
		}
	}
}
