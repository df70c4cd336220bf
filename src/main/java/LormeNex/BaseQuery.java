package LormeNex;

/**
 * The base of the table queries: the statement's properties, the credentials and the execution
 * context.
 */
abstract class BaseQuery {
	protected ResponseListener properties;
	protected ConnectionProperties credentials;
	protected ExecutionContext cache;

	void initialize(ExecutionContext context) throws MailChimpException {
		throw new UnsupportedOperationException("TODO");
	}
}
