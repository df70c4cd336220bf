package LormeNex;

import java.util.List;

/**
 * Joins conditions.
 */
final class ConditionUtil {
	private ConditionUtil() {
	}

	/**
	 * Joins the non-null conditions with the operator; null when there is none. The joins are
	 * OrConditions, which the metadata cache walks to collect the parameters.
	 */
	static Expression and(List<Expression> conditions, String op) {
		Expr result = null;
		for (Expression cond : conditions) {
			// Null entries are skipped, so a single condition comes back as itself. Joins nest to
			// the left, as (a op b) op c.
			if (cond != null)
				result = result == null ? (Expr) cond : new OrCondition(result, op, cond);
		}
		return result;
	}
}
