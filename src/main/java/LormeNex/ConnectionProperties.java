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
	private AbstractMetadataStorage storage;

	public ConnectionProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * The property of that name, without regard to case, or null.
	 */
	String getProperty(String name) {
		// Every name is scanned on each call. When names differ only by case, the first match in
		// iteration order wins.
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
		// A missing User reads as the empty string, never null.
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
		// Each call returns a new connection; nothing here keeps or reuses it.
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
	 * The session's one open connection to its in-memory database, auto-commit off, names matched
	 * without regard to case.
	 */
	synchronized DbConnection begin() throws Exception {
		if (session == null) {
			// The random name gives each connection its own database, because H2 shares in-memory
			// databases by name within one JVM.
			DbConnection conn = new DbConnection("jdbc:h2:mem:session" + UUID.randomUUID().toString().replace("-", "") + ";CASE_INSENSITIVE_IDENTIFIERS=TRUE");
			conn.open();
			// With auto-commit off, changes to the session database take effect only on an
			// explicit commit.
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
		// A named table is looked up among the fixed tables first. A null name, or no fixed match,
		// falls back to the full list.
		return tableName != null && fixed.length > 0 ? fixed : named(allTables(), tableName, false);
	}

	/**
	 * The per-list tables, one of each kind per list of the account.
	 */
	MailChimpListInfo[] getLists(String user, String password, String filter) throws Exception {
		// Only tables that have a ListId property are returned.
		return named(allTables(), filter, true);
	}

	/**
	 * The metadata storage of CacheConnection, initialized on first use; null without it.
	 */
	private synchronized AbstractMetadataStorage storage() throws Exception {
		// Without CacheConnection there is no storage, and every lookup loads fresh.
		if (storage == null && !StringUtil.isEmpty(getProperty("CacheConnection"))) {
			DbMetadataStorage created = new DbMetadataStorage(this, null);
			// Initialization happens before assignment. If it throws, the field stays null and the
			// next call tries again.
			created.initialize();
			storage = created;
		}
		return storage;
	}

	/**
	 * Every table with the per-list ones: from the cache when it has them, else loaded and saved.
	 */
	private MailChimpListInfo[] allTables() throws Exception {
		MailChimpListInfo[] tables = null;
		try {
			// An ExpiredException is treated as a miss, so the tables are reloaded and saved
			// again.
			tables = storage() == null ? null : storage.getTables(CATALOG, SCHEMA, null, null);
		} catch (ExpiredException e) {
		}
		if (tables == null) {
			tables = QueryInputResolver.getTables(this, true);
			if (storage != null)
				storage.saveTables(CATALOG, SCHEMA, null, null, tables);
		}
		return tables;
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

	/**
	 * The columns of a table: from the cache when it has them, else loaded and saved.
	 */
	ColumnMetadata[] getColumns(String catalog, String schema, String table, ColumnOptions options) throws Exception {
		ColumnMetadata[] columns = null;
		try {
			// An ExpiredException is treated as a miss, so the columns are reloaded and saved
			// again.
			columns = storage() == null ? null : storage.getColumns(CATALOG, SCHEMA, table);
		} catch (ExpiredException e) {
		}
		if (columns == null) {
			columns = QueryInputResolver.getColumns(table);
			if (storage != null)
				storage.saveColumns(CATALOG, SCHEMA, table, columns);
		}
		return columns;
	}

	/**
	 * This source has no procedures; with a cache that is kept there too.
	 */
	ProcedureList getProcedures(String catalog, String schema, String name) throws Exception {
		ProcedureInfo[] procedures = null;
		try {
			procedures = storage() == null ? null : storage.getProcedures(CATALOG, SCHEMA, name);
		} catch (ExpiredException e) {
		}
		// On a miss, an empty procedure list is saved. The returned list is always empty either
		// way.
		if (procedures == null && storage != null)
			storage.saveProcedures(CATALOG, SCHEMA, name, new ProcedureInfo[0]);
		return new ProcedureList();
	}

	ProcedureParameters getProcedureParameters(String catalog, String schema, String name) {
		return new ProcedureParameters();
	}

	/**
	 * Disposes the metadata storage and closes the session database.
	 */
	void close() throws Exception {
		// Both fields are reset, so a later storage() or begin opens new ones.
		if (storage != null)
			storage.dispose();
		storage = null;
		if (session != null)
			session.close();
		session = null;
	}
}
