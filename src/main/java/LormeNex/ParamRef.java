package LormeNex;

/**
 * A parameter reference or a typed value of a built statement.
 */
class ParamRef extends LiteralExpr {
	ParamRef(String name) {
		super(LiteralType.PARAM, name);
	}

	ParamRef(int type, String value) {
		super(type, value);
	}

	/**
	 * The argument is never read; every instance is a NULL literal.
	 */
	ParamRef(SqlNull nullValue) {
		super(LiteralType.NULL, null);
	}

	@Override
	String getName() {
		return text;
	}
}
