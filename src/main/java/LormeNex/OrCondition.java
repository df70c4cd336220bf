package LormeNex;

/**
 * Two conditions joined by a logical operator.
 */
class OrCondition extends BinaryExpr {
	OrCondition(Expression left, String op, Expression right) {
		// Both operands must be Expr instances, and op need not be OR.
		super(op, (Expr) left, (Expr) right);
	}
}
