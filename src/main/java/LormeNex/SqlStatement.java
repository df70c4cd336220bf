package LormeNex;

/**
 * A parsed or built SQL statement: its kind, table, columns (select items, name/value pairs or
 * column definitions), WHERE, ORDER BY and LIMIT.
 */
class SqlStatement {
	StatementType type;
	ObjectName table;
	ExprList<?> columns;
	Expr where;
	ExprList<?> orderBy;
	int limit;

	SqlStatement(StatementType type) {
		this.type = type;
	}

	StatementType getType() {
		return type;
	}

	/**
	 * A statement without a table yields a null name rather than throwing.
	 */
	String getTableName() {
		return table == null ? null : table.getTableName();
	}

	ObjectName getTable() {
		return table;
	}

	void setTable(ObjectName table) {
		this.table = table;
	}

	/**
	 * setFrom and setTableName store the same field as setTable; the last call wins.
	 */
	void setFrom(ObjectName table) {
		this.table = table;
	}

	void setTableName(ObjectName table) {
		this.table = table;
	}

	ExprList<?> getColumns() {
		return columns;
	}

	void setColumns(ExprList<?> columns) {
		this.columns = columns;
	}

	Expr getWhere() {
		return where;
	}

	public Expression getCondition() {
		return where;
	}

	/**
	 * The argument must be an Expr; any other Expression throws ClassCastException.
	 */
	void setWhere(Expression where) {
		this.where = (Expr) where;
	}

	ExprList<?> getOrderBy() {
		return orderBy;
	}

	void setOrderBy(ExprList<?> orderBy) {
		this.orderBy = orderBy;
	}

	int getLimit() {
		return limit;
	}

	/**
	 * The select items of a SELECT, or null for other statements.
	 */
	SelectList getSelectList() {
		// Each column is cast as it stands, so every element must be an Expr.
		if (type != StatementType.SELECT || columns == null)
			return null;
		SelectList list = new SelectList();
		for (Object column : columns)
			list.add(new SelectItem((Expr) column));
		return list;
	}
}
