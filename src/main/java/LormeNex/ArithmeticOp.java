package LormeNex;

/**
 * Arithmetic operators of a {@link BinaryExpr}.
 */
class ArithmeticOp {
	static final String PLUS = "+";
	static final String MINUS = "-";
	static final String MULTIPLY = "*";
	static final String DIVIDE = "/";
}
