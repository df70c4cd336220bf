package LormeNex;

/**
 * Two conditions joined by a logical operator.
 */
class OrCondition extends BinaryExpr {
	OrCondition(Condition left, String op, Condition right) {
		super(op, left, right);
	}
}
