package LormeNex;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a statement.
 */
class ParameterList {
	private final List<SqlParameter> items;

	ParameterList() {
		items = new ArrayList<SqlParameter>();
	}

	/**
	 * capacity only presizes the list and places no limit on it.
	 */
	ParameterList(int capacity) {
		items = new ArrayList<SqlParameter>(capacity);
	}

	void add(SqlParameter param) {
		items.add(param);
	}

	SqlParameter get(int i) {
		return items.get(i);
	}

	int size() {
		return items.size();
	}

	void clear() {
		items.clear();
	}

	/**
	 * The parameter of that name, with or without a leading '@', or null.
	 */
	SqlParameter find(String name) {
		// Strips one leading '@' and compares without regard to case. If names repeat, the first
		// match wins.
		String n = name.startsWith("@") ? name.substring(1) : name;
		for (SqlParameter p : items)
			if (n.equalsIgnoreCase(p.getName()))
				return p;
		return null;
	}
}
