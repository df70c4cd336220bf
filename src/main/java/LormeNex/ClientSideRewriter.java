package LormeNex;

/**
 * Rewrites a meta query to run on the session database: INDEXOF becomes INSTR - 1, element
 * indexes count from 1, and names are quoted.
 */
class ClientSideRewriter extends MetaQueryRewriter {
	ClientSideRewriter(ConnectionProperties source) {
	}

	@Override
	String rewrite(String query) throws Exception {
		SqlStatement statement = QueryDescriptor.parse(query).getStatement();
		// A query that parses to no statement is returned unchanged.
		if (statement == null)
			return query;
		// The rewrite changes the statement in place, and the query text is then rebuilt from it.
		new IndexOffsetRewriter(new IndexOffsets(), 1, true, false).rewrite(statement);
		return new QueryDescriptor(statement).getQuery();
	}
}
