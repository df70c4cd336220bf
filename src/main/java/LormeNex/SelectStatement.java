package LormeNex;

/**
 * A SELECT statement.
 */
class SelectStatement extends SqlStatement {
	/**
	 * The argument is not read; the type is always SELECT.
	 */
	SelectStatement(Object unused) {
		super(StatementType.SELECT);
	}
}
