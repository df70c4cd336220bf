package LormeNex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs statements through the driver's engine: asys_ tables through MetaDataQuery, sys_ tables
 * from the system tables, and MailChimp tables through MailChimpTableQuery, followed by the
 * driver's own WHERE, select list, ORDER BY and LIMIT.
 */
class QueryRunner {
	/**
	 * Must be set before execute. read() replaces it with the handle's query.
	 */
	QueryDescriptor query;
	int mode;
	protected ConnectionProperties source;

	void setSource(ConnectionProperties source) {
		this.source = source;
	}

	/**
	 * Runs the query with its parameters.
	 */
	DbResultSet execute(ParamList params) throws Exception {
		SqlStatement st = query.getStatement();
		String table = st == null ? null : st.getTableName();
		String text = query.getQuery();
		// With a parsed table name, only an asys_ prefix routes to MetaDataQuery. Without one,
		// asys_ anywhere in the text does, ignoring case.
		if (table != null ? table.toLowerCase().startsWith("asys_") : text != null && text.toLowerCase().contains("asys_")) {
			ContextHolder.set(query);
			MetaDataQuery meta = new MetaDataQuery();
			meta.source = source;
			meta.params = params;
			meta.prepare();
			return meta.execute();
		}
		// Past this point every statement needs a parsed table.
		if (st == null || table == null)
			throw new MailChimpException("QueryRunner", "The statement is not supported: " + text);

		List<ResponseListener> rows = new ArrayList<ResponseListener>();
		if (table.toLowerCase().startsWith("sys_")) {
			ColumnMetadata[] columns = new MemoryResultBuilder(source, null).systemTable(table, rows);
			// System tables come back whole, so their WHERE, ORDER BY and LIMIT are always applied
			// here.
			return select(st, columns, rows, true);
		}

		// SupportEnhancedSQL defaults to true. When it is off, WHERE and ORDER BY are not applied
		// here; only the select list and LIMIT are.
		boolean enhanced = source.getBoolean("SupportEnhancedSQL", true);
		QueryDescriptor fetch = query;
		boolean own = enhanced && st.getType() == StatementType.SELECT && needsOwnEvaluation(st);
		if (own) {
			// The API cannot filter, compute or sort: fetch every column of every row, keeping
			// the WHERE for the path inputs.
			SelectStatement all = new SelectStatement(null);
			all.setTable(st.getTable());
			ExprList<Expr> star = new ExprList<Expr>();
			star.add(new NamedColumnExpr(new ObjectName("*")));
			all.setColumns(star);
			all.setWhere(st.getWhere());
			fetch = new QueryDescriptor(all);
		}
		ExecutionContext context = new ExecutionContext();
		context.setAttribute("connection", source);
		context.setAttribute("query", fetch);
		// The number of output rows already cleared of rows@next, so each page's rows are cleared
		// once.
		int seen = 0;
		// Each pass fetches one page. The rows@next offset of a page is fed back as a parameter,
		// and a page without one ends the loop.
		while (true) {
			new MailChimpTableQuery().execute(context);
			// The next offset is on the page's last row, which the source may have dropped.
			String next = context.getResultRow().get("rows@next");
			context.getResultRow().reset("rows@next");
			List<ResponseListener> output = context.getOutput();
			for (int i = seen; i < output.size(); i++)
				output.get(i).reset("rows@next");
			seen = output.size();
			if (next == null)
				break;
			context.setParameter("rows@next", next);
		}
		rows.addAll(context.getOutput());
		// The result columns come from the connection's metadata, not from the fetched rows.
		ColumnMetadata[] columns = QueryInputResolver.getColumns(context, source.getUser(), source.getPassword(), table).toArray();
		// Any statement other than SELECT is reported as an update count with generated keys.
		if (st.getType() != StatementType.SELECT)
			return written(columns, rows);
		return select(st, columns, rows, own);
	}

