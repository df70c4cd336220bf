/*
 * Renders parsed statements and expressions as SQL text into one buffer: append writes a whole
 * statement by its type, expr writes an expression recursively, and build returns what was
 * written. Each call adds to the same buffer, so one serializer yields one text; create gives a
 * fresh one.
 */
package LormeNex;

import java.util.List;

/**
 * Renders statements and expressions as SQL, every name in double quotes.
 */
class SqlSerializer {
	private final StringBuilder sql = new StringBuilder();

	static SqlSerializer create() {
		return new SqlSerializer();
	}

	/**
	 * Each part in double quotes, joined by '.'; a "*" part stays bare.
	 */
	String quoteName(ObjectName name) {
		StringBuilder b = new StringBuilder();
		for (String part : name.getParts()) {
			if (b.length() > 0)
				b.append('.');
			// A name with parts s and a"b becomes "s"."a""b", with the inner quote doubled.
			b.append("*".equals(part) ? part : '"' + part.replace("\"", "\"\"") + '"');
		}
		return b.toString();
	}

	void append(SqlStatement st) {
		String table = quoteName(st.table);
		List<?> cols = st.columns;
		switch (st.type) {
		case SELECT:
			sql.append("SELECT ");
			// No columns gives SELECT *.
			if (cols == null || cols.isEmpty())
				sql.append('*');
			for (int i = 0; cols != null && i < cols.size(); i++) {
				Expr e = (Expr) cols.get(i);
				// sep writes ", " before every item after the first and hands the item on, so
				// items come out comma-separated.
				expr(sep(i, e));
				if (e.alias != null)
					sql.append(" AS ").append(quoteName(new ObjectName(e.alias)));
			}
			sql.append(" FROM ").append(table);
			where(st);
			for (int i = 0; st.orderBy != null && i < st.orderBy.size(); i++) {
				OrderByItem o = (OrderByItem) st.orderBy.get(i);
				sql.append(i == 0 ? " ORDER BY " : ", ");
				expr(o.expr);
				if (o.order != null)
					sql.append(' ').append(o.order);
			}
			// A limit of 0 or less writes no LIMIT.
			if (st.limit > 0)
				sql.append(" LIMIT ").append(st.limit);
			break;
		case INSERT:
			sql.append("INSERT INTO ").append(table).append(" (");
			for (int i = 0; i < cols.size(); i++)
				sql.append(quoteName(sep(i, (Expr) cols.get(i)).getObjectName()));
			sql.append(") VALUES (");
			for (int i = 0; i < cols.size(); i++)
				expr(sep(i, (Expr) cols.get(i)).getOption());
			sql.append(')');
			break;
		case UPDATE:
			sql.append("UPDATE ").append(table).append(" SET ");
			for (int i = 0; i < cols.size(); i++) {
				Expr c = sep(i, (Expr) cols.get(i));
				sql.append(quoteName(c.getObjectName())).append(" = ");
				expr(c.getOption());
			}
			where(st);
			break;
		case DELETE:
			sql.append("DELETE FROM ").append(table);
			where(st);
			break;
		// Any other statement type is written as CREATE TABLE from its column definitions.
		default:
			sql.append("CREATE TABLE ").append(table).append(" (");
			for (int i = 0; i < cols.size(); i++) {
				ColumnDef c = sep(i, (ColumnDef) cols.get(i));
				String type = c.getDataType().toUpperCase();
				sql.append(quoteName(new ObjectName(c.name))).append(' ')
						.append(type.equals("BIT") ? "BOOLEAN" : type.equals("TEXT") ? "CLOB" : type);
				// Size is written only for VARCHAR and CHAR, e.g. size 50 gives VARCHAR(50).
				if (c.size != null && (type.equals("VARCHAR") || type.equals("CHAR")))
					sql.append('(').append(c.size).append(')');
				if (c.required)
					sql.append(" NOT NULL");
			}
			sql.append(')');
		}
	}

	private <T> T sep(int i, T item) {
		if (i > 0)
			sql.append(", ");
		return item;
	}

	private void where(SqlStatement st) {
		if (st.where != null) {
			sql.append(" WHERE ");
			expr(st.where);
		}
	}

	/**
	 * Appends one expression.
	 */
	SqlSerializer expr(Expr e) {
		if (e instanceof ColumnExpr) {
			sql.append(quoteName(e.getObjectName()));
		} else if (e instanceof LiteralExpr) {
			LiteralExpr l = (LiteralExpr) e;
			// Missing text or a NULL literal writes NULL; a string it's becomes 'it''s'; other
			// literals keep their text unquoted.
			if (l.text == null || l.type == LiteralType.NULL)
				sql.append("NULL");
			else
				sql.append(l.type == LiteralType.STRING ? "'" + l.text.replace("'", "''") + "'" : l.text);
		} else if (e instanceof FunctionCall) {
			sql.append(e.getName()).append('(');
			for (int i = 0; e.getArgs() != null && i < e.getArgs().size(); i++)
				expr(sep(i, e.getArgs().get(i)));
			sql.append(')');
		} else if (e instanceof ParenthesizedExpr) {
			sql.append('(');
			// expr returns this, so the closing parenthesis follows the inner expression.
			expr(((ParenthesizedExpr) e).inner).sql.append(')');
		} else if (e instanceof ListExpression) {
			Expression[] items = ((ListExpression) e).items;
			sql.append('(');
			for (int i = 0; i < items.length; i++)
				expr(sep(i, (Expr) items[i]));
			sql.append(')');
		} else {
			// Every other expression is cast to BinaryExpr; a null left operand writes only the
			// operator and the right operand.
			BinaryExpr b = (BinaryExpr) e;
			if (b.left != null)
				operand(b.left).sql.append(' ');
			sql.append(b.op).append(' ');
			operand(b.right);
		}
		return this;
	}

	private SqlSerializer operand(Expr e) {
		// AND and OR operands are parenthesized so their grouping survives, e.g. a = 1 AND (b = 2
		// OR c = 3).
		boolean wrap = e instanceof BinaryExpr && (LogicalOperator.And.equals(((BinaryExpr) e).op)
				|| LogicalOperator.Or.equals(((BinaryExpr) e).op));
		if (wrap)
			sql.append('(');
		expr(e);
		if (wrap)
			sql.append(')');
		return this;
	}

	String build() {
		return sql.toString();
	}
}
