/*
 * Holds a schema's catalog and name, both fixed at construction, with extra properties passed to
 * MetadataInfo.
 */
package LormeNex;

import java.util.Hashtable;

/**
 * A schema of the source.
 */
class SchemaInfo extends MetadataInfo {
	private final String catalog;
	private final String name;

	SchemaInfo(String catalog, String name, Hashtable<String, String> extra) {
		super(extra);
		this.catalog = catalog;
		this.name = name;
	}

	String getCatalog() {
		return catalog;
	}

	String getName() {
		return name;
	}
}
