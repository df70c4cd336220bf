/*
 * Pairs SQL text with a statement tree. parse tokenizes the whole text, then a recursive-descent
 * parser builds a SELECT, INSERT, UPDATE or DELETE onto the shared SqlStatement fields; any
 * failure leaves the statement null and the type OTHER. A descriptor built from a statement keeps
 * no text, so getQuery renders the tree through SqlSerializer on each call.
 */
package LormeNex;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement's SQL text with its parsed or built statement; text that is no statement of the
 * supported subset keeps a null statement.
 */
class QueryDescriptor {
	private final String text;
	private final SqlStatement statement;
	private final StatementType type;

	QueryDescriptor(String sql, Object unused, StatementType type) {
		this.text = sql;
		this.statement = null;
		this.type = type;
	}

	QueryDescriptor(SqlStatement statement) {
		this.text = null;
		this.statement = statement;
		this.type = statement.getType();
	}

	private QueryDescriptor(String sql, SqlStatement statement) {
		this.text = sql;
		this.statement = statement;
		this.type = statement == null ? StatementType.OTHER : statement.getType();
	}

	/**
	 * Parses SELECT, INSERT, UPDATE or DELETE; other or unparsable text keeps a null statement.
	 */
	static QueryDescriptor parse(String sql) {
		SqlStatement statement = null;
		try {
			// Parse errors arrive as IllegalArgumentException from the parser, and an unterminated
			// quote makes the tokenizer's substring bounds throw, so both end with a null
			// statement.
			statement = new Parser(sql).statement();
		} catch (RuntimeException e) {
			// not a statement of the supported subset
		}
		return new QueryDescriptor(sql, statement);
	}

	SqlStatement getStatement() {
		return statement;
	}

	SqlStatement getPaging() {
		return statement;
	}

	StatementType getType() {
		return type;
	}

	/**
	 * The SQL text: as given, or the built statement rendered.
	 */
	String getQuery() {
		// Given text wins over rendering; with neither text nor statement the result is null.
		if (text != null || statement == null)
			return text;
		SqlSerializer ser = SqlSerializer.create();
		ser.append(statement);
		return ser.build();
	}

	/**
	 * A token: w word, q quoted name, s string, n number, p parameter, o operator or punctuation.
	 */
	private record Token(char kind, String text) {
	}

	/**
	 * A recursive-descent parser of the supported subset; it throws a RuntimeException on other text.
	 */
	private static final class Parser {
		private final List<Token> tokens = new ArrayList<Token>();
		private int pos;

