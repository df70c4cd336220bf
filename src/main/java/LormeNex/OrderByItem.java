package LormeNex;

/**
 * One item of an ORDER BY.
 */
class OrderByItem {
	final Expr expr;
	final String order;

	/**
	 * nullsFirst and nullsLast are dropped. A null order counts as ascending.
	 */
	OrderByItem(Expr expr, String order, boolean nullsFirst, boolean nullsLast) {
		this.expr = expr;
		this.order = order;
	}

	boolean isDescending() {
		return SortOrder.Desc.equals(order);
	}
}
