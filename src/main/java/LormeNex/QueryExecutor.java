package LormeNex;

/**
 * Runs one statement in an execution context.
 */
interface QueryExecutor {
	void execute(ExecutionContext context) throws MailChimpException;

	String getDescription();
}
