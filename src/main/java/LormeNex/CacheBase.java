package LormeNex;

/**
 * The base of the driver's caches.
 */
class CacheBase {
}
