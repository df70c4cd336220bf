package LormeNex;

/**
 * A value that a statement gives a column.
 */
class FilterValue {
	private final String name;
	private final String value;
	private final ComparisonOperator op;
	private final ColumnMetadata column;

	FilterValue(String name, String value, ComparisonOperator op, ColumnMetadata column) {
		this.name = name;
		this.value = value;
		this.op = op;
		this.column = column;
	}

	String getName() {
		return name;
	}

	String getValue() {
		return value;
	}

	ColumnMetadata getColumn() {
		return column;
	}
}
