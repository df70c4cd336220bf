/*
 * Holds the items of an IN list; evaluating against a row gives a new list of each item's value,
 * in array order, for the comparison to test.
 */
package LormeNex;

import java.util.ArrayList;
import java.util.List;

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
		List<Object> values = new ArrayList<Object>();
		for (Expression item : items)
			values.add(((Expr) item).evaluate(row));
		return values;
	}
}