		Parser(String sql) {
			int i = 0, n = sql.length();
			while (i < n) {
				char c = sql.charAt(i);
				int j = i + 1;
				if (Character.isWhitespace(c)) {
					i++;
					continue;
				}
				// Single quotes make a string token, double quotes and brackets a quoted name;
				// inside quotes a doubled closing quote is one character, e.g. 'it''s' gives it's,
				// while a bracket name ends at the first ].
				if (c == '\'' || c == '"' || c == '[') {
					char end = c == '[' ? ']' : c;
					StringBuilder b = new StringBuilder();
					for (;;) {
						int k = sql.indexOf(end, j);
						b.append(sql, j, k);
						j = k + 1;
						// a doubled quote stands for itself
						if (end == ']' || j >= n || sql.charAt(j) != end)
							break;
						b.append(end);
						j++;
					}
					tokens.add(new Token(c == '\'' ? 's' : 'q', b.toString()));
				} else {
					char kind = Character.isDigit(c) ? 'n' : c == '@' ? 'p' : Character.isLetter(c) || c == '_' ? 'w' : 'o';
					// An operator is one character, or two when <, > or ! meets = or >, e.g. <= or
					// !=; a number may take a dot only when a digit follows, e.g. 3.14.
					if (kind == 'o')
						j += j < n && "<>!".indexOf(c) >= 0 && "=>".indexOf(sql.charAt(j)) >= 0 ? 1 : 0;
					else
						while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_'
								|| kind == 'n' && sql.charAt(j) == '.' && j + 1 < n && Character.isDigit(sql.charAt(j + 1))))
							j++;
					tokens.add(new Token(kind, sql.substring(i, j)));
				}
				i = j;
			}
		}

		private Token peek() {
			// Past the end a blank token of kind ' ' comes back, so checks fail instead of
			// throwing.
			return pos < tokens.size() ? tokens.get(pos) : new Token(' ', "");
		}

		private boolean is(String word) {
			Token t = peek();
			return (t.kind == 'w' || t.kind == 'o') && t.text.equalsIgnoreCase(word);
		}

		private boolean accept(String word) {
			boolean found = is(word);
			if (found)
				pos++;
			return found;
		}

		private void expect(String word) {
			if (!accept(word))
				throw new IllegalArgumentException("Expected " + word);
		}

		private Token take(String kinds) {
			Token t = peek();
			if (kinds.indexOf(t.kind) < 0)
				throw new IllegalArgumentException("Unexpected " + t.text);
			pos++;
			return t;
		}

		SqlStatement statement() {
			SqlStatement st;
			ExprList<Expr> cols = new ExprList<Expr>();
			if (accept("SELECT")) {
				st = new SelectStatement(null);
				do {
					Expr e = expr();
					// An alias follows AS or stands bare as a quoted name or a word other than
					// FROM, e.g. SELECT a b FROM t aliases a as b.
					if (accept("AS") || peek().kind == 'q' || peek().kind == 'w' && !is("FROM"))
						e.alias = take("wq").text;
					cols.add(e);
				} while (accept(","));
				expect("FROM");
				st.table = name();
				where(st);
				if (accept("ORDER")) {
					expect("BY");
					ExprList<OrderByItem> order = new ExprList<OrderByItem>();
					do
						order.add(new OrderByItem(expr(), accept("DESC") ? SortOrder.Desc : accept("ASC") ? SortOrder.Asc : null, false, false));
					while (accept(","));
					st.orderBy = order;
				}
				if (accept("LIMIT"))
					st.limit = Integer.parseInt(take("n").text);
			} else if (accept("INSERT")) {
				expect("INTO");
				st = new InsertBuilder(null);
				st.table = name();
				List<ObjectName> names = new ArrayList<ObjectName>();
				expect("(");
				do
					names.add(name());
				while (accept(","));
				expect(")");
				expect("VALUES");
				expect("(");
				// Values pair with columns by position; each value after the first needs a comma,
				// so a count mismatch fails at a comma or at the closing parenthesis.
				for (ObjectName column : names) {
					if (!cols.isEmpty())
						expect(",");
					cols.add(new ColumnExpr(column, column.getTableName(), expr()));
				}
				expect(")");
			} else if (accept("UPDATE")) {
				st = new SqlStatement(StatementType.UPDATE);
				st.table = name();
				expect("SET");
				do {
					ObjectName column = name();
					expect("=");
					cols.add(new ColumnExpr(column, column.getTableName(), expr()));
				} while (accept(","));
				where(st);
			} else {
				// Text that is not SELECT, INSERT or UPDATE must be DELETE FROM.
				expect("DELETE");
				expect("FROM");
				st = new DeleteBuilder(null);
				st.table = name();
				where(st);
			}
			st.columns = cols;
			// One trailing semicolon is allowed; any token left after it rejects the whole text.
			accept(";");
			if (pos < tokens.size())
				throw new IllegalArgumentException("Unexpected " + peek().text);
			return st;
		}

		private void where(SqlStatement st) {
			if (accept("WHERE"))
				st.where = expr();
		}

		private ObjectName name() {
			List<String> parts = new ArrayList<String>();
			do
				parts.add(take("wqn").text);
			while (accept("."));
			return new ObjectName(parts.toArray(new String[0]));
		}

		/**
		 * Precedence runs from OR, AND, NOT and comparison up to + and -, * and /, and primaries;
		 * binary operators group left, so a-b-c is (a-b)-c.
		 */
		private Expr expr() {
			Expr e = and();
			while (accept("OR"))
				e = new BinaryExpr(LogicalOperator.Or, e, and());
			return e;
		}

		private Expr and() {
			Expr e = not();
			while (accept("AND"))
				e = new BinaryExpr(LogicalOperator.And, e, not());
			return e;
		}

		private Expr not() {
			return accept("NOT") ? new BinaryExpr(LogicalOperator.Not, null, not()) : comparison();
		}

		private Expr comparison() {
			Expr e = sum();
			if (accept("IS")) {
				String op = accept("NOT") ? Operator.IS_NOT : Operator.IS;
				expect("NULL");
				return new BinaryExpr(op, e, new LiteralExpr(LiteralType.NULL, null));
			}
			if (accept("IN")) {
				List<Expression> items = new ArrayList<Expression>();
				expect("(");
				do
					items.add(expr());
				while (accept(","));
				expect(")");
				return new BinaryExpr(Operator.IN, e, new ListExpression(items.toArray(new Expression[0])));
			}
			// accept compares whole tokens, so < cannot match a <= token; != is stored as <>, and
			// a comparison does not chain.
			for (String op : new String[] { "=", "<>", "!=", "<", "<=", ">", ">=", "LIKE" })
				if (accept(op))
					return new BinaryExpr(op.equals("!=") ? Operator.NOT_EQUAL : op.toUpperCase(), e, sum());
			return e;
		}

		private Expr sum() {
			Expr e = product();
			while (is("+") || is("-"))
				e = new BinaryExpr(take("o").text, e, product());
			return e;
		}

		private Expr product() {
			Expr e = primary();
			while (is("*") || is("/"))
				e = new BinaryExpr(take("o").text, e, primary());
			return e;
		}

		private Expr primary() {
			Token t = peek();
			if (accept("(")) {
				Expr inner = expr();
				expect(")");
				return new ParenthesizedExpr(inner);
			}
			if (accept("*"))
				return new NamedColumnExpr(new ObjectName("*"));
			// A leading minus is taken only before a number and folds into it, e.g. -5; a minus
			// before a name or parenthesis fails.
			if (accept("-"))
				return new LiteralExpr(LiteralType.NUMBER, "-" + take("n").text);
			if (accept("NULL"))
				return new LiteralExpr(LiteralType.NULL, null);
			if (accept("TRUE") || accept("FALSE"))
				return new LiteralExpr(LiteralType.BOOLEAN, t.text.toUpperCase());
			// t was read before take, so its kind picks STRING, NUMBER or PARAM; a parameter keeps
			// its @.
			if (t.kind == 's' || t.kind == 'n' || t.kind == 'p')
				return new LiteralExpr(take("snp").kind == 's' ? LiteralType.STRING : t.kind == 'n' ? LiteralType.NUMBER : LiteralType.PARAM, t.text);
			ObjectName name = name();
			// A name followed by ( is a function call with zero or more arguments; otherwise it is
			// a column named by its last part.
			if (!accept("("))
				return new ColumnExpr(name, name.getTableName(), null);
			ExprList<Expr> args = new ExprList<Expr>();
			if (!accept(")")) {
				do
					args.add(expr());
				while (accept(","));
				expect(")");
			}
			return new FunctionCall(name.getFullName(), args, false, true, null);
		}
	}
}
