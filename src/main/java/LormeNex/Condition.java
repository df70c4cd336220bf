package LormeNex;

/**
 * A comparison of a column with a value.
 */
class Condition extends BinaryExpr {
	Condition(ColumnRef column, String op, Expression value) {
		super(op, column, (Expr) value);
	}

	Expression getValue() {
		// This is the right operand: the value the column is compared with.
		return right;
	}
}
