package LormeNex;

/**
 * Sort directions of an {@link OrderByItem}.
 */
class SortOrder {
	/**
	 * Upper-case SQL keywords, written as they are after an ORDER BY expression.
	 */
	static final String Asc = "ASC";
	static final String Desc = "DESC";
}
