package LormeNex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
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
		// A fixed table is found without asking the API for the lists.
		MailChimpListInfo[] fixed = named(QueryInputResolver.getTables(this, false), tableName, false);
		return tableName != null && fixed.length > 0 ? fixed : named(QueryInputResolver.getTables(this, true), tableName, false);
	}

	/**
	 * The per-list tables, one of each kind per list of the account.
	 */
	MailChimpListInfo[] getLists(String user, String password, String filter) throws Exception {
		return named(QueryInputResolver.getTables(this, true), filter, true);
	}

	private static MailChimpListInfo[] named(MailChimpListInfo[] tables, String name, boolean perList) {
		List<MailChimpListInfo> found = new ArrayList<MailChimpListInfo>();
		for (MailChimpListInfo table : tables)
			if ((name == null || table.getName().equalsIgnoreCase(name)) && (!perList || table.getProperty("ListId") != null))
				found.add(table);
		return found.toArray(new MailChimpListInfo[0]);
	}

	MailChimpListInfo[] getTables(String catalog, String schema, String table, TableQueryOptions options) throws Exception {
		return ofType("TABLE", table, options);
	}

	MailChimpListInfo[] getViews(String catalog, String schema, String table, TableQueryOptions options) throws Exception {
		return ofType("VIEW", table, options);
	}

	/**
	 * The tables of the type (of that name, or all for null), sorted by name when SortTables.
	 */
	private MailChimpListInfo[] ofType(String type, String table, TableQueryOptions options) throws Exception {
		List<MailChimpListInfo> result = new ArrayList<MailChimpListInfo>();
		for (MailChimpListInfo info : getTables(getUser(), getPassword(), table))
			if (type.equalsIgnoreCase(info.getTableType()))
				result.add(info);
		if (options != null && options.sortTables)
			result.sort((a, b) -> a.getTableName().compareToIgnoreCase(b.getTableName()));
		return result.toArray(new MailChimpListInfo[0]);
	}

	ColumnMetadata[] getColumns(String catalog, String schema, String table, ColumnOptions options) throws Exception {
		ExecutionContext context = new ExecutionContext();
		context.setAttribute("connection", this);
		return QueryInputResolver.getColumns(context, getUser(), getPassword(), table).toArray();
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
