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
	 * The column's name for a column, else the alias, else the display name.
	 */
	String getName() {
		// A column's alias is ignored here, so the name matches the table column. Other items use
		// their alias when set.
		return expr instanceof ColumnExpr || expr.alias == null ? getDisplayName() : expr.alias;
	}

	/**
	 * The alias, else the display name: the label of the item's result column.
	 */
	String getLabel() {
		return expr.alias != null ? expr.alias : getDisplayName();
	}

	/**
	 * The name without the alias: the column's or function's name, else the item's SQL text.
	 */
	String getDisplayName() {
		if (expr instanceof ColumnExpr)
			return expr.getObjectName().getTableName();
		// A function call shows only its name: COUNT(x) gives COUNT.
		return expr instanceof FunctionCall ? expr.getName() : SqlSerializer.create().expr(expr).build();
	}
}
