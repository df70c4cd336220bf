package LormeNex;

/**
 * A function of one value and its further arguments.
 */
interface ScalarFunction {
	/**
	 * The value and the arguments are passed as strings, and a string is returned.
	 */
	String evaluate(String val, String[] args) throws MailChimpException;
}
