package LormeNex;

/**
 * One item of a select list.
 */
class SelectItem {
	final Expr expr;

	SelectItem(Expr expr) {
		this.expr = expr;
	}

	Expr getExpr() {
		return expr;
	}

	/**
	 * The column's name for a column, else the alias.
	 */
	String getName() {
		if (expr instanceof ColumnExpr)
			return expr.getObjectName().getTableName();
		return expr.alias;
	}
}
