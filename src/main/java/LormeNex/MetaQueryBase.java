package LormeNex;

/**
 * The base of the meta queries: the source they read, the parameters and the open statement.
 */
abstract class MetaQueryBase {
	protected ConnectionProperties source;
	protected ParamList params;
	protected DbStatement result;

	protected MetaQueryBase() {
	}

	/**
	 * A no-op here, so subclasses that need no setup can leave it.
	 */
	protected void prepare() throws Exception {
	}

	protected abstract DbResultSet execute() throws Exception;
}
