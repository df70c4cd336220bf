package LormeNex;

/**
 * The base of the SQL tree's nodes.
 */
abstract class Expr extends Expression {
	/**
	 * The name given with AS, or null.
	 */
	String alias;

	ObjectName getObjectName() {
		return null;
	}

	boolean hasArgs() {
		return false;
	}

	String getName() {
		return null;
	}

	ExprList<Expr> getArgs() {
		return null;
	}

	Expr getOption() {
		return null;
	}

	/**
	 * Evaluates this node over one row, whose values are read by column name.
	 */
	abstract Object evaluate(ResponseListener row) throws MailChimpException;
}
