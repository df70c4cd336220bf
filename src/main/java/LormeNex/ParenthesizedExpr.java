/*
 * Keeps a parenthesized expression as its own node; evaluation returns the inner expression's
 * value unchanged.
 */
package LormeNex;

/**
 * An expression in parentheses.
 */
class ParenthesizedExpr extends Term {
	final Expr inner;

	ParenthesizedExpr(Expr inner) {
		this.inner = inner;
	}

	Expr getInner() {
		return inner;
	}

	@Override
	Object evaluate(ResponseListener row) throws MailChimpException {
		return inner.evaluate(row);
	}
}
