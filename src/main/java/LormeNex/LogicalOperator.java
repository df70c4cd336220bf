package LormeNex;

/**
 * Logical operators of a {@link BinaryExpr}; NOT has no left operand.
 */
class LogicalOperator {
	/**
	 * Compared as strings. The parser builds these for OR, AND and NOT.
	 */
	static final String And = "AND";
	static final String Or = "OR";
	static final String Not = "NOT";
}
