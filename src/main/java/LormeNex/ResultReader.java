/*
 * Holds a statement's result in memory: column metadata and value rows read through a cursor that
 * next advances, or, for a write, an update count and a reader of generated keys.
 */
package LormeNex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a statement, held in memory, or its update count with the generated keys.
 */
class ResultReader {
	protected final ColumnMetadata[] columns;
	protected final List<Object[]> rows;
	/**
	 * Starts before the first row, so getValue needs a call to next that returned true first.
	 */
	protected int position = -1;
	/**
	 * Stays -1 unless it is set for a write.
	 */
	protected int updateCount = -1;
	protected ResultReader generatedKeys;

	ResultReader(ColumnMetadata[] columns, List<Object[]> rows) {
		this.columns = columns;
		this.rows = rows == null ? new ArrayList<Object[]>() : rows;
	}

	ColumnMetadata[] getColumns() {
		return columns;
	}

	int getColumnCount() {
		return columns.length;
	}

	boolean next() {
		// Stops at rows.size(), so calls past the end keep returning false.
		if (position < rows.size())
			position++;
		return position < rows.size();
	}

	Object getValue(int index) {
		return rows.get(position)[index];
	}

	/**
	 * The value converted to the type: Integer, Boolean, String or a DateValue for a TIMESTAMP.
	 */
	Object getValue(int index, int sqlType) {
		Object value = getValue(index);
		if (value == null)
			return null;
		switch (sqlType) {
		case Types.INTEGER:
			return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
		case Types.BOOLEAN:
		case Types.BIT:
			// The text "1" or "true" in any case gives true; "yes" gives false.
			return value instanceof Boolean ? value : Boolean.valueOf("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
		case Types.TIMESTAMP:
			if (value instanceof java.util.Date)
				return new DateValue(((java.util.Date) value).toInstant());
			// Values other than a Date or DateValue, such as text, give null.
			return value instanceof DateValue ? value : null;
		default:
			return value.toString();
		}
	}

	int getUpdateCount() {
		return updateCount;
	}

	ResultReader getGeneratedKeys() {
		return generatedKeys;
	}

	void close() {
	}
}
