/*
 * Holds the comparison operators as the text the parser yields; != is stored as <>, and IS and IS
 * NOT are parsed only with NULL.
 */
package LormeNex;

/**
 * Comparison operators of a {@link BinaryExpr}.
 */
class Operator {
	static final String EQUAL = "=";
	static final String NOT_EQUAL = "<>";
	static final String LESS = "<";
	static final String LESS_EQUAL = "<=";
	static final String GREATER = ">";
	static final String GREATER_EQUAL = ">=";
	static final String LIKE = "LIKE";
	static final String IN = "IN";
	static final String IS = "IS";
	static final String IS_NOT = "IS NOT";
}
