package LormeNex;

/**
 * A connection that runs one statement for many parameter sets.
 */
interface BatchConnection {
	/**
	 * Queues one parameter set for the command; executeBatch then runs everything queued.
	 */
	void addBatch(Object unused, QueryDescriptor command, ParameterList params) throws Exception;

	void executeBatch() throws Exception;

	void clearBatch() throws Exception;
}
