/*
 * Holds a catalog's name together with the extra properties that MetadataInfo keeps.
 */
package LormeNex;

import java.util.Hashtable;

/**
 * A catalog of the source.
 */
class CatalogInfo extends MetadataInfo {
	private final String name;

	CatalogInfo(String name, Hashtable<String, String> extra) {
		super(extra);
		this.name = name;
	}

	String getName() {
		return name;
	}
}
