package LormeNex;

import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;

/**
 * The properties of one connection, without regard to case; it is also the source of the
 * connection's tables, columns and session database.
 */
public class ConnectionProperties implements DatabaseContext {
	/**
	 * The one catalog and the one schema of the source.
	 */
	static final String CATALOG = "MailChimp";
	static final String SCHEMA = "MailChimp";

	private final Properties properties;
	private DbConnection session;

	public ConnectionProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * The property of that name, without regard to case, or null.
	 */
	String getProperty(String name) {
		for (String key : properties.stringPropertyNames())
			if (key.equalsIgnoreCase(name))
				return properties.getProperty(key);
		return null;
	}

	Properties getProperties() {
		return properties;
	}

	/**
	 * The connection's settings by lower-case name.
	 */
	Hashtable<String, String> getSettings() {
		Hashtable<String, String> settings = new Hashtable<String, String>();
		for (String key : properties.stringPropertyNames())
			settings.put(key.toLowerCase(), properties.getProperty(key));
		return settings;
	}

	String getUser() {
		String user = getProperty("User");
		return user == null ? "" : user;
	}

	String getPassword() {
		return getProperty("APIKey");
	}

	@Override
	public String getString(String name) {
		return getProperty(name);
	}

	@Override
	public boolean getBoolean(String name, boolean def) {
		return StringUtil.toBoolean(getProperty(name), def);
	}

	@Override
	public int getInt(String name, int def) {
		return StringUtil.toInt(getProperty(name), def);
	}

	/**
	 * A new connection to the CacheConnection database.
	 */
	@Override
	public DbConnection openConnection(boolean flag) {
		return new DbConnection(getProperty("CacheConnection"));
	}

	/* The source of the meta queries. */

	ConnectionProperties getConfig() {
		return this;
	}

	boolean isApiMode() {
		return getBoolean("APIMode", false);
	}

	ConnectionProperties getSession() {
		return this;
	}

	ConnectionProperties getTransaction() {
		return this;
	}

	/**
	 * The session's one open connection to its in-memory database, auto-commit off.
	 */
	synchronized DbConnection begin() throws Exception {
		if (session == null) {
			DbConnection conn = new DbConnection("jdbc:h2:mem:session" + UUID.randomUUID().toString().replace("-", ""));
			conn.open();
			conn.setAutoCommit(false);
			session = conn;
		}
		return session;
	}

	boolean getOption(MetaOption option, boolean def) {
		return getBoolean(option.name(), def);
	}

	String getStringOption(String name) {
		return getProperty(name);
	}

	boolean getBooleanOption(String name, boolean def) {
		return getBoolean(name, def);
	}

	/**
	 * The tables, TABLE and VIEW, of that name (all for null), with the per-list tables.
	 */
	MailChimpListInfo[] getTables(String user, String password, String tableName) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	/**
	 * The per-list tables, one of each kind per list of the account.
	 */
	MailChimpListInfo[] getLists(String user, String password, String filter) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	MailChimpListInfo[] getTables(String catalog, String schema, String table, TableQueryOptions options) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	MailChimpListInfo[] getViews(String catalog, String schema, String table, TableQueryOptions options) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	ColumnMetadata[] getColumns(String catalog, String schema, String table, ColumnOptions options) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	/**
	 * This source has no procedures.
	 */
	ProcedureList getProcedures(String catalog, String schema, String name) {
		return new ProcedureList();
	}

	ProcedureParameters getProcedureParameters(String catalog, String schema, String name) {
		return new ProcedureParameters();
	}

	/**
	 * Closes the session database.
	 */
	void close() throws Exception {
		if (session != null)
			session.close();
		session = null;
	}
}
