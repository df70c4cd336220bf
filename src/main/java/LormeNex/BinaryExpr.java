package LormeNex;

/**
 * An operator with two operands: arithmetic, comparison, AND or OR; NOT has no left operand.
 */
class BinaryExpr extends Term {
	final String op;
	final Expr left;
	final Expr right;

	BinaryExpr(String op, Expr left, Expr right) {
		this.op = op;
		this.left = left;
		this.right = right;
	}

	String getOperator() {
		return op;
	}

	Expr getLeft() {
		return left;
	}

	Expr getRight() {
		return right;
	}

	@Override
	Object evaluate(ResponseListener row) throws MailChimpException {
		throw new UnsupportedOperationException("TODO");
	}
}
