package LormeNex;

/**
 * A column given only by its name.
 */
class NamedColumnExpr extends ColumnExpr {
	NamedColumnExpr(ObjectName name) {
		// Passes null for the other three ColumnExpr arguments.
		super(name, null, null, null);
	}
}
