package LormeNex;

/**
 * An opened meta query statement.
 */
class DbStatement extends ResultHandle {
	DbStatement(QueryDescriptor query) {
		super(query);
	}

	void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}
}
