package LormeNex;

/**
 * The JSON types of a request body's values.
 */
final class JsonValueType {
	/**
	 * The jsonType codes of JsonBodyBuilder.add, compared there by value.
	 */
	static final int STRING = 0;
	static final int NUMBER = 1;
	static final int BOOLEAN = 2;
	static final int OBJECT = 3;

	private JsonValueType() {
	}
}
