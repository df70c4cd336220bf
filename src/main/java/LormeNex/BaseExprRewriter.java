package LormeNex;

/**
 * Walks a statement's select items, WHERE, ORDER BY and values, rebuilding the nodes that the
 * rewrite methods change.
 */
abstract class BaseExprRewriter {
	protected final IndexOffsets offsets;
	protected final boolean queryOnly;
	protected final boolean ignoreErrors;

	protected BaseExprRewriter(IndexOffsets offsets, boolean queryOnly, boolean ignoreErrors) {
		this.offsets = offsets;
		this.queryOnly = queryOnly;
		this.ignoreErrors = ignoreErrors;
	}

	/**
	 * Rewrites the statement in place.
	 */
	void rewrite(SqlStatement statement) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	protected Expr rewriteExpression(Expr expr) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	protected ObjectName rewriteName(ObjectName name) throws Exception {
		return name;
	}

	protected Term rewriteTerm(Term term) throws Exception {
		return term;
	}
}
