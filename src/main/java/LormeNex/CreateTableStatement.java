package LormeNex;

/**
 * A CREATE TABLE whose columns are column definitions.
 */
class CreateTableStatement extends SqlStatement {
	CreateTableStatement(Object unused) {
		// The type is always CREATE, which makes BaseExprRewriter leave the columns alone.
		super(StatementType.CREATE);
	}
}
