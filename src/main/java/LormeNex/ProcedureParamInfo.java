/*
 * Describes one parameter of a stored procedure: its position, id, owning procedure, name,
 * direction, JDBC data type with size, precision and scale, nullability and whether it is
 * required, plus extra properties held by the base class. Every field is set once by the
 * constructor and read through getters.
 */
package LormeNex;

import java.util.Hashtable;

/**
 * A parameter of a stored procedure.
 */
class ProcedureParamInfo extends MetadataInfo {
	private final int index;
	private final String id;
	private final String catalog;
	private final String schema;
	private final String procedure;
	private final String name;
	/**
	 * The parameter's direction, returned by getType and read by ProcedureParameters as
	 * getDirection; kept apart from dataType.
	 */
	private final int paramType;
	private final int dataType;
	private final int size;
	private final int precision;
	private final int scale;
	private final boolean nullable;
	private final boolean required;
	private final String typeName;
	private final String description;

	ProcedureParamInfo(int index, String id, String catalog, String schema, String procedure, String name, int paramType, int dataType, int size, int precision, int scale, boolean nullable,
			boolean required, String typeName, String description, Hashtable<String, String> extra) {
		super(extra);
		this.index = index;
		this.id = id;
		this.catalog = catalog;
		this.schema = schema;
		this.procedure = procedure;
		this.name = name;
		this.paramType = paramType;
		this.dataType = dataType;
		this.size = size;
		this.precision = precision;
		this.scale = scale;
		this.nullable = nullable;
		this.required = required;
		this.typeName = typeName;
		this.description = description;
	}

	/**
	 * Read by ProcedureParameters as the parameter's ordinal.
	 */
	int getIndex() {
		return index;
	}

	String getId() {
		return id;
	}

	String getCatalog() {
		return catalog;
	}

	String getSchema() {
		return schema;
	}

	String getProcedure() {
		return procedure;
	}

	String getName() {
		return name;
	}

	int getType() {
		return paramType;
	}

	/**
	 * The JDBC type code, separate from the direction in paramType.
	 */
	int getDataType() {
		return dataType;
	}

	int getSize() {
		return size;
	}

	int getPrecision() {
		return precision;
	}

	int getScale() {
		return scale;
	}

	boolean isNullable() {
		return nullable;
	}

	boolean isRequired() {
		return required;
	}

	String getTypeName() {
		return typeName;
	}

	String getDescription() {
		return description;
	}
}
