package LormeNex;

/**
 * The list of columns, column definitions or order items of a built statement.
 */
class ColumnList<T> extends ExprList<T> {
	ColumnList() {
	}

	/**
	 * The expected count is passed on to ExprList.
	 */
	ColumnList(int capacity) {
		super(capacity);
	}
}
