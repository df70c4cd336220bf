package LormeNex;

/**
 * A column definition of a CREATE TABLE.
 */
class ColumnDef {
	String name;
	String dataType;
	boolean required;
	String size;

	/**
	 * ColumnInfo overrides this to prefer its own type field.
	 */
	String getDataType() {
		return dataType;
	}
}
