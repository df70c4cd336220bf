package LormeNex;

import java.util.Hashtable;

/**
 * The base of the driver's own functions, and their registry by name.
 */
abstract class AbstractFunction {
	private static final Hashtable<String, ScalarFunction> functions = new Hashtable<String, ScalarFunction>();

	static {
		// Keys are stored upper case, because lookup upper-cases the name before it searches.
		functions.put("INDEXOF", new IndexOfFunction());
	}

	protected AbstractFunction() {
	}

	/**
	 * The function of that name, without regard to case, or null.
	 */
	static ScalarFunction lookup(String name) {
		// A null name returns null rather than failing in toUpperCase.
		return name == null ? null : functions.get(name.toUpperCase());
	}
}
