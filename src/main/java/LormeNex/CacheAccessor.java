package LormeNex;

import java.util.Hashtable;

/**
 * The values cached for one cache key; each is also the lock object of what it names.
 */
class CacheAccessor {
	private final Hashtable<String, Object> values = new Hashtable<String, Object>();

	private static String keyOf(String key, String value, String uid, String clientVer) {
		// The parts are joined with |, and a null part appears as the text null.
		return key + "|" + value + "|" + uid + "|" + clientVer;
	}

	/**
	 * The object stored for the key, created when absent.
	 */
	synchronized Object get(String key, String value, String uid, String clientVer) {
		// The lookup and creation happen under the lock, so all callers asking for the same key
		// receive the same lock object.
		return values.computeIfAbsent(keyOf(key, value, uid, clientVer), k -> new Object());
	}

	/**
	 * The object stored for the key, or null.
	 */
	Object query(String key, String value, String uid, String clientVer) {
		return values.get(keyOf(key, value, uid, clientVer));
	}
}
