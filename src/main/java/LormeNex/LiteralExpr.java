package LormeNex;

/**
 * A literal value: a string, number, boolean, NULL or an @name parameter.
 */
class LiteralExpr extends Term {
	final int type;
	final String text;

	LiteralExpr(int type, String text) {
		this.type = type;
		this.text = text;
	}

	/**
	 * A literal from its SQL text: "@name" is a parameter, a number is a number, else a string.
	 */
	LiteralExpr(String text) {
		this(kindOf(text), text);
	}

	private static int kindOf(String text) {
		if (text == null)
			return LiteralType.NULL;
		if (text.startsWith("@"))
			return LiteralType.PARAM;
		// Only plain decimals count as numbers: "-12" and "3.5" do, while "1e3", ".5" and "+4" are
		// strings.
		return text.matches("-?\\d+(\\.\\d+)?") ? LiteralType.NUMBER : LiteralType.STRING;
	}

	int getType() {
		return type;
	}

	String getText() {
		return text;
	}

	@Override
	Object evaluate(ResponseListener row) throws MailChimpException {
		// NUMBER and PARAM literals evaluate to their text, not to a number or a parameter's
		// value.
		return type == LiteralType.NULL ? null : type == LiteralType.BOOLEAN ? (Object) Boolean.valueOf(text) : text;
	}
}
