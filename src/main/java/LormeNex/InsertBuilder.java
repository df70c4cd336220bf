package LormeNex;

/**
 * An INSERT whose columns are name/value pairs.
 */
class InsertBuilder extends SqlStatement {
	/**
	 * The argument is never read; every instance has statement type INSERT.
	 */
	InsertBuilder(Object unused) {
		super(StatementType.INSERT);
	}
}
