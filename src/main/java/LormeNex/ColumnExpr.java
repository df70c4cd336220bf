package LormeNex;

/**
 * A column reference; with a value it is a name/value pair of an INSERT or UPDATE.
 */
class ColumnExpr extends Term {
	final ObjectName objectName;
	final String name;
	final ExprList<Expr> args;
	final Expr option;

	ColumnExpr(ObjectName objectName, String name, ExprList<Expr> args, Expr option) {
		this.objectName = objectName;
		this.name = name;
		this.args = args;
		this.option = option;
	}

	/**
	 * With null args the column has no argument list, so hasArgs returns false.
	 */
	ColumnExpr(ObjectName objectName, String name, Expr option) {
		this(objectName, name, null, option);
	}

	ColumnExpr(String name, Expr value) {
		this(new ObjectName(name), name, null, value);
	}

	@Override
	ObjectName getObjectName() {
		return objectName;
	}

	@Override
	boolean hasArgs() {
		// Null args means no argument list at all, which hasArgs distinguishes from an empty list.
		return args != null;
	}

	@Override
	String getName() {
		return name;
	}

	@Override
	ExprList<Expr> getArgs() {
		return args;
	}

	/**
	 * The value of a name/value pair, or null.
	 */
	@Override
	Expr getOption() {
		return option;
	}

	@Override
	Object evaluate(ResponseListener row) throws MailChimpException {
		// The row value is read under the object name's table name, not under the name field.
		return row.get(objectName.getTableName());
	}
}
