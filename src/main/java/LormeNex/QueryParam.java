package LormeNex;

/**
 * A parameter of a meta query statement.
 */
class QueryParam extends SqlParameter {
	/**
	 * Same as SqlParameter: a name, a java.sql.Types type and a value.
	 */
	QueryParam(String name, int sqlType, Object value) {
		super(name, sqlType, value);
	}
}
