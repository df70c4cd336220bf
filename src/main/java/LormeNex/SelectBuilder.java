package LormeNex;

/**
 * A SELECT built by the metadata cache.
 */
class SelectBuilder extends SelectStatement implements ParamsHolder {
	/**
	 * The argument is not read; the statement type is SELECT.
	 */
	SelectBuilder(Object unused) {
		super(unused);
	}
}