	/**
	 * True when the WHERE, ORDER BY or an item of the select list is more than plain columns.
	 */
	private static boolean needsOwnEvaluation(SqlStatement st) {
		// Any WHERE, even one plain equality, or any ORDER BY forces the full fetch. So does an
		// item that is not a column or has an alias.
		if (st.getWhere() != null || st.getOrderBy() != null)
			return true;
		for (Object item : st.getColumns())
			if (!(item instanceof ColumnExpr) || ((Expr) item).alias != null)
				return true;
		return false;
	}

	/**
	 * The update count from the first row with @affectedrows; the rows after it are the generated
	 * keys.
	 */
	private static DbResultSet written(ColumnMetadata[] columns, List<ResponseListener> rows) {
		// With no @affectedrows row the count stays 0 and no keys are kept. Rows before the
		// counted one are dropped.
		int count = 0;
		List<Object[]> keys = new ArrayList<Object[]>();
		boolean counted = false;
		for (ResponseListener row : rows) {
			if (!counted && row.get("@affectedrows") != null) {
				count = StringUtil.toInt(row.get("@affectedrows"), 0);
				counted = true;
			} else if (counted) {
				Object[] values = new Object[columns.length];
				for (int i = 0; i < columns.length; i++)
					values[i] = row.get(columns[i].getName());
				keys.add(values);
			}
		}
		// The update result itself has no columns and no rows.
		DbResultSet result = new DbResultSet(new ColumnMetadata[0], null);
		result.updateCount = count;
		result.generatedKeys = new DbResultSet(columns, keys);
		return result;
	}

	/**
	 * Applies the WHERE (pseudo columns left out), ORDER BY, select list and LIMIT to the rows
	 * when own is set; else only the select list.
	 */
	private static DbResultSet select(SqlStatement st, ColumnMetadata[] columns, List<ResponseListener> rows, boolean own) throws Exception {
		List<Expr> items = new ArrayList<Expr>();
		List<ColumnMetadata> outColumns = new ArrayList<ColumnMetadata>();
		for (Object o : st.getColumns()) {
			Expr item = (Expr) o;
			// Names resolve against the table's columns. An unknown name throws below unless it is
			// *.
			ColumnMetadata column = item instanceof ColumnExpr ? new ColumnMetadataTable(columns).find(item.getObjectName().getTableName()) : null;
			// * expands to the non-pseudo columns in table order.
			if (item instanceof ColumnExpr && "*".equals(item.getObjectName().getTableName())) {
				for (ColumnMetadata c : columns)
					if (!StringUtil.toBoolean(c.getProperty("pseudo"), false)) {
						items.add(new ColumnExpr(c.getName(), null));
						outColumns.add(c);
					}
				continue;
			}
			if (item instanceof ColumnExpr && column == null)
				throw new MailChimpException("QueryRunner", "Column [" + item.getObjectName().getTableName() + "] not found in table [" + st.getTableName() + "].");
			items.add(item);
			// A column keeps its metadata unless aliased. A computed item gets bare metadata
			// labelled by its alias, else by its function name or SQL.
			String label = item.alias != null || column == null ? new SelectItem(item).getLabel() : column.getName();
			outColumns.add(column != null ? relabel(column, label) : new ColumnMetadata(label, label));
		}

		List<ResponseListener> kept = rows;
		if (own) {
			Expr where = withoutPseudo(st.getWhere(), columns);
			// Only rows where the WHERE gives TRUE stay: null and FALSE both drop the row.
			kept = new ArrayList<ResponseListener>();
			for (ResponseListener row : rows)
				if (where == null || Boolean.TRUE.equals(where.evaluate(row)))
					kept.add(row);
			if (st.getOrderBy() != null)
				sort(kept, st.getOrderBy(), items);
		}
		// Pages of the API can hold more rows than the LIMIT.
		if (st.getLimit() > 0 && kept.size() > st.getLimit())
			kept = kept.subList(0, st.getLimit());

		List<Object[]> values = new ArrayList<Object[]>();
		for (ResponseListener row : kept) {
			Object[] v = new Object[items.size()];
			for (int i = 0; i < v.length; i++)
				v[i] = items.get(i).evaluate(row);
			values.add(v);
		}
		return new DbResultSet(outColumns.toArray(new ColumnMetadata[0]), values);
	}

