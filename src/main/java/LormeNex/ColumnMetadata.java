/*
 * Describes one column through final fields set at construction. These are its position, its
 * catalog, schema and table, two type codes from java.sql.Types, size, precision and scale, seven
 * flags, a description, a reference, and the extra properties passed to MetadataInfo. Some fields
 * are read through two getters: getType and getDataTypeValue return the same field, and so do
 * isReadonly and isReadOnly. Callers using either name therefore see the same value.
 */
package LormeNex;

import java.sql.Types;
import java.util.Hashtable;

/**
 * A column of a table; its extra properties hold other:jsonpath, other:aggregate, required and
 * pseudo.
 */
class ColumnMetadata extends MetadataInfo {
	private final int index;
	private final String catalog;
	private final String schema;
	private final String table;
	private final String name;
	/**
	 * A java.sql.Types code.
	 */
	private final int dataType;
	/**
	 * A second type code, stored apart from dataType; the two-argument constructor sets both to
	 * VARCHAR.
	 */
	private final int binaryDataType;
	private final int size;
	private final int precision;
	private final int scale;
	private final boolean dbGenerated;
	private final boolean ownedByDb;
	private final boolean hidden;
	private final boolean nullable;
	private final boolean readonly;
	private final boolean key;
	private final boolean autoIncrement;
	private final String description;
	private final String reference;

	ColumnMetadata(int index, String catalog, String schema, String table, String name, int dataType, int binaryDataType, int size, int precision, int scale, boolean isDbGenerated,
			boolean isOwnedByDb, boolean isHidden, boolean isNullable, boolean isReadonly, boolean isKey, boolean isAutoIncrement, String description, String reference,
			Hashtable<String, String> extra) {
		super(extra);
		this.index = index;
		this.catalog = catalog;
		this.schema = schema;
		this.table = table;
		this.name = name;
		this.dataType = dataType;
		this.binaryDataType = binaryDataType;
		this.size = size;
		this.precision = precision;
		this.scale = scale;
		this.dbGenerated = isDbGenerated;
		this.ownedByDb = isOwnedByDb;
		this.hidden = isHidden;
		this.nullable = isNullable;
		this.readonly = isReadonly;
		this.key = isKey;
		this.autoIncrement = isAutoIncrement;
		this.description = description;
		this.reference = reference;
	}

	/**
	 * A VARCHAR column known only by its name, with a label as its description.
	 */
	ColumnMetadata(String name, String label) {
		// Example: new ColumnMetadata("Email", "Email address") gives index 0, VARCHAR for both
		// codes, and zero size, precision and scale. Nullable is true and every other flag false,
		// and catalog, schema, table, reference and extra are null.
		this(0, null, null, null, name, Types.VARCHAR, Types.VARCHAR, 0, 0, 0, false, false, false, true, false, false, false, label, null, null);
	}

	int getIndex() {
		return index;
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

	String getName() {
		return name;
	}

	int getType() {
		return dataType;
	}

	int getDataTypeValue() {
		return dataType;
	}

	int getBinaryDataType() {
		return binaryDataType;
	}

	int getSizeValue() {
		return size;
	}

	int getPrecisionValue() {
		return precision;
	}

	int getScaleValue() {
		return scale;
	}

	boolean isDbGenerated() {
		return dbGenerated;
	}

	boolean isOwnedByDb() {
		return ownedByDb;
	}

	boolean isHidden() {
		return hidden;
	}

	boolean isNullable() {
		return nullable;
	}

	boolean isReadonly() {
		return readonly;
	}

	boolean isReadOnly() {
		return readonly;
	}

	boolean isKey() {
		return key;
	}

	boolean isAutoIncrement() {
		return autoIncrement;
	}

	String getDescription() {
		return description;
	}

	/**
	 * The referenced Table.Column, or null.
	 */
	String getReference() {
		return reference;
	}
}
