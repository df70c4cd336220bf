package LormeNex;

/**
 * Rewrites a meta query for the driver's own engine: each asys_X table becomes sys_X.
 */
class ServerSideRewriter extends MetaQueryRewriter {
	ServerSideRewriter(ConnectionProperties source) {
	}

	@Override
	String rewrite(String query) throws Exception {
		SqlStatement statement = QueryDescriptor.parse(query).getStatement();
		// A query that gives no statement passes through unchanged.
		if (statement == null)
			return query;
		String[] parts = statement.table.getParts().clone();
		String table = parts[parts.length - 1];
		// Only the last name part changes, ignoring case for the prefix, so catalog and schema
		// stay. asys_tables becomes sys_tables.
		if (StringUtil.startsWith(table, "asys_", true)) {
			parts[parts.length - 1] = "sys_" + table.substring(5);
			statement.setTable(new ObjectName(parts));
		}
		return new QueryDescriptor(statement).getQuery();
	}
}
