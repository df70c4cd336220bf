package LormeNex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named string values, without regard to case: a result row, or the properties of a query.
 */
class ResponseListener {
	private final Map<String, String> values = new LinkedHashMap<String, String>();
	/**
	 * Maps each lower-case key to the name's first spelling. A later set with other case keeps
	 * that first spelling.
	 */
	private final Map<String, String> names = new LinkedHashMap<String, String>();

	String get(String name) {
		return name == null ? null : values.get(name.toLowerCase());
	}

	boolean has(String name) {
		return name != null && values.containsKey(name.toLowerCase());
	}

	void set(String name, String value) {
		values.put(name.toLowerCase(), value);
		names.putIfAbsent(name.toLowerCase(), name);
	}

	/**
	 * Removes every value ("*") or the one named.
	 */
	void reset(String pattern) {
		// Only "*" clears everything; no other pattern is treated as a wildcard.
		if ("*".equals(pattern)) {
			values.clear();
			names.clear();
		} else if (pattern != null) {
			values.remove(pattern.toLowerCase());
			names.remove(pattern.toLowerCase());
		}
	}

	/**
	 * The names of the values, as first set.
	 */
	List<String> names() {
		return new ArrayList<String>(names.values());
	}

	ResponseListener copy() {
		ResponseListener copy = new ResponseListener();
		StringUtil.copyRow(this, copy, false);
		return copy;
	}
}
