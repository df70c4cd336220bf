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
		ScalarFunction function = AbstractFunction.lookup(name);
		if (function == null)
			throw new MailChimpException("FunctionCall", "Unknown function: " + name + ".");
		int n = args == null ? 0 : args.size();
		Object value = n == 0 ? null : args.get(0).evaluate(row);
		String[] rest = new String[Math.max(n - 1, 0)];
		for (int i = 1; i < n; i++) {
			Object arg = args.get(i).evaluate(row);
			rest[i - 1] = arg == null ? null : arg.toString();
		}
		// SQL NULL in gives NULL out; the function itself checks its arguments.
		if (value == null && n > 1)
			return null;
		return function.evaluate(value == null ? null : value.toString(), rest);
	}
}
