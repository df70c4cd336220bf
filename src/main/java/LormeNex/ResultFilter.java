package LormeNex;

import java.sql.Types;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values that a statement gives the table's columns: WHERE equalities, INSERT values and
 * UPDATE SET values.
 */
class ResultFilter {
	private final ColumnMetadataTable columns;
	private final Hashtable<String, FilterValue> filters = new Hashtable<String, FilterValue>();

	/**
	 * The other two arguments are not kept.
	 */
	ResultFilter(ColumnMetadataTable columns, Object unused, boolean supportsEnhancedSql) {
		this.columns = columns;
	}

	/**
	 * Collects the WHERE's `column = value` pairs, or an INSERT's values, by lower-case column name.
	 */
	void load(QueryDescriptor query) throws MailChimpException {
		SqlStatement statement = query.getStatement();
		// An INSERT takes its column values. Any other statement uses the WHERE's equalities
		// joined by AND.
		Map<String, String> values = statement.getType() == StatementType.INSERT ? pairs(statement) : QueryInputResolver.whereValues(statement.getWhere());
		// Null values are skipped, so a column compared to NULL or to a parameter gives no filter.
		// Keys are lower-case. An unknown column gets bare metadata under its own name.
		for (Map.Entry<String, String> e : values.entrySet())
			if (e.getValue() != null)
				filters.put(e.getKey().toLowerCase(), new FilterValue(e.getKey(), e.getValue(), ComparisonOperator.EQUAL, column(e.getKey())));
	}

	Hashtable<String, FilterValue> getFilters() {
		return filters;
	}

	/**
	 * Adds the SET values under the column's own name.
	 */
	void loadUpdate(QueryDescriptor query) throws MailChimpException {
		// Unlike load, keys here keep the column's own spelling. So a WHERE filter under "id" and
		// a SET value under "Id" can both be present.
		for (Map.Entry<String, String> e : pairs(query.getStatement()).entrySet()) {
			ColumnMetadata column = column(e.getKey());
			if (e.getValue() != null)
				filters.put(column.getName(), new FilterValue(column.getName(), e.getValue(), ComparisonOperator.EQUAL, column));
		}
	}

	/**
	 * The columns SET to NULL, comma-separated.
	 */
	String getSetColumns(SqlStatement statement) {
		StringBuilder names = new StringBuilder();
		// Only literal NULLs count. SET a = NULL, b = 1, c = NULL gives "a,c".
		for (Object o : statement.getColumns())
			if (((Expr) o).getOption() instanceof LiteralExpr value && value.getType() == LiteralType.NULL)
				names.append(names.length() > 0 ? "," : "").append(column(QueryInputResolver.nameOf((Expr) o)).getName());
		return names.toString();
	}

	/**
	 * The JSON body of an INSERT: its values of the writable columns at their json paths, typed.
	 */
	String buildInsertData(QueryDescriptor query) throws MailChimpException {
		JsonBodyBuilder body = new JsonBodyBuilder();
		for (Map.Entry<String, String> e : pairs(query.getStatement()).entrySet()) {
			ColumnMetadata column = columns.find(e.getKey());
			// Unknown, read-only and null-valued columns are left out. An empty body gives null.
			if (column == null || column.isReadOnly() || e.getValue() == null)
				continue;
			int type = column.getType();
			// Aggregate columns are sent as JSON objects, whatever their SQL type.
			body.add(column.getProperty("other:jsonpath"), e.getValue(),
					StringUtil.toBoolean(column.getProperty("other:aggregate"), false) ? JsonValueType.OBJECT
							: type == Types.BOOLEAN ? JsonValueType.BOOLEAN
									: type == Types.INTEGER || type == Types.BIGINT || type == Types.DOUBLE ? JsonValueType.NUMBER : JsonValueType.STRING);
		}
		return body.isEmpty() ? null : body.toString();
	}

	/**
	 * The name/value pairs of an INSERT or UPDATE.
	 */
	private static Map<String, String> pairs(SqlStatement statement) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		// A repeated column keeps its later value.
		for (Object o : statement.getColumns())
			values.put(QueryInputResolver.nameOf((Expr) o), QueryInputResolver.valueOf(((Expr) o).getOption()));
		return values;
	}

	private ColumnMetadata column(String name) {
		ColumnMetadata column = columns.find(name);
		return column != null ? column : new ColumnMetadata(name, name);
	}
}
