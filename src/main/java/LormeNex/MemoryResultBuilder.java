package LormeNex;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Builds a result from columns and rows held in memory.
 */
class MemoryResultBuilder {
	private ColumnMetadata[] columns = new ColumnMetadata[0];
	private final List<Object[]> rows = new ArrayList<Object[]>();

	MemoryResultBuilder(ConnectionProperties source, Object unused) {
	}

	MemoryResultBuilder withData(ColumnMetadata[] columns, Vector<Vector> rows) {
		this.columns = columns;
		for (Vector row : rows)
			this.rows.add(row.toArray());
		return this;
	}

	DbResultSet build() {
		return new DbResultSet(columns, rows);
	}
}