	private static void sort(List<ResponseListener> rows, ExprList<?> orderBy, List<Expr> items) throws Exception {
		MailChimpException[] error = new MailChimpException[1];
		// Sorting by the last key first, with the stable Collections.sort, gives earlier keys
		// priority. ORDER BY a, b sorts by b, then by a.
		for (int k = orderBy.size() - 1; k >= 0; k--) {
			OrderByItem item = (OrderByItem) orderBy.get(k);
			Expr expr = item.expr;
			// An ORDER BY of a select item's alias sorts by that item.
			for (Expr e : items)
				if (expr instanceof ColumnExpr && e.alias != null && e.alias.equalsIgnoreCase(expr.getObjectName().getTableName()))
					expr = e;
			Expr key = expr;
			Collections.sort(rows, (a, b) -> {
				try {
					int c = BinaryExpr.compareValues(key.evaluate(a), key.evaluate(b));
					return item.isDescending() ? -c : c;
				} catch (MailChimpException e) {
					error[0] = e;
					return 0;
				}
			});
			if (error[0] != null)
				throw error[0];
		}
	}

	/**
	 * The WHERE less its comparisons on pseudo columns, which are inputs only; null when nothing
	 * is left.
	 */
	private static Expr withoutPseudo(Expr where, ColumnMetadata[] columns) {
		if (where instanceof BinaryExpr) {
			BinaryExpr b = (BinaryExpr) where;
			if (LogicalOperator.And.equals(b.getOperator())) {
				Expr left = withoutPseudo(b.getLeft(), columns);
				Expr right = withoutPseudo(b.getRight(), columns);
				// An AND with one side removed collapses to the other side. With neither side
				// changed, the original node is kept.
				return left == null ? right : right == null ? left : left == b.getLeft() && right == b.getRight() ? b : new BinaryExpr(b.getOperator(), left, right);
			}
			// A comparison with a pseudo column on the left is dropped whatever its operator. OR
			// and parentheses are not looked into.
			if (b.getLeft() instanceof ColumnExpr) {
				ColumnMetadata c = new ColumnMetadataTable(columns).find(b.getLeft().getObjectName().getTableName());
				if (c != null && StringUtil.toBoolean(c.getProperty("pseudo"), false))
					return null;
			}
		}
		return where;
	}

	private static ColumnMetadata relabel(ColumnMetadata c, String label) {
		// The metadata is copied only when the label differs from the name.
		if (label.equals(c.getName()))
			return c;
		return new ColumnMetadata(c.getIndex(), c.getCatalog(), c.getSchema(), c.getTable(), label, c.getType(), c.getBinaryDataType(), c.getSizeValue(), c.getPrecisionValue(),
				c.getScaleValue(), c.isDbGenerated(), c.isOwnedByDb(), c.isHidden(), c.isNullable(), c.isReadonly(), c.isKey(), c.isAutoIncrement(), c.getDescription(),
				c.getReference(), c.getExtra());
	}

	DbResultSet run(ParamList params) throws Exception {
		return execute(params);
	}

	/**
	 * The mapper is not read, and no parameters are passed.
	 */
	QueryResult execute(ResultMapper mapper) throws Exception {
		return execute((ParamList) null);
	}

	ResultHandle open(QueryRequest request) throws Exception {
		return new ResultHandle(request.query);
	}

	/**
	 * The handle's query becomes this runner's query. The params and mode are not read.
	 */
	ResultReader read(ResultHandle handle, ParameterList params, int mode) throws Exception {
		query = handle.query;
		return execute((ParamList) null);
	}

	/**
	 * The columns of a table of the source.
	 */
	ColumnMetadata[] getColumns(String catalog, String schema, String table, String columnPattern) throws Exception {
		// columnPattern is not passed on.
		return source.getColumns(catalog, schema, table, new ColumnOptions());
	}
}
