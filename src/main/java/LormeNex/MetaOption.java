package LormeNex;

/**
 * Boolean connection properties read by the meta queries.
 */
enum MetaOption {
	/**
	 * MemoryResultBuilder copies SortTables into TableQueryOptions.sortTables.
	 */
	ExpandCatalogSchemas, SortTables
}
