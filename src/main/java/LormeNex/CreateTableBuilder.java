package LormeNex;

/**
 * A CREATE TABLE built by the metadata cache.
 */
class CreateTableBuilder extends CreateTableStatement {
	CreateTableBuilder(Object unused) {
		// The argument is only handed to CreateTableStatement.
		super(unused);
	}
}
