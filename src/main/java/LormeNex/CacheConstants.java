package LormeNex;

/**
 * Constants of the metadata cache.
 */
final class CacheConstants {
	static final long VERSION = 1L;

	/**
	 * This class cannot be instantiated; it only holds constants.
	 */
	private CacheConstants() {
	}
}
