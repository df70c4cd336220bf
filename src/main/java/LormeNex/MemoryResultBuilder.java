/*
 * Serves in-memory results in two ways: withData copies caller rows for build to wrap with their
 * columns, and systemTable fills the rows of one named system table and returns its column
 * metadata. Every system table reads the source's tables followed by its views, and the
 * column-based ones also read each table's filtered columns. Values are stored as text, though
 * Ordinal, IsNullable, IsDbGenerated and IsKey are typed INTEGER.
 */
package LormeNex;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Builds a result from columns and rows held in memory, and the rows of the driver's system
 * tables (sys_tables, sys_tablecolumns, sys_procedures, sys_procedureparameters, sys_constraints,
 * sys_constraintcolumns and sys_foreignkeys) from the source's metadata.
 */
class MemoryResultBuilder {
	private static final String[] TABLES = { "CatalogName", "SchemaName", "TableName", "TableType" };
	private static final String[] TABLE_COLUMNS = { "CatalogName", "SchemaName", "TableName", "ColumnName", "Ordinal", "IsNullable", "DataType", "IsDbGenerated", "IsKey" };
	private static final String[] PROCEDURES = { "CatalogName", "SchemaName", "ProcedureName", "ProcedureType" };
	private static final String[] PROCEDURE_PARAMETERS = { "CatalogName", "SchemaName", "ProcedureName", "ParameterName", "Ordinal", "Direction", "DataType" };
	private static final String[] CONSTRAINTS = { "CatalogName", "SchemaName", "TableName", "ConstraintName", "ConstraintType" };
	private static final String[] CONSTRAINT_COLUMNS = { "CatalogName", "SchemaName", "TableName", "ConstraintName", "ColumnName" };
	private static final String[] FOREIGN_KEYS = { "ForeignKeyName", "CatalogName", "SchemaName", "TableName", "ColumnName", "ReferencedCatalogName", "ReferencedSchemaName",
			"ReferencedTableName", "ReferencedColumnName", "ForeignKeyType" };
	private static final List<String> INTEGER_COLUMNS = Arrays.asList("Ordinal", "IsNullable", "IsDbGenerated", "IsKey");

	private final ConnectionProperties source;
	/**
	 * Stays empty until withData, so build alone gives a result with no columns.
	 */
	private ColumnMetadata[] columns = new ColumnMetadata[0];
	private final List<Object[]> rows = new ArrayList<Object[]>();

	MemoryResultBuilder(ConnectionProperties source, Object unused) {
		this.source = source;
	}

	MemoryResultBuilder withData(ColumnMetadata[] columns, Vector<Vector> rows) {
		this.columns = columns;
		// Each row is copied into a new array.
		for (Vector row : rows)
			this.rows.add(row.toArray());
		return this;
	}

	DbResultSet build() {
		return new DbResultSet(columns, rows);
	}

	/**
	 * Adds the rows of the system table to rows and returns its columns.
	 */
	ColumnMetadata[] systemTable(String name, List<ResponseListener> rows) throws Exception {
		// Names match ignoring case, e.g. SYS_Tables picks the sys_tables branch.
		String table = name.toLowerCase();
		String[] names;
		TableQueryOptions options = new TableQueryOptions();
		options.sortTables = source.getOption(MetaOption.SortTables, true);
		List<MailChimpListInfo> tables = new ArrayList<MailChimpListInfo>(Arrays.asList(source.getTables(null, null, null, options)));
		tables.addAll(Arrays.asList(source.getViews(null, null, null, options)));
		if (table.equals("sys_tables")) {
			names = TABLES;
			for (MailChimpListInfo t : tables)
				add(rows, names, t.getCatalog(), t.getSchema(), t.getTableName(), t.getTableType());
		} else if (table.equals("sys_procedures") || table.equals("sys_procedureparameters")) {
			// This source has no procedures.
			names = table.equals("sys_procedures") ? PROCEDURES : PROCEDURE_PARAMETERS;
		} else if (table.equals("sys_tablecolumns") || table.equals("sys_constraints") || table.equals("sys_constraintcolumns") || table.equals("sys_foreignkeys")) {
			// names is compared by reference below to choose the row shape, so it must be one of
			// these constant arrays.
			names = table.equals("sys_tablecolumns") ? TABLE_COLUMNS : table.equals("sys_constraints") ? CONSTRAINTS : table.equals("sys_constraintcolumns") ? CONSTRAINT_COLUMNS : FOREIGN_KEYS;
			for (MailChimpListInfo t : tables) {
				ColumnMetadataTable columns = new ColumnMetadataTable(source.getColumns(t.getCatalog(), t.getSchema(), t.getTableName(), new ColumnOptions()));
				for (ColumnMetadata c : columns.filter(t.getTableName(), false, source.getStringOption("PseudoColumns")).toArray()) {
					String cat = t.getCatalog(), schema = t.getSchema(), tableName = t.getTableName(), column = c.getName();
					String ref = c.getReference();
					if (names == TABLE_COLUMNS) {
						// Booleans become 1 or 0 and the type code becomes its JDBCType name, e.g.
						// Types.VARCHAR gives VARCHAR; valueOf throws for a code outside
						// java.sql.Types.
						add(rows, names, cat, schema, tableName, column, c.getIndex(), c.isNullable() ? 1 : 0, JDBCType.valueOf(c.getType()).getName(), c.isDbGenerated() ? 1 : 0,
								c.isKey() ? 1 : 0);
						continue;
					}
					// A key column yields a constraint pk_<table>_<column>, e.g. pk_members_id;
					// the fifth value is PRIMARY KEY for sys_constraints and the column name for
					// sys_constraintcolumns.
					if (names != FOREIGN_KEYS && c.isKey())
						add(rows, names, cat, schema, tableName, "pk_" + tableName + "_" + column, names == CONSTRAINTS ? "PRIMARY KEY" : column);
					if (StringUtil.isEmpty(ref))
						continue;
					String fk = "fk_" + tableName + "_" + column;
					if (names == FOREIGN_KEYS) {
						// The reference must contain a dot and is split at the first one into
						// table and column, e.g. lists.id; the referenced catalog and schema are
						// the referencing table's.
						int dot = ref.indexOf('.');
						add(rows, names, fk, cat, schema, tableName, column, cat, schema, ref.substring(0, dot), ref.substring(dot + 1), "FOREIGNKEY_TYPE_IMPORT");
					} else
						add(rows, names, cat, schema, tableName, fk, names == CONSTRAINTS ? "FOREIGN KEY" : column);
				}
			}
		} else
			throw new MailChimpException("MemoryResultBuilder", "Table [" + name + "] not found.");

		// Result columns follow names with 1-based ordinals and carry the table name as passed,
		// not lowercased.
		ColumnMetadata[] result = new ColumnMetadata[names.length];
		for (int i = 0; i < names.length; i++) {
			int type = INTEGER_COLUMNS.contains(names[i]) ? Types.INTEGER : Types.VARCHAR;
			result[i] = new ColumnMetadata(i + 1, null, null, name, names[i], type, type, 0, 0, 0, false, false, false, true, true, false, false, null, null, null);
		}
		return result;
	}

	private static void add(List<ResponseListener> rows, String[] names, Object... values) {
		ResponseListener row = new ResponseListener();
		// values must have at least one item per name, in the same order; non-null values are
		// stored as their toString text.
		for (int i = 0; i < names.length; i++)
			row.set(names[i], values[i] == null ? null : values[i].toString());
		rows.add(row);
	}
}
