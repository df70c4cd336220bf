package LormeNex;

import java.util.List;

/**
 * The rows of a statement, under the name the meta queries use.
 */
class DbResultSet extends QueryResult {
	DbResultSet(ColumnMetadata[] columns, List<Object[]> rows) {
		super(columns, rows);
	}
}
