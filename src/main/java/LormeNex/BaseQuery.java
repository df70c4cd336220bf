/*
 * Prepares the properties a table query sends. initialize reads the connection and the query
 * descriptor from the execution context and looks up the statement's table. It then writes into
 * one ResponseListener, in this order: the table's extra properties, the connection's settings,
 * the WHERE values and, for INSERT and UPDATE, the assigned column values. Last, it adds the
 * operation name.
 */
package LormeNex;

import java.util.Map;

/**
 * The base of the table queries: the statement's properties, the credentials and the execution
 * context.
 */
abstract class BaseQuery {
	protected ResponseListener properties;
	protected ConnectionProperties credentials;
	protected ExecutionContext cache;

	/**
	 * Fills the properties: the table's extra properties, the connection's properties, the
	 * statement's inputs by column name and the operation of its kind.
	 */
	void initialize(ExecutionContext context) throws MailChimpException {
		cache = context;
		credentials = (ConnectionProperties) context.getAttribute("connection");
		SqlStatement statement = ((QueryDescriptor) context.getAttribute("query")).getStatement();
		String tableName = statement.getTableName();
		MailChimpListInfo[] tables;
		try {
			tables = credentials.getTables(credentials.getUser(), credentials.getPassword(), tableName);
		} catch (Exception e) {
			// Any lookup failure is rethrown with the message that ExceptionMessages.describe
			// produces for it.
			throw new MailChimpException("MailChimp", ExceptionMessages.describe(e));
		}
		// Only the first matching table is used; when none is found, a MailChimpException naming
		// the table is thrown.
		if (tables.length == 0)
			throw new MailChimpException("MailChimp", "Table [" + tableName + "] not found.");
		properties = new ResponseListener();
		for (Map.Entry<String, String> e : tables[0].getExtra().entrySet())
			properties.set(e.getKey(), e.getValue());
		for (Map.Entry<String, String> e : credentials.getSettings().entrySet())
			properties.set(e.getKey(), e.getValue());
		for (Map.Entry<String, String> e : QueryInputResolver.whereValues(statement.getWhere()).entrySet())
			properties.set(e.getKey(), e.getValue());
		if (statement.getType() == StatementType.INSERT || statement.getType() == StatementType.UPDATE)
			for (Object column : statement.getColumns())
				properties.set(QueryInputResolver.nameOf((Expr) column), QueryInputResolver.valueOf(((Expr) column).getOption()));
		// Example: a DELETE sets operation to mailchimpDelete, while SELECT and any other type
		// fall to mailchimpQuery.
		String operation = switch (statement.getType()) {
		case INSERT -> "mailchimpAdd";
		case UPDATE -> "mailchimpUpdate";
		case DELETE -> "mailchimpDelete";
		default -> "mailchimpQuery";
		};
		// Only queries may target a table whose type is VIEW; the type is compared without regard
		// to case.
		if (!operation.equals("mailchimpQuery") && "VIEW".equalsIgnoreCase(tables[0].getType()))
			throw new MailChimpException("MailChimp", "Table [" + tableName + "] is a view: it can only be queried.");
		properties.set("operation", operation);
	}
}
