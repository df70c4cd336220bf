package LormeNex;

import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads a statement's inputs and the tables' columns.
 */
final class QueryInputResolver {
	/**
	 * Parsed once from the resource file on first use by data(), then shared by every call.
	 */
	private static JSONArray tables;

	private QueryInputResolver() {
	}

	/**
	 * True for kinds of metadata cached as one global status row: this source has one catalog and
	 * one schema, so its Catalogs and Schemas are global and the rest are not.
	 */
	static boolean supports(DatabaseContext config, String kind) {
		// The config is not read: only the kind name decides, compared with case.
		return "Catalogs".equals(kind) || "Schemas".equals(kind);
	}

	/**
	 * The value that the WHERE sets the column to with =, or null.
	 */
	static String getWhereValue(QueryTarget where, String columnName) throws MailChimpException {
		// Column names compare without regard to case.
		for (Map.Entry<String, String> e : whereValues((Expr) where).entrySet())
			if (e.getKey().equalsIgnoreCase(columnName))
				return e.getValue();
		return null;
	}

	/**
	 * The value that the select list gives the column, or null.
	 */
	static String getSelectValue(SelectList selectList, String columnName) throws MailChimpException {
		if (selectList != null)
			for (SelectItem item : selectList)
				if (item.getExpr() instanceof ColumnExpr && columnName.equalsIgnoreCase(item.getName()))
					return valueOf(item.getExpr().getOption());
		return null;
	}

