package LormeNex;

/**
 * What a listing of columns includes.
 */
class ColumnOptions {
	/**
	 * All flags start out false.
	 */
	boolean includeKeys;
	boolean includeHidden;
	boolean includeDescriptions;
	boolean showApiCallColumn;
}
