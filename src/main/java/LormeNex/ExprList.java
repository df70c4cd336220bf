package LormeNex;

import java.util.ArrayList;

/**
 * An ordered list of SQL tree items.
 */
class ExprList<T> extends ArrayList<T> {
	ExprList() {
	}

	ExprList(int capacity) {
		super(capacity);
	}
}
