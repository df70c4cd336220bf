/*
 * Evaluates a two-operand node against one row. NOT, AND and OR work on truthiness, IS and IS NOT
 * on nullness, and IN on membership. The four arithmetic operators work on numbers, LIKE works by
 * regular expression, and the remaining comparisons go through compareValues. Numbers and numeric
 * strings compare as numbers; any other values compare as strings.
 */
package LormeNex;

import java.util.List;
import java.util.regex.Pattern;

/**
 * An operator with two operands: arithmetic, comparison, AND or OR; NOT has no left operand.
 */
class BinaryExpr extends Term {
	final String op;
	final Expr left;
	final Expr right;

	BinaryExpr(String op, Expr left, Expr right) {
		this.op = op;
		this.left = left;
		this.right = right;
	}

	String getOperator() {
		return op;
	}

	Expr getLeft() {
		return left;
	}

	Expr getRight() {
		return right;
	}

	@Override
	Object evaluate(ResponseListener row) throws MailChimpException {
		// NOT reads only the right operand, so its left operand may be null.
		if (LogicalOperator.Not.equals(op))
			return !isTrue(right.evaluate(row));
		// && and || short-circuit, so the right operand is not evaluated when the left one decides
		// the result.
		if (LogicalOperator.And.equals(op))
			return isTrue(left.evaluate(row)) && isTrue(right.evaluate(row));
		if (LogicalOperator.Or.equals(op))
			return isTrue(left.evaluate(row)) || isTrue(right.evaluate(row));
		Object a = left.evaluate(row);
		if (Operator.IS.equals(op) || Operator.IS_NOT.equals(op))
			return (a == null) == Operator.IS.equals(op);
		Object b = right.evaluate(row);
		if (Operator.IN.equals(op)) {
			// The right operand must evaluate to a List; a null on either side never matches.
			for (Object item : (List<?>) b)
				if (a != null && item != null && compareValues(a, item) == 0)
					return true;
			return false;
		}
		Double x = toNumber(a), y = toNumber(b);
		if ("+-*/".contains(op)) {
			// Arithmetic gives null when either side is not numeric.
			if (x == null || y == null)
				return null;
			double r = op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y : x / y;
			// Whole results below 1e15 in magnitude come back as a long, others as a double: 6 / 3
			// gives 2L and 7 / 2 gives 3.5.
			return r == Math.rint(r) && Math.abs(r) < 1e15 ? (Object) (long) r : r;
		}
		// Comparisons and LIKE are false when either side is null.
		if (a == null || b == null)
			return false;
		if (Operator.LIKE.equals(op))
			return a.toString().matches(likePattern(b.toString()));
		int c = compareValues(a, b);
		switch (op) {
		case "=": return c == 0;
		case "<>": return c != 0;
		case "<": return c < 0;
		case "<=": return c <= 0;
		case ">": return c > 0;
		default: return c >= 0;
		}
	}

	/**
	 * Orders two values, nulls first: as numbers when both are numbers, else as strings.
	 */
	static int compareValues(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		Double x = toNumber(a), y = toNumber(b);
		// Example: 10 and "9" compare as numbers, so 10 is greater; "abc" and 10 compare as the
		// strings "abc" and "10".
		return x != null && y != null ? Double.compare(x, y) : a.toString().compareTo(b.toString());
	}

	private static Double toNumber(Object o) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		String s = o == null ? "" : o.toString().trim();
		// Only digits, with an optional leading minus and an optional fraction, count as numeric;
		// "1e3", "+5" and ".5" do not.
		return s.matches("-?\\d+(\\.\\d+)?") ? Double.valueOf(s) : null;
	}

	private static boolean isTrue(Object o) {
		// A non-Boolean value is true only when its text is "true", without regard to case.
		return o instanceof Boolean ? (Boolean) o : o != null && "true".equalsIgnoreCase(o.toString());
	}

	/**
	 * A LIKE pattern as a regular expression: % is any text, _ any one character.
	 */
	private static String likePattern(String like) {
		// (?s) lets % and _ match line breaks, and every other character is quoted so it matches
		// literally; "a%_" becomes (?s)\Qa\E.*.
		StringBuilder b = new StringBuilder("(?s)");
		for (char ch : like.toCharArray())
			b.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		return b.toString();
	}
}
