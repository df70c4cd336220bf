package LormeNex;

/**
 * A column reference under the name the metadata cache uses.
 */
class ColumnRef extends ColumnExpr {
	ColumnRef(String name) {
		// With no value, this is a plain reference rather than a name/value pair.
		super(name, null);
	}

	ColumnRef(String name, ParamRef value) {
		super(name, value);
	}
}
