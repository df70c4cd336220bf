package LormeNex;

/**
 * The comparison of a filter value.
 */
enum ComparisonOperator {
	/**
	 * Filters compare by equality only.
	 */
	EQUAL
}
