package LormeNex;

/**
 * The settings of a metadata storage and the database it keeps its cache in.
 */
interface DatabaseContext {
	String getString(String name);

	boolean getBoolean(String name, boolean def);

	int getInt(String name, int def);

	/**
	 * ConnectionProperties returns a new connection on every call.
	 */
	DbConnection openConnection(boolean flag) throws Exception;
}
