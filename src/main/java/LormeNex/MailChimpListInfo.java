/*
 * Describes one table or view for the metadata queries by catalog, schema, name, type, a
 * properties string, a remark and a hidden flag, with extra properties held by the base class;
 * every field is set once in the constructor.
 */
package LormeNex;

import java.util.Hashtable;

/**
 * A table or view of the source; its extra properties hold resource, xpath and, for a per-list
 * table, ListId.
 */
class MailChimpListInfo extends MetadataInfo {
	private final String catalog;
	private final String schema;
	private final String name;
	private final String type;
	private final String properties;
	private final String remark;
	private final boolean hidden;

	MailChimpListInfo(String catalog, String schema, String name, String type, String properties, String remark, boolean hidden, Hashtable<String, String> extra) {
		super(extra);
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		this.type = type;
		this.properties = properties;
		this.remark = remark;
		this.hidden = hidden;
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

	/**
	 * Same value as getName, under the name the system table rows read.
	 */
	String getTableName() {
		return name;
	}

	String getType() {
		return type;
	}

	/**
	 * Same value as getType.
	 */
	String getTableType() {
		return type;
	}

	String getProperties() {
		return properties;
	}

	String getRemark() {
		return remark;
	}

	boolean isHidden() {
		return hidden;
	}
}
