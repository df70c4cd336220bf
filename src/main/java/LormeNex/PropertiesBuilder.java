package LormeNex;

import java.util.Properties;
import java.util.TreeMap;

/**
 * Builds the cache key of a connection from its properties.
 */
class PropertiesBuilder {
	private final TreeMap<String, String> values = new TreeMap<String, String>();

	void setProperties(Properties properties) {
		for (String name : properties.stringPropertyNames())
			values.put(name.toLowerCase(), properties.getProperty(name));
	}

	/**
	 * The properties as "name=value;" pairs, sorted by name.
	 */
	String build() {
		StringBuilder key = new StringBuilder();
		for (java.util.Map.Entry<String, String> e : values.entrySet())
			key.append(e.getKey()).append('=').append(e.getValue()).append(';');
		return key.toString();
	}
}
