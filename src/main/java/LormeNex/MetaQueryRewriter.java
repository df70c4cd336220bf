package LormeNex;

/**
 * Rewrites the text of a meta query for where it runs.
 */
abstract class MetaQueryRewriter {
	/**
	 * Returns the text to run in place of the given query.
	 */
	abstract String rewrite(String query) throws Exception;
}
