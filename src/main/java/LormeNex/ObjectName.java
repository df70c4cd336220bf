package LormeNex;

/**
 * A name of one or more parts, such as a table, a dotted column or a catalog.schema.table.
 */
class ObjectName {
	final String[] parts;

	ObjectName(String name) {
		this.parts = new String[] { name };
	}

	ObjectName(String[] parts) {
		this.parts = parts;
	}

	String[] getParts() {
		return parts;
	}

	String getTableName() {
		// Parts count from the end: "c.s.t" has catalog c, schema s and table t, while "t" alone
		// has null schema and catalog.
		return parts[parts.length - 1];
	}

	String getSchema() {
		return parts.length > 1 ? parts[parts.length - 2] : null;
	}

	String getCatalog() {
		return parts.length > 2 ? parts[parts.length - 3] : null;
	}

	String getFullName() {
		return String.join(".", parts);
	}

	@Override
	public String toString() {
		return getFullName();
	}
}
