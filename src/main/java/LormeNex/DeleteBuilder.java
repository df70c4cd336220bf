package LormeNex;

/**
 * A DELETE built by the metadata cache.
 */
class DeleteBuilder extends SqlStatement {
	DeleteBuilder(Object unused) {
		super(StatementType.DELETE);
	}
}
