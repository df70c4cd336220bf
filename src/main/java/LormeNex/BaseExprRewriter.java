/*
 * Rewrites a parsed statement in place. It walks the table name, the select columns, WHERE and the
 * ORDER BY expressions, passing names and terms to the overridable rewriteName and rewriteTerm
 * hooks, which by default return their argument. A parent node is never modified: when a child
 * comes back as a different object, a new parent is built around it, and unchanged subtrees keep
 * their identity. Subclasses override the hooks to substitute names or terms.
 */
package LormeNex;

import java.util.Arrays;
import java.util.List;

/**
 * Walks a statement's select items, WHERE, ORDER BY and values, rebuilding the nodes that the
 * rewrite methods change.
 */
abstract class BaseExprRewriter {
	/**
	 * The arguments are not kept by this base class.
	 */
	protected BaseExprRewriter(IndexOffsets offsets, boolean queryOnly, boolean ignoreErrors) {
	}

	/**
	 * Rewrites the statement in place.
	 */
	@SuppressWarnings("unchecked")
	void rewrite(SqlStatement statement) throws Exception {
		if (statement.table != null)
			statement.table = rewriteName(statement.table);
		List<Object> columns = (List<Object>) statement.columns;
		// A CREATE's columns are column definitions rather than expressions, so they are skipped
		// before the cast to Expr.
		for (int i = 0; columns != null && statement.type != StatementType.CREATE && i < columns.size(); i++) {
			Expr e = (Expr) columns.get(i), n = rewriteExpression(e);
			// A rebuilt column keeps the original alias unless the rewrite gave it one of its own.
			if (n != e && n.alias == null)
				n.alias = e.alias;
			columns.set(i, n);
		}
		// WHERE is passed even when it is null; null matches none of the instanceof checks, so it
		// comes back as null.
		statement.where = rewriteExpression(statement.where);
		List<Object> order = (List<Object>) statement.orderBy;
		for (int i = 0; order != null && i < order.size(); i++) {
			OrderByItem o = (OrderByItem) order.get(i);
			Expr n = rewriteExpression(o.expr);
			// An item is replaced only when its expression changed; the new item keeps the
			// direction and passes false for its two flags.
			if (n != o.expr)
				order.set(i, new OrderByItem(n, o.order, false, false));
		}
	}

	/**
	 * Rewrites a term through rewriteTerm, then its children (operands, arguments, the
	 * parenthesized inner, IN items, a pair's value); a parent with a changed child is rebuilt.
	 */
	protected Expr rewriteExpression(Expr expr) throws Exception {
		// The term hook runs on the node before its children are walked, so a replacement returned
		// by the hook has its own children rewritten.
		Expr e = expr instanceof Term ? rewriteTerm((Term) expr) : expr;
		if (e instanceof BinaryExpr) {
			BinaryExpr b = (BinaryExpr) e;
			Expr left = rewriteExpression(b.left), right = rewriteExpression(b.right);
			if (left != b.left || right != b.right)
				e = new BinaryExpr(b.op, left, right);
		} else if (e instanceof FunctionCall) {
			FunctionCall f = (FunctionCall) e;
			ExprList<Expr> args = new ExprList<Expr>();
			for (Expr arg : f.args)
				args.add(rewriteExpression(arg));
			// Arguments are compared by ExprList equality rather than identity, so the call is
			// rebuilt only when that comparison finds a difference.
			if (!args.equals(f.args))
				e = new FunctionCall(f.name, args, f.distinct, f.hasArgs, f.window);
		} else if (e instanceof ParenthesizedExpr) {
			Expr inner = ((ParenthesizedExpr) e).inner, n = rewriteExpression(inner);
			if (n != inner)
				e = new ParenthesizedExpr(n);
		} else if (e instanceof ListExpression) {
			// The items are cloned so the original array stays unchanged while the comparison
			// decides whether to rebuild.
			Expression[] items = ((ListExpression) e).items.clone();
			for (int i = 0; i < items.length; i++)
				items[i] = rewriteExpression((Expr) items[i]);
			if (!Arrays.equals(items, ((ListExpression) e).items))
				e = new ListExpression(items);
		} else if (e instanceof ColumnExpr && e.getOption() != null) {
			Expr value = rewriteExpression(e.getOption());
			if (value != e.getOption())
				e = new ColumnExpr(e.getObjectName(), e.getName(), e.getArgs(), value);
		}
		return e;
	}

	protected ObjectName rewriteName(ObjectName name) throws Exception {
		return name;
	}

	protected Term rewriteTerm(Term term) throws Exception {
		return term;
	}
}
