/*
 * Keeps string values per set of credentials in one static table shared by all callers, keyed by
 * user and password joined by a colon.
 */
package LormeNex;

import java.util.Hashtable;
import java.util.Map;

/**
 * Values kept between statements, per credentials.
 */
final class ListIdStore {
	private static final Hashtable<String, Map<String, String>> stores = new Hashtable<String, Map<String, String>>();

	private ListIdStore() {
	}

	private static Map<String, String> of(ConnectionProperties credentials) {
		// The first lookup for a key creates its map and later lookups reuse it, so equal
		// credentials share their values.
		return stores.computeIfAbsent(credentials.getUser() + ":" + credentials.getPassword(), k -> new Hashtable<String, String>());
	}

	static void put(ConnectionProperties credentials, String key, String value) {
		of(credentials).put(key, value);
	}

	static Object get(ConnectionProperties credentials, String key) {
		return of(credentials).get(key);
	}

	/**
	 * The values kept for the context's credentials.
	 */
	static Map<String, String> forContext(ExecutionContext context) {
		// The context must hold the credentials under the attribute "connection".
		return of((ConnectionProperties) context.getAttribute("connection"));
	}
}
