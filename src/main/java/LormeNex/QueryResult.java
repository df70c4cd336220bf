package LormeNex;

import java.util.List;

/**
 * The rows of a statement run through the driver's engine.
 */
class QueryResult extends ResultReader {
	/**
	 * A null row list becomes empty in ResultReader; the rows stay in memory.
	 */
	QueryResult(ColumnMetadata[] columns, List<Object[]> rows) {
		super(columns, rows);
	}
}