	/**
	 * The `column = value` pairs of a WHERE, joined by AND, by column name in their order.
	 */
	static Map<String, String> whereValues(Expr where) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		// Only equalities under AND reach the map. OR, other operators and a column on the right
		// are ignored, so `a = 1 OR b = 2` gives nothing. A repeated column keeps its first
		// position but takes the later value. A NULL or parameter literal is stored as null.
		collect(where, values);
		return values;
	}

	private static void collect(Expr e, Map<String, String> values) {
		if (e instanceof ParenthesizedExpr)
			collect(((ParenthesizedExpr) e).getInner(), values);
		else if (e instanceof BinaryExpr) {
			BinaryExpr b = (BinaryExpr) e;
			if ("AND".equalsIgnoreCase(b.getOperator())) {
				collect(b.getLeft(), values);
				collect(b.getRight(), values);
			} else if ("=".equals(b.getOperator()) && b.getLeft() instanceof ColumnExpr && b.getRight() instanceof LiteralExpr)
				values.put(nameOf(b.getLeft()), valueOf(b.getRight()));
		}
	}

	/**
	 * The column name of a column or name/value pair.
	 */
	static String nameOf(Expr column) {
		ObjectName name = column.getObjectName();
		// With an object name, its table-name part serves as the column name.
		return name != null ? name.getTableName() : column.getName();
	}

	/**
	 * The text of a literal, null for NULL, a parameter or no literal.
	 */
	static String valueOf(Expr value) {
		if (!(value instanceof LiteralExpr))
			return null;
		LiteralExpr literal = (LiteralExpr) value;
		return literal.getType() == LiteralType.NULL || literal.getType() == LiteralType.PARAM ? null : literal.getText();
	}

	static ColumnMetadataTable getColumns(ExecutionContext context, String user, String password, String tableName) throws Exception {
		// The user and password are not read. The columns come from the connection stored as
		// "connection" in the context, with no catalog or schema given.
		return new ColumnMetadataTable(((ConnectionProperties) context.getAttribute("connection")).getColumns(null, null, tableName, null));
	}

	/**
	 * The columns of a table, fixed or per-list (by its name's prefix).
	 */
	static ColumnMetadata[] getColumns(String tableName) throws Exception {
		JSONObject table = null;
		for (Object o : data()) {
			String name = ((JSONObject) o).getString("name");
			// A perList entry matches a longer name that starts with its own name, ignoring case:
			// entry P matches PX but not P. The loop does not stop, so the last matching entry
			// wins.
			if (((JSONObject) o).optBoolean("perList") ? StringUtil.startsWith(tableName, name, true) && tableName.length() > name.length() : name.equalsIgnoreCase(tableName))
				table = base((JSONObject) o);
		}
		if (table == null)
			throw new MailChimpException("MailChimp", "Table [" + tableName + "] not found.");
		JSONArray list = table.getJSONArray("columns");
		ColumnMetadata[] columns = new ColumnMetadata[list.length()];
		for (int i = 0; i < columns.length; i++) {
			JSONObject c = list.getJSONObject(i);
			Hashtable<String, String> extra = new Hashtable<String, String>();
			for (String k : c.keySet())
				if (!k.equals("name") && !k.equals("type"))
					extra.put(k, String.valueOf(c.get(k)));
			// A type name not listed maps to VARCHAR.
			int type = switch (c.getString("type")) {
			case "int" -> Types.INTEGER;
			case "bigint" -> Types.BIGINT;
			case "bool" -> Types.BOOLEAN;
			case "datetime" -> Types.TIMESTAMP;
			case "date" -> Types.DATE;
			default -> Types.VARCHAR;
			};
			boolean key = c.optBoolean("key");
			// Ordinals start at 1. VARCHAR columns get size 2000 and others 0. A column is
			// nullable only when it is neither key nor required. Every key but name and type goes
			// into extra as text.
			columns[i] = new ColumnMetadata(i + 1, ConnectionProperties.CATALOG, ConnectionProperties.SCHEMA, tableName, c.getString("name"), type, type,
					type == Types.VARCHAR ? 2000 : 0, 0, 0, false, false, false, !key && !c.optBoolean("required"), c.optBoolean("readonly"), key, false, null,
					c.optString("references", null), extra);
		}
		return columns;
	}

	/**
	 * Every table: the fixed ones and, with perList, one of each per-list kind for each list from
	 * `GET lists`, named prefix + list name with the extra property ListId.
	 */
	static MailChimpListInfo[] getTables(ConnectionProperties connection, boolean perList) throws Exception {
		List<MailChimpListInfo> infos = new ArrayList<MailChimpListInfo>();
		// The Lists query runs only for per-list tables. Each per-list table is named prefix plus
		// list name, so prefix P and list L give PL.
		List<String[]> lists = perList ? lists(connection) : new ArrayList<String[]>();
		for (Object o : data()) {
			JSONObject table = (JSONObject) o;
			if (!table.optBoolean("perList"))
				infos.add(info(table.getString("name"), table, null));
			else
				for (String[] list : lists)
					infos.add(info(table.getString("name") + list[1], table, list[0]));
		}
		return infos.toArray(new MailChimpListInfo[0]);
	}

	private static MailChimpListInfo info(String name, JSONObject table, String listId) {
		JSONObject base = base(table);
		Hashtable<String, String> extra = new Hashtable<String, String>();
		extra.put("resource", base.getString("resource"));
		extra.put("xpath", base.getString("xpath"));
		if (listId != null)
			extra.put("ListId", listId);
		// Resource, xpath and type come from the base table, so a per-list table shares them with
		// the table it is like.
		return new MailChimpListInfo(ConnectionProperties.CATALOG, ConnectionProperties.SCHEMA, name, base.getString("type"), null, null, false, extra);
	}

	/**
	 * The Id and Name of each list, read from the Lists table through the driver's engine.
	 */
	private static List<String[]> lists(ConnectionProperties connection) throws Exception {
		// This runs SELECT through this same engine, and the values are cast to String.
		QueryResult result = new QueryBuilder().prepare(connection, 1, "SELECT Id, Name FROM Lists").execute(new ResultMapper());
		List<String[]> lists = new ArrayList<String[]>();
		while (result.next())
			lists.add(new String[] { (String) result.getValue(0), (String) result.getValue(1) });
		return lists;
	}

	/**
	 * A table of the data file, or for a per-list table the one whose columns it takes.
	 */
	private static JSONObject base(JSONObject table) {
		// One level of like is followed. A like that names no table falls back to the table
		// itself.
		if (table.has("like"))
			for (Object o : data())
				if (((JSONObject) o).getString("name").equals(table.getString("like")))
					return (JSONObject) o;
		return table;
	}

	/**
	 * Synchronized so concurrent first calls parse the file once. An I/O error becomes
	 * IllegalStateException.
	 */
	private static synchronized JSONArray data() {
		if (tables == null)
			try (InputStream in = QueryInputResolver.class.getResourceAsStream("/mailchimp-tables.json")) {
				tables = new JSONArray(new JSONTokener(in));
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		return tables;
	}
}
