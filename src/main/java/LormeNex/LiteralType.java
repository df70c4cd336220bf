package LormeNex;

/**
 * The kinds of literal values.
 */
class LiteralType {
	/**
	 * LiteralExpr.type holds these int codes, compared by value.
	 */
	static final int STRING = 0;
	static final int NUMBER = 1;
	static final int NULL = 2;
	static final int PARAM = 3;
	static final int BOOLEAN = 4;
}
