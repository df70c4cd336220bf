package LormeNex;

import java.util.Hashtable;

/**
 * One column of an index of a table.
 */
class IndexInfo extends MetadataInfo {
	private final String catalog;
	private final String schema;
	private final String table;
	private final String indexName;
	private final String columnName;
	private final boolean unique;
	private final boolean primary;
	private final int type;
	private final String sortOrder;
	private final int ordinal;

	IndexInfo(String catalog, String schema, String table, String indexName, String columnName, boolean unique, boolean primary, int type, String sortOrder, int ordinal,
			Hashtable<String, String> extra) {
		super(extra);
		this.catalog = catalog;
		this.schema = schema;
		this.table = table;
		this.indexName = indexName;
		this.columnName = columnName;
		this.unique = unique;
		this.primary = primary;
		this.type = type;
		this.sortOrder = sortOrder;
		this.ordinal = ordinal;
	}

	String getCatalog() {
		return catalog;
	}

	String getSchema() {
		return schema;
	}

	String getTable() {
		return table;
	}

	String getIndexName() {
		return indexName;
	}

	String getColumnName() {
		return columnName;
	}

	boolean isUnique() {
		return unique;
	}

	boolean isPrimary() {
		return primary;
	}

	int getType() {
		return type;
	}

	String getSortOrder() {
		return sortOrder;
	}

	int getOrdinal() {
		return ordinal;
	}
}
