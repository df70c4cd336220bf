package LormeNex;

import java.util.Hashtable;

/**
 * Resolves a path input of a resource that the statement does not give.
 */
class ResourceBuilder {
	/**
	 * The property, else the connection setting, of the column's name; else null.
	 */
	String resolve(ExecutionContext context, ResponseListener properties, String columnName, String jsonPath, String tableName, Hashtable<String, String> settings,
			Hashtable<String, FilterValue> filters) {
		// An empty property falls back to the setting under the lower-case column name. An empty
		// result becomes null.
		String value = properties.get(columnName);
		if (StringUtil.isEmpty(value))
			value = settings.get(columnName.toLowerCase());
		return StringUtil.isEmpty(value) ? null : value;
	}
}
