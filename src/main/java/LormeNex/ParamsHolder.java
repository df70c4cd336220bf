package LormeNex;

/**
 * A statement whose condition holds parameter references.
 */
interface ParamsHolder {
	/**
	 * Implementers return the condition tree in which parameter references appear.
	 */
	Expression getCondition();
}
