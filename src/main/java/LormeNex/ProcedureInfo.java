/*
 * Describes one stored procedure by catalog, schema, name, type and description, with extra
 * properties held by the base class; all fields are set once in the constructor and only read
 * afterwards.
 */
package LormeNex;

import java.util.Hashtable;

/**
 * A stored procedure of the source.
 */
class ProcedureInfo extends MetadataInfo {
	private final String catalog;
	private final String schema;
	private final String name;
	private final String type;
	private final String description;

	ProcedureInfo(String catalog, String schema, String name, String type, String description, Hashtable<String, String> extra) {
		super(extra);
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		this.type = type;
		this.description = description;
	}

	String getCatalog() {
		return catalog;
	}

	String getSchema() {
		return schema;
	}

	String getName() {
		return name;
	}

	String getType() {
		return type;
	}

	String getDescription() {
		return description;
	}
}
