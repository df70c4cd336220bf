package LormeNex;

/**
 * What a listing of tables includes.
 */
class TableQueryOptions {
	/**
	 * All three flags start false.
	 */
	boolean includeHidden;
	boolean expandCatalogSchemas;
	boolean sortTables;
}
