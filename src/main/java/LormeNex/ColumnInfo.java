package LormeNex;

/**
 * A column definition of a cache table, whose type is set under the name type.
 */
class ColumnInfo extends ColumnDef {
	String type;

	@Override
	String getDataType() {
		// The type field wins when it is set; otherwise the definition's dataType is used.
		return type != null ? type : dataType;
	}
}
