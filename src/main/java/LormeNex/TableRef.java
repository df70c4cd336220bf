package LormeNex;

import java.util.ArrayList;
import java.util.List;

/**
 * A table name of catalog, schema and table; a null catalog or schema is left out.
 */
class TableRef extends ObjectName {
	TableRef(String catalog, String schema, String table) {
		super(join(catalog, schema, table));
	}

	/**
	 * Empty parts are dropped as well as null ones: (null, "", "T") gives {"T"}, ("C", null, "T")
	 * gives {"C", "T"}. The table is always kept.
	 */
	private static String[] join(String catalog, String schema, String table) {
		List<String> parts = new ArrayList<String>();
		if (!StringUtil.isEmpty(catalog))
			parts.add(catalog);
		if (!StringUtil.isEmpty(schema))
			parts.add(schema);
		parts.add(table);
		return parts.toArray(new String[0]);
	}
}
