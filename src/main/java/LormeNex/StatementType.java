package LormeNex;

/**
 * The kinds of SQL statements.
 */
enum StatementType {
	/**
	 * Only SELECT gets a select list from SqlStatement.
	 */
	SELECT, INSERT, UPDATE, DELETE, CREATE, DROP, OTHER
}
