package LormeNex;

/**
 * The value list of an IN.
 */
class ListExpression extends Term {
	final Expression[] items;

	ListExpression(Expression[] items) {
		this.items = items;
	}

	Expression[] getItems() {
		return items;
	}

	@Override
	Object evaluate(ResponseListener row) throws MailChimpException {
		throw new UnsupportedOperationException("TODO");
	}
}
