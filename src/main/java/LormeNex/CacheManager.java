package LormeNex;

import java.util.Hashtable;

/**
 * The cache accessors shared by all storages, one per cache key.
 */
class CacheManager {
	private final Hashtable<String, CacheAccessor> caches = new Hashtable<String, CacheAccessor>();

	CacheAccessor getCache(String key) {
		// The accessor is created on first request, so every storage using the same key shares
		// one.
		return caches.computeIfAbsent(key, k -> new CacheAccessor());
	}

	void remove(String key) {
		// Hashtable rejects null keys, so a null key is ignored here.
		if (key != null)
			caches.remove(key);
	}
}
