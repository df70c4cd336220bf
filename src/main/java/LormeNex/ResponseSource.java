package LormeNex;

/**
 * Receives the rows of a response.
 */
interface ResponseSource {
	/**
	 * Takes one row at a time; a failure surfaces as MailChimpException.
	 */
	void processRow(ResponseListener listener) throws MailChimpException;
}
