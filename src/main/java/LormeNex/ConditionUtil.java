package LormeNex;

import java.util.List;

/**
 * Joins conditions.
 */
final class ConditionUtil {
	private ConditionUtil() {
	}

	/**
	 * Joins the non-null conditions with the operator; null when there is none.
	 */
	static Expression and(List<Expression> conditions, String op) {
		Expr result = null;
		for (Expression cond : conditions) {
			if (cond != null)
				result = result == null ? (Expr) cond : new BinaryExpr(op, result, (Expr) cond);
		}
		return result;
	}
}
