package LormeNex;

/**
 * A call of a function by name.
 */
class FunctionCall extends Term {
	final String name;
	final ExprList<Expr> args;
	final boolean distinct;
	final boolean hasArgs;
	final Object window;

	FunctionCall(String name, ExprList<Expr> args, boolean distinct, boolean hasArgs, Object window) {
		this.name = name;
		this.args = args;
		this.distinct = distinct;
		this.hasArgs = hasArgs;
		this.window = window;
	}

	@Override
	String getName() {
		return name;
	}

	@Override
	ExprList<Expr> getArgs() {
		return args;
	}

	@Override
	boolean hasArgs() {
		return hasArgs;
	}

	boolean getDistinct() {
		return distinct;
	}

	Object getWindow() {
		return window;
	}

	@Override
	Object evaluate(ResponseListener row) throws MailChimpException {
		throw new UnsupportedOperationException("TODO");
	}
}
