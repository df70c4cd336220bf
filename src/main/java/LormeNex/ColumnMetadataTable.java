/*
 * Wraps an array of column descriptions and exposes it by position, by name lookup, and through
 * per-position accessors that forward to the column. filter returns a new table without the named
 * pseudo columns. A null array becomes an empty one, so counting and looping need no null check.
 */
package LormeNex;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of one table, by position and by name.
 */
class ColumnMetadataTable {
	private final ColumnMetadata[] columns;

	ColumnMetadataTable(ColumnMetadata[] columns) {
		this.columns = columns == null ? new ColumnMetadata[0] : columns;
	}

	ColumnMetadata[] toArray() {
		return columns;
	}

	int getCount() {
		return columns.length;
	}

	int size() {
		return columns.length;
	}

	/**
	 * The position is the index in the array, not the ordinal that getIndex returns.
	 */
	ColumnMetadata get(int i) {
		return columns[i];
	}

	/**
	 * The column of that name, without regard to case, or null.
	 */
	ColumnMetadata find(String columnName) {
		// When two names differ only in case, the first one in array order is returned.
		for (ColumnMetadata column : columns)
			if (column.getName().equalsIgnoreCase(columnName))
				return column;
		return null;
	}

	/**
	 * The columns less those that pseudoColumns names: a comma-separated list of Column or
	 * Table.Column entries.
	 */
	ColumnMetadataTable filter(String table, boolean unused, String pseudoColumns) {
		String[] names = StringUtil.split(pseudoColumns, true);
		List<ColumnMetadata> kept = new ArrayList<ColumnMetadata>();
		for (ColumnMetadata column : columns) {
			boolean named = false;
			for (String name : names)
				named |= name.equalsIgnoreCase(column.getName()) || name.equalsIgnoreCase(table + "." + column.getName());
			if (!named)
				kept.add(column);
		}
		return new ColumnMetadataTable(kept.toArray(new ColumnMetadata[0]));
	}

	boolean isPrimaryKey(int i) {
		return columns[i].isKey();
	}

	String getCatalog(int i) {
		return columns[i].getCatalog();
	}

	String getSchema(int i) {
		return columns[i].getSchema();
	}

	String getTableName(int i) {
		return columns[i].getTable();
	}

	String getColumnName(int i) {
		return columns[i].getName();
	}

	int getDataType(int i) {
		return columns[i].getType();
	}

	int getOrdinal(int i) {
		return columns[i].getIndex();
	}

	/**
	 * Returns 1 for a nullable column and 0 otherwise, an int rather than a boolean.
	 */
	int isNullable(int i) {
		return columns[i].isNullable() ? 1 : 0;
	}

	int isOwnedByDb(int i) {
		return columns[i].isOwnedByDb() ? 1 : 0;
	}

	boolean isComputed(int i) {
		return columns[i].isDbGenerated();
	}

	boolean isAutoIncrement(int i) {
		return columns[i].isAutoIncrement();
	}
}
