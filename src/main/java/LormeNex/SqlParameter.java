/*
 * Holds a parameter's name and java.sql.Types code, both fixed, with a value that setValue can
 * replace.
 */
package LormeNex;

import java.sql.Types;

/**
 * A named parameter value of a statement, with its java.sql.Types type.
 */
class SqlParameter {
	private final String name;
	private final int sqlType;
	private Object value;

	SqlParameter(String name, int sqlType, Object value) {
		this.name = name;
		this.sqlType = sqlType;
		this.value = value;
	}

	/**
	 * A value given as text is typed VARCHAR.
	 */
	SqlParameter(String name, String value) {
		this(name, Types.VARCHAR, value);
	}

	String getName() {
		return name;
	}

	int getSqlType() {
		return sqlType;
	}

	Object getValue() {
		return value;
	}

	void setValue(Object value) {
		this.value = value;
	}
}
