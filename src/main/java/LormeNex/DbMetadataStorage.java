/*
 * Caches database metadata (catalogs, schemas, tables, procedures, procedure parameters, columns
 * and indexes) in relational tables, and records in a separate status table whether a scope was
 * saved with rows ("F") or saved as empty ("E"). Most get methods select cached rows first and
 * read the status row only when no rows come back: "E" gives an empty array, anything else gives
 * null, which means not cached. Each save method takes the write connection and deletes the old
 * rows for its scope. It then batch-inserts the new rows, rewrites the matching status rows where
 * its scope calls for them, and commits, or rolls back and rethrows. Without pooling, one shared
 * read connection and one shared write connection are reused and a lock serializes writers; with
 * pooling, every call opens and closes its own connection. initialize builds the cache key that
 * getCachedValue binds to on first use, then creates any missing cache tables.
 */
package LormeNex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The metadata storage which uses a relational database to store the metadata
 * information.
 */
final class DbMetadataStorage extends AbstractMetadataStorage {
	/**
	 * The cache manager.
	 */
	private static CacheManager cacheManager = new CacheManager();

	/**
	 * The pooling enabled information.
	 */
	private boolean poolingEnabled = false;

	/**
	 * The status table instance.
	 */
	private final StatusTable statusTable;

	/**
	 * The catalog name.
	 */
	private String catalogName;

	/**
	 * The table schema name.
	 */
	private String schemaName;

	/**
	 * The object table instance.
	 */
	private final ObjectTable objectTable;

	/**
	 * The column table instance.
	 */
	private final ColumnTable columnTable;

	/**
	 * The procedure parameter table instance.
	 */
	private final ProcedureParamTable paramTable;

	/**
	 * The index table instance.
	 */
	private final IndexTable indexTable;

	/**
	 * The root connection.
	 */
	private DbConnection rootConnection = null;

	/**
	 * The writable connection.
	 */
	private DbConnection writeConnection = null;

	/**
	 * Held by one caller at a time from getWriteConnection to releaseWriteConnection when the write
	 * connection is shared.
	 */
	private final ReentrantLock writeLock = new ReentrantLock();

	/**
	 * The cache server.
	 */
	private CacheAccessor cacheStore;

	/**
	 * The current cache key
	 */
	protected String cacheKey;

	/**
	 * Constructor.
	 */
	public DbMetadataStorage(DatabaseContext dbConfig, String sysTablePrefix) {
		// The base class supplies config, logger and tableTypes, which are used throughout this
		// class but not declared in it.
		super(dbConfig);

		// cachecatalog and cacheschema name the place where the five cache tables live; either may
		// be null and is handed to TableRef as it is.
		this.catalogName = config.getString("cachecatalog");
		this.schemaName = config.getString("cacheschema");
		// Pooling defaults to false when the key is absent. It decides whether connections are
		// opened per call or shared for the life of this object, and that choice changes every
		// acquire and release path.
		this.poolingEnabled = config.getBoolean("CacheDbHasPoolingEnabled", false);

		// A prefix of "app" yields names such as "app_sys_metadata_status"; a null or empty prefix
		// yields the bare name with no leading underscore.
		String sysPrefix = StringUtil.isEmpty(sysTablePrefix) ? "" : sysTablePrefix + "_";
		// Each table object builds its column list and its fixed SQL templates in its own
		// constructor. Nothing touches the database until initialize calls createCacheTables.
		this.statusTable = new StatusTable(new TableRef(catalogName, schemaName, sysPrefix + "sys_metadata_status"));
		this.columnTable = new ColumnTable(new TableRef(catalogName, schemaName, sysPrefix + "sys_metadata_columns"));
		this.objectTable = new ObjectTable(new TableRef(catalogName, schemaName, sysPrefix + "sys_metadata_objects"));
		this.indexTable = new IndexTable(new TableRef(catalogName, schemaName, sysPrefix + "sys_metadata_indexes"));
		this.paramTable = new ProcedureParamTable(new TableRef(catalogName, schemaName, sysPrefix + "sys_metadata_spparams"));

		this.rootConnection = null;
		this.writeConnection = null;
	}

	/**
	 * Gets the connection used for reading the cache.
	 */
	private DbConnection getReadConnection() throws Exception {
		// With pooling, a fresh connection is opened on every call and its isolation is set before
		// use; releaseRootConnection then closes it. Every caller therefore pairs the two in a
		// finally block.
		if (this.poolingEnabled) {
			DbConnection conn = this.config.openConnection(true);
			conn.open();
			conn.setIsolation(0);

			return conn;
		} else {
			// Without pooling, the single shared connection is created lazily with double-checked
			// locking. The outer test skips the monitor once the connection exists, and the inner
			// test stops two threads that both saw null from opening two connections.
			if (this.rootConnection == null) {
				// The monitor is the object getCachedValue returns for key "ROOT". That call binds
				// cacheStore from cacheKey on first use, so this path depends on initialize having
				// built the key first.
				synchronized (this.getCachedValue("ROOT", null, null, null)) {
					if (this.rootConnection == null) {
						this.rootConnection = this.config.openConnection(true);
						this.rootConnection.open();
					}
				}
			}

			// The shared connection is not closed by readers; it stays open until dispose closes
			// it.
			return this.rootConnection;
		}
	}

	/**
	 * Releases a reading connection (only closed when pooling is enabled).
	 */
	private void releaseRootConnection(DbConnection conn) throws Exception {
		// Without pooling, the connection is the shared root connection and must stay open for
		// later readers, so nothing happens here.
		if (this.poolingEnabled) {
			conn.close();
		}
	}

	/**
	 * Gets the connection used for writing the cache.
	 */
	private DbConnection getWriteConnection() throws Exception {
		// With pooling, each call gets its own transactional connection, so no lock is taken and
		// releaseWriteConnection simply closes it.
		if (this.poolingEnabled) {
			return openWriteConnection();
		} else {
			// Lazy creation uses the same double-checked pattern and the same "ROOT" monitor as
			// the read connection.
			if (this.writeConnection == null) {
				synchronized (this.getCachedValue("ROOT", null, null, null)) {
					if (this.writeConnection == null) {
						this.writeConnection = openWriteConnection();
					}
				}
			}

			// Callers share one transaction, so each save's work and commit or rollback run alone.
			this.writeLock.lock();
			// The caller now holds writeLock and must call releaseWriteConnection exactly once, in
			// a finally block, or every later writer blocks. The lock is reentrant, so a thread
			// already holding it can take it again, but each take needs its own release.
			return this.writeConnection;
		}
	}

	/**
	 * Opens a new transactional connection with auto-commit disabled.
	 */
	private DbConnection openWriteConnection() throws Exception {
		// success becomes true only after every check passes. The finally block closes a
		// half-prepared connection on any earlier throw, so a failed open does not leave a
		// connection open.
		DbConnection conn = null;
		boolean success = false;
		try {
			try {
				conn = this.config.openConnection(true);
				conn.open();
			} catch (Exception e) {
				throw new MailChimpException("DbMetadataStorage", "Error while connect to the write realDb: " + StringUtil.describe(e), e);
			}

			// The save methods commit and roll back explicitly, so a target without transaction
			// support is refused here instead of being used in auto-commit mode.
			if (!conn.metaData().supportsTransactions) {
				String error = "The realDB doesn't support transaction! The metadata cache failed!";

				if (this.logger != null)
					this.logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), error);

				throw new MailChimpException("DbMetadataStorage", error);
			}

			try {
				// With auto-commit off, the deletes, batch inserts and status updates of one save
				// form one transaction that the save method commits or rolls back as a unit.
				conn.setAutoCommit(false);
			} catch (Exception e) {
				throw new MailChimpException("DbMetadataStorage", "Unable to disable the auto-commit feature. " + StringUtil.describe(e), e);
			}

			success = true;

			return conn;
		} finally {
			if (!success) {
				if (conn != null)
					conn.close();
			}
		}
	}

	/**
	 * Releases a writing connection (only closed when pooling is enabled; else its lock is freed).
	 */
	private void releaseWriteConnection(DbConnection conn) throws Exception {
		// Without pooling, the shared connection stays open and only the lock taken in
		// getWriteConnection is released. Unlocking from a thread that does not hold the lock
		// makes ReentrantLock throw IllegalMonitorStateException.
		if (this.poolingEnabled) {
			conn.close();
		} else {
			this.writeLock.unlock();
		}
	}

	/**
	 * Builds the cache key from the connection properties, then creates any of the five cache
	 * tables that do not exist yet. config must implement ConnectionProperties or the cast throws
	 * ClassCastException. The key is set before getReadConnection runs because, without pooling,
	 * that path calls getCachedValue, which binds cacheStore from the key the first time.
	 */
	@Override
	public void initialize() throws Exception {
		super.initialize();

		// Get the cache key
		PropertiesBuilder builder = new PropertiesBuilder();
		builder.setProperties(((ConnectionProperties) (this.config)).getProperties());
		this.cacheKey = builder.build();
		// Holding this instance's monitor keeps two initialize calls on the same object from
		// probing and creating the tables at the same time.
		synchronized (this) {
			DbConnection conn = getReadConnection();
			try {
				// The read connection only probes which tables exist; createCacheTables takes the
				// write connection itself for the CREATE statements.
				createCacheTables(conn, new BaseTable[] { statusTable, objectTable, columnTable, paramTable, indexTable });
			} finally {
				releaseRootConnection(conn);
			}
		}
	}

	/**
	 * With pooling, no connection is held between calls, so dispose returns at once and leaves the
	 * cache manager entry in place. Otherwise it closes both shared connections under the "ROOT"
	 * monitor and then removes this key's cache store from the static cache manager.
	 */
	@Override
	public void dispose() throws Exception {
		if (this.poolingEnabled)
			return;

		if (this.rootConnection != null) {
			synchronized (this.getCachedValue("ROOT", null, null, null)) {
				this.rootConnection.close();
			}
		}

		if (this.writeConnection != null) {
			synchronized (this.getCachedValue("ROOT", null, null, null)) {
				this.writeConnection.close();
			}
		}

		// cacheManager is static, so the entry removed here is the one keyed by cacheKey and
		// shared with any other instance that built an equal key.
		cacheManager.remove(this.cacheKey);
	}

	/**
	 * Clears cached data inside one write transaction. objectType "ROOT" empties all five tables
	 * and ignores metaType. "TABLE" clears one table's columns, indexes or both, depending on
	 * metaType. Any other value does nothing but commit. A null objectType throws
	 * NullPointerException, which is logged, rolled back and rethrown like any other failure.
	 */
	@Override
	public void refreshTables(String cat, String schema, String table, String objectType, String metaType) throws Exception {
		DbConnection conn = getWriteConnection();
		try {
			// getDeleteExecution carries no WHERE clause, so each statement in this branch removes
			// every row, status rows included, and later reads miss until data is saved again.
			if (objectType.equals("ROOT")) {
				// Delete all data
				QueryExecution execution = statusTable.getDeleteExecution();
				try {
					execution.execute(conn);
				} finally {
					execution.close();
				}

				execution = objectTable.getDeleteExecution();
				try {
					execution.execute(conn);
				} finally {
					execution.close();
				}

				execution = columnTable.getDeleteExecution();
				try {
					execution.execute(conn);
				} finally {
					execution.close();
				}

				execution = indexTable.getDeleteExecution();
				try {
					execution.execute(conn);
				} finally {
					execution.close();
				}

				execution = paramTable.getDeleteExecution();
				try {
					execution.execute(conn);
				} finally {
					execution.close();
				}
			} else if (objectType.equals("TABLE")) {
				// Only a null metaType is rejected. An unrecognized non-null value falls through
				// every branch and changes nothing.
				if (metaType == null)
					throw ErrorFactory.create("DbMetadataStorage", "Not Support.", new Object[0]);

				if (metaType.equals("*")) {
					// Passing null arrays deletes the rows and the status row without writing a
					// new status. getColumns and getIndexes then return null for this table (not
					// cached) instead of an empty array.
					saveColumnRows(conn, cat, schema, table, null);
					saveIndexRows(conn, cat, schema, table, null);
				} else if (metaType.equals("INDEXES")) {
					saveIndexRows(conn, cat, schema, table, null);
				} else if (metaType.equals("COLUMNS")) {
					saveColumnRows(conn, cat, schema, table, null);
				}
			}

			// Commit runs only after every delete has succeeded, so a failure partway through
			// leaves the previous cache intact after the rollback below.
			conn.commit();
		} catch (Exception e) {
			if (logger != null)
				logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Error while insert IndexInfo into the cache database. " + StringUtil.describe(e));

			try {
				// A failed rollback is only logged, so the caller still receives the original
				// exception e.
				conn.rollback();
			} catch (Exception ex) {
				if (logger != null)
					logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Error while rollback transaction. " + StringUtil.describe(ex));
			}

			throw e;
		} finally {
			releaseWriteConnection(conn);
		}
	}

	/**
	 * Same as a ROOT refresh: every cache table and the status table are emptied in one
	 * transaction. The "*" argument is not read on that branch.
	 */
	@Override
	public void refreshAll() throws Exception {
		refreshTables(null, null, null, "ROOT", "*");
	}

	/**
	 * Returns cached catalogs in Index order when any rows exist. With no rows, it returns an
	 * empty array only when the status is "E"; a missing status or "F" gives null, so the caller
	 * fetches from the source. A first row past the configured expiry makes readCatalogs throw
	 * ExpiredException, which propagates after the execution and connection are released.
	 */
	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		CatalogInfo[] catalogs;
		String state;
		DbConnection conn = this.getReadConnection();
		try {
			QueryExecution execution = objectTable.newCatalogQuery();
			try {
				ResultReader rs = execution.execute(conn);
				catalogs = this.objectTable.readCatalogs(rs);
			} finally {
				execution.close();
			}

			// Rows take precedence over the status row; the status is consulted only to tell an
			// empty cached list apart from a cache miss.
			if ((catalogs != null) && (catalogs.length > 0))
				return catalogs;

			// Check the cache status
			if (QueryInputResolver.supports(this.config, "Catalogs")) {
				state = this.readGlobalStatus(conn, "Catalogs", null, null);
			} else {
				state = this.readStatus(conn, null, null, null, "ROOT", "CATALOG");
			}

			if (StringUtil.isEqual("E", state))
				return new CatalogInfo[0];
			else
				return null;
		} finally {
			this.releaseRootConnection(conn);
		}
	}

	/**
	 * Follows the same rows-then-status pattern as getCatalogs. The schema query filters by
	 * catalog only when the catalog is non-null, so a null catalog returns cached schemas of every
	 * catalog.
	 */
	@Override
	public SchemaInfo[] getSchemas(String catalog) throws Exception {
		SchemaInfo[] schemas;
		String state;
		DbConnection conn = this.getReadConnection();
		try {
			QueryExecution execution = objectTable.getSchemaQuery(catalog);
			try {
				ResultReader rs = execution.execute(conn);
				schemas = this.objectTable.readSchemas(rs);
			} finally {
				execution.close();
			}

			if ((schemas != null) && (schemas.length > 0))
				return schemas;

			// Check the cache status
			if (QueryInputResolver.supports(this.config, "Schemas")) {
				// Global mode reads the single status row with null keys. Scoped mode looks the
				// status up for this catalog as passed, and a status row with a null Catalog also
				// matches any catalog.
				state = this.readGlobalStatus(conn, "Schemas", null, null);
			} else {
				state = this.readStatus(conn, catalog, null, null, "CATALOG", "SCHEMA");
			}

			if (StringUtil.isEqual("E", state))
				return new SchemaInfo[0];
			else
				return null;
		} finally {
			this.releaseRootConnection(conn);
		}
	}

	/**
	 * Unlike the other getters, this one reads the status first and merges it over every requested
	 * type. Example with TABLE and VIEW: statuses "E" and "F" merge to "F", so rows are queried
	 * and returned; "E" and "E" give an empty array with no row query. A missing status for either
	 * type gives a null state, which returns null unless a tableName was given.
	 */
	@Override
	public MailChimpListInfo[] getTables(String catalog, String schema, String tableName, String[] types) throws Exception {
		DbConnection conn = this.getReadConnection();
		try {
			// getCatalogName and getSchemaName from the base class map the arguments, and the
			// mapped values are used for both the status lookup and the row query.
			String cat = this.getCatalogName(catalog);
			String db = this.getSchemaName(schema);

			// All null state
			String state = null;

			// A null types array means every type in tableTypes, the same default saveTables uses
			// when it writes status rows.
			if (types == null)
				types = this.tableTypes.toArray(new String[this.tableTypes.size()]);

			// Merge the status of every table type; the first type with no status ends the merge
			for (int i = 0; i < types.length; i++) {
				// Each type has its own status row under level SCHEMA for this catalog and schema.
				// The null name argument restricts the match to status rows whose Name is null.
				String res = this.readStatus(conn, cat, db, null, "SCHEMA", types[i]);

				state = DbMetadataStorage.mergeStatus(state, res);
				if (state == null)
					break;
			}

			if (state == null) {
				// With no complete status, a whole-schema listing cannot be answered from the
				// cache. A single named table may still have rows, because saveTables writes rows
				// without any status when it is given a tableName.
				if (tableName == null)
					return null;

				QueryExecution execution = objectTable.getTableQuery(cat, db, tableName, types);
				try {
					ResultReader rs = execution.execute(conn);
					MailChimpListInfo[] tables = this.objectTable.readTables(rs);

					// Returned if the cache exists
					if (tables != null && tables.length > 0)
						return tables;
				} finally {
					execution.close();
				}

				return null;
			}

			// F: the data is in the cache
			else if (StringUtil.isEqual("F", state)) {
				// An "F" state returns whatever rows match, which can be an empty array but never
				// null, since readTables always builds an array.
				QueryExecution execution = objectTable.getTableQuery(cat, db, tableName, types);
				try {
					ResultReader rs = execution.execute(conn);
					return this.objectTable.readTables(rs);
				} finally {
					execution.close();
				}
			}

			// E: the cached result is empty
			else if (StringUtil.isEqual("E", state)) {
				return new MailChimpListInfo[0];
			}
			// Nonexistent cache
			else {
				return null;
			}
		} finally {
			this.releaseRootConnection(conn);
		}
	}

	/**
	 * Rows come first, then the procedure status. The status is the global one when the resolver
	 * supports Procedures, and otherwise the SCHEMA/PROCEDURE row for the mapped catalog and
	 * schema. Only "E" produces an empty array; anything else with no rows is treated as not
	 * cached.
	 */
	@Override
	public ProcedureInfo[] getProcedures(String catalog, String schema, String procName) throws Exception {
		DbConnection conn = this.getReadConnection();
		try {
			String cat = this.getCatalogName(catalog);
			String db = this.getSchemaName(schema);

			// The procedure query binds its filter values directly as literal parameters, so it
			// executes with an empty parameter list.
			QueryExecution execution = objectTable.getProcedureQuery(cat, db, procName);
			try {
				ResultReader rs = execution.execute(conn);
				ProcedureInfo[] procedures = this.objectTable.readProcedures(rs);

				if ((procedures != null) && (procedures.length > 0))
					return procedures;
			} finally {
				execution.close();
			}

			String state;
			// Check the cache status
			if (QueryInputResolver.supports(this.config, "Procedures")) {
				state = this.readGlobalStatus(conn, "Procedures", null, null);
			} else {
				state = this.readStatus(conn, cat, db, null, "SCHEMA", "PROCEDURE");
			}

			if (StringUtil.isEqual("E", state))
				return new ProcedureInfo[0];
			else
				return null;
		} finally {
			this.releaseRootConnection(conn);
		}
	}

	/**
	 * Returns the cached columns of one table when rows exist. On an empty result the status
	 * decides: "F" returns the empty array just read, "E" a new empty array, and a missing status
	 * null. When the resolver supports Columns, one global status row covers every table.
	 */
	@Override
	public ColumnMetadata[] getColumns(String catalog, String schema, String tableName) throws Exception {
		DbConnection conn = this.getReadConnection();
		try {
			String cat = this.getCatalogName(catalog);
			String db = this.getSchemaName(schema);

			ColumnMetadata[] columns;
			QueryExecution execution = columnTable.getSelectQuery(cat, db, tableName);
			try {
				ResultReader rs = execution.execute(conn);
				columns = this.columnTable.readColumns(rs);
			} finally {
				execution.close();
			}

			if ((columns != null) && (columns.length > 0))
				return columns;

			String state;
			// Check the cache status
			if (QueryInputResolver.supports(this.config, "Columns")) {
				state = this.readGlobalStatus(conn, "Columns", null, null);
			} else {
				state = this.readStatus(conn, cat, db, tableName, "TABLE", "COLUMNS");
			}

			// readColumns never returns null, so this branch returns an empty array, the same
			// outcome as "E".
			if (StringUtil.isEqual("F", state))
				return columns;
			else if (StringUtil.isEqual("E", state))
				return new ColumnMetadata[0];
			else
				return null;
		} finally {
			this.releaseRootConnection(conn);
		}
	}

	/**
	 * Parameter rows are matched by catalog, schema and procedure name through named parameters.
	 * saveProcedureColumns only ever writes an "E" status, so a procedure with saved parameters is
	 * found through its rows, and one saved with none is found through that status.
	 */
	@Override
	public ProcedureParamInfo[] getProcedureColumns(String catalog, String schema, String procName) throws Exception {
		DbConnection conn = this.getReadConnection();
		try {
			String cat = this.getCatalogName(catalog);
			String db = this.getSchemaName(schema);

			QueryExecution execution = paramTable.getParamQuery(cat, db, procName);
			try {
				ResultReader rs = execution.execute(conn);
				ProcedureParamInfo[] params = this.paramTable.readParams(rs);

				if ((params != null) && (params.length > 0))
					return params;
			} finally {
				execution.close();
			}

			String state;
			// Check the cache status
			if (QueryInputResolver.supports(this.config, "SPParameters")) {
				state = this.readGlobalStatus(conn, "SPParameters", null, null);
			} else {
				// Scoped mode looks for a PROCEDURE/PROCEDUREPARAMETERS status on this exact
				// procedure. It also accepts a row whose Catalog, Schema or Name is null, since a
				// null key matches any value in getStatusQuery.
				state = this.readStatus(conn, cat, db, procName, "PROCEDURE", "PROCEDUREPARAMETERS");
			}

			if (StringUtil.isEqual("E", state))
				return new ProcedureParamInfo[0];
			else
				return null;
		} finally {
			this.releaseRootConnection(conn);
		}
	}

	/**
	 * Reads the rows for the table first. With none, the status row decides between an empty array
	 * ("E") and a cache miss (null).
	 */
	@Override
	public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
		DbConnection conn = this.getReadConnection();
		try {
			String cat = this.getCatalogName(catalog);
			String db = this.getSchemaName(schema);

			QueryExecution execution = indexTable.getSelectQuery(cat, db, table);
			try {
				ResultReader rs = execution.execute(conn);
				IndexInfo[] indexes = this.indexTable.readIndexes(rs);

				if ((indexes != null) && (indexes.length > 0))
					return indexes;
			} finally {
				execution.close();
			}

			String state;
			// Check the cache status
			if (QueryInputResolver.supports(this.config, "Indexes")) {
				state = this.readGlobalStatus(conn, "Indexes", null, null);
			} else {
				// The index status is read and written with subtype "INDEXES".
				state = this.readStatus(conn, cat, db, table, "TABLE", "INDEXES");
			}

			if (StringUtil.isEqual("E", state))
				return new IndexInfo[0];
			else
				return null;
		} finally {
			this.releaseRootConnection(conn);
		}
	}

	/**
	 * Replaces every cached catalog and the ROOT/CATALOG status in one transaction. A null array
	 * and an empty array both store status "E", so getCatalogs afterwards returns an empty array
	 * instead of null.
	 */
	@Override
	public void saveCatalogs(CatalogInfo[] catalogs) throws Exception {
		DbConnection conn = this.getWriteConnection();
		try {
			// Locking the status and object tables is best effort. A connection that is not a
			// LockableConnection throws ClassCastException, and that, like any lock failure, is
			// swallowed so the save continues without the lock.
			List<TableRef> lockTables = new ArrayList<TableRef>();
			lockTables.add(this.statusTable.getTable());
			lockTables.add(this.objectTable.getTable());
			try {
				((LockableConnection) conn).lockTables(lockTables, 2);
			} catch (Exception e) {
			}

			// Delete all cached catalogs
			QueryExecution execution = this.objectTable.getCatalogDeleteAll();
			try {
				execution.execute(conn);
			} finally {
				execution.close();
			}

			// Insert the catalog information
			if ((catalogs != null) && (catalogs.length > 0)) {
				QueryDescriptor insertCmd = this.objectTable.getCatalogInsertAll();
				// Rows are written only through a BatchConnection; on any other connection the
				// insert step is skipped while the status below is still written.
				if (conn instanceof BatchConnection) {
					SqlParameter pIndex = new SqlParameter("p0", Types.INTEGER, null);
					SqlParameter pName = new SqlParameter("p1", Types.VARCHAR, null);
					SqlParameter pExtrainfo = new SqlParameter("p2", Types.VARCHAR, null);
					// CreateTime is evaluated once, so every row in this batch carries one
					// timestamp. That is why the readers test only the first row for expiry.
					SqlParameter pCreateTime = new SqlParameter("p3", Types.TIMESTAMP, DateValue.now());
					ParameterList params = new ParameterList(4);
					params.add(pIndex);
					params.add(pName);
					params.add(pExtrainfo);
					params.add(pCreateTime);

					BatchConnection batchRunner = (BatchConnection) conn;
					ValueCodec codec = new ValueCodec();
					for (int i = 0; i < catalogs.length; i++) {
						// Index is 1-based: three catalogs get 1, 2 and 3. The catalog select
						// orders by Index ascending, so they read back in the order given.
						pIndex.setValue(Integer.valueOf(1 + i));
						pName.setValue(catalogs[i].getName());
						// The whole object is also encoded into ExtraInfo, and readCatalogs
						// decodes it back when it rebuilds each CatalogInfo.
						pExtrainfo.setValue(codec.encode(catalogs[i]));

						// The same four SqlParameter objects are refilled on every pass before
						// addBatch queues the insert with them.
						batchRunner.addBatch(null, insertCmd, params);
					}

					try {
						batchRunner.executeBatch();
					} finally {
						// clearBatch runs even when executeBatch throws, so a failed batch leaves
						// nothing queued on a shared write connection for the next save.
						batchRunner.clearBatch();
					}
				}
			}

			// Update the cache status of the catalogs
			List<String> filter = new ArrayList<String>();
			filter.add("CATALOG");

			// The old status row is deleted with exact key matches, including IS NULL on Catalog,
			// Schema and Name, and a fresh one is inserted, so this method leaves one ROOT/CATALOG
			// row behind.
			execution = this.statusTable.getStatusDelete(null, null, null, "ROOT", filter);
			try {
				execution.execute(conn);
			} finally {
				execution.close();
			}

			// The state reflects the array passed in, not what was inserted. A null array counts
			// as empty and stores "E".
			String state = ((catalogs != null) && (catalogs.length > 0)) ? "F" : "E";

			execution = this.statusTable.getStatusInsert(null, null, null, "ROOT", "CATALOG", state);
			try {
				execution.execute(conn);
			} finally {
				execution.close();
			}

			// Unlocking is also best effort, and it happens before the commit.
			try {
				((LockableConnection) conn).unlockTables();
			} catch (Exception e) {
			}

			conn.commit();
		} catch (Exception e) {
			if (logger != null)
				logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Error while insert CatalogInfo into the cache database. " + StringUtil.describe(e));

			// Rollback also undoes the delete, so a failed save leaves the previous catalogs and
			// their status in place.
			try {
				conn.rollback();
			} catch (Exception ex) {
				if (logger != null)
					logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Error while rollback transaction. " + StringUtil.describe(ex));
			}

			throw e;
		} finally {
			this.releaseWriteConnection(conn);
		}
	}

	/**
	 * Replaces the cached schemas of one catalog and rewrites the CATALOG/SCHEMA status. A null
	 * catalog deletes the schemas of every catalog. A null array and an empty array both record
	 * "E".
	 */
	@Override
	public void saveSchemas(String catalog, SchemaInfo[] schemas) throws Exception {
		DbConnection conn = this.getWriteConnection();
		try {
			List<TableRef> lockTables = new ArrayList<TableRef>();
			lockTables.add(this.statusTable.getTable());
			lockTables.add(this.objectTable.getTable());
			try {
				((LockableConnection) conn).lockTables(lockTables, 2);
			} catch (Exception e) {
			}

			// Delete the cached schemas of the catalog
			QueryExecution execution = this.objectTable.newSchemaDelete(catalog);
			try {
				execution.execute(conn);
			} finally {
				execution.close();
			}

			// Insert the schema information
			if ((schemas != null) && (schemas.length > 0)) {
				QueryDescriptor insertCmd = this.objectTable.getSchemaInsertAll();

				if (conn instanceof BatchConnection) {
					SqlParameter pIndex = new SqlParameter("p0", Types.INTEGER, null);
					SqlParameter pCat = new SqlParameter("p1", Types.VARCHAR, null);
					SqlParameter pName = new SqlParameter("p2", Types.VARCHAR, null);
					SqlParameter pExtrainfo = new SqlParameter("p3", Types.VARCHAR, null);
					SqlParameter pCreateTime = new SqlParameter("p4", Types.TIMESTAMP, DateValue.now());
					ParameterList params = new ParameterList(5);
					params.add(pIndex);
					params.add(pCat);
					params.add(pName);
					params.add(pExtrainfo);
					params.add(pCreateTime);

					BatchConnection batchRunner = (BatchConnection) conn;
					ValueCodec codec = new ValueCodec();

					for (int i = 0; i < schemas.length; i++) {
						// Index restarts at 1 on every save, so schemas of different catalogs can
						// share Index values; the schema select still orders by Index.
						pIndex.setValue(Integer.valueOf(1 + i));
						pCat.setValue(schemas[i].getCatalog());
						pName.setValue(schemas[i].getName());
						pExtrainfo.setValue(codec.encode(schemas[i]));

						batchRunner.addBatch(null, insertCmd, params);
					}

					try {
						batchRunner.executeBatch();
					} finally {
						batchRunner.clearBatch();
					}
				}
			}

			String cat;
			// In global mode the status is written with a null catalog, the row readGlobalStatus
			// reads for "Schemas". Otherwise it is written under the mapped catalog name.
			if (QueryInputResolver.supports(this.config, "Schemas")) {
				cat = null;
			} else {
				cat = this.getCatalogName(catalog);
			}

			// Update the cache status of the schemas
			List<String> filter = new ArrayList<String>();
			filter.add("SCHEMA");

			execution = this.statusTable.getStatusDelete(cat, null, null, "CATALOG", filter);
			try {
				execution.execute(conn);
			} finally {
				execution.close();
			}

			String state = ((schemas != null) && (schemas.length > 0)) ? "F" : "E";
			execution = this.statusTable.getStatusInsert(cat, null, null, "CATALOG", "SCHEMA", state);
			try {
				execution.execute(conn);
			} finally {
				execution.close();
			}

			try {
				((LockableConnection) conn).unlockTables();
			} catch (Exception e) {
			}

			conn.commit();
		} catch (Exception e) {
			if (logger != null)
				logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Error while insert CatalogInfo into the cache database. " + StringUtil.describe(e));

			try {
				conn.rollback();
			} catch (Exception ex) {
				if (logger != null)
					logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Error while rollback transaction. " + StringUtil.describe(ex));
			}

			throw e;
		} finally {
			this.releaseWriteConnection(conn);
		}
	}

	/**
	 * Replaces cached table rows for the given filters. Status rows change only when tableName is
	 * null: the SCHEMA-level status of each type is then deleted and, if tables is non-null,
	 * rewritten as "F" or "E". A save for a single named table changes rows only, which is why
	 * getTables can still return such a table when no status exists.
	 */
	@Override
	public void saveTables(String catalog, String schema, String tableName, String[] types, MailChimpListInfo[] tables) throws Exception {
		DbConnection conn = this.getWriteConnection();
		try {
			List<TableRef> lockTables = new ArrayList<TableRef>();
			lockTables.add(this.statusTable.getTable());
			lockTables.add(this.objectTable.getTable());
			try {
				((LockableConnection) conn).lockTables(lockTables, 2);
			} catch (Exception e) {
			}

			// Delete the cached tables
			QueryExecution execution = this.objectTable.getTableDelete(catalog, schema, tableName, types);
			try {
				execution.execute(conn);
			} finally {
				execution.close();
			}

			// Insert the table information
			if ((tables != null) && (tables.length > 0)) {
				QueryDescriptor insertCmd = this.objectTable.getTableInsertAll();

				if (conn instanceof BatchConnection) {
					SqlParameter pIndex = new SqlParameter("p0", Types.INTEGER, null);
					SqlParameter pCat = new SqlParameter("p1", Types.VARCHAR, null);
					SqlParameter pSchema = new SqlParameter("p2", Types.VARCHAR, null);
					SqlParameter pName = new SqlParameter("p3", Types.VARCHAR, null);
					SqlParameter pType = new SqlParameter("p4", Types.VARCHAR, null);
					SqlParameter pProps = new SqlParameter("p5", Types.VARCHAR, null);
					SqlParameter pRemark = new SqlParameter("p6", Types.VARCHAR, null);
					SqlParameter pHidden = new SqlParameter("p7", Types.BOOLEAN, null);
					SqlParameter pExtrainfo = new SqlParameter("p8", Types.VARCHAR, null);
					SqlParameter pCreateTime = new SqlParameter("p9", Types.TIMESTAMP, DateValue.now());
					ParameterList params = new ParameterList(10);
					params.add(pIndex);
					params.add(pCat);
					params.add(pSchema);
					params.add(pName);
					params.add(pType);
					params.add(pProps);
					params.add(pRemark);
					params.add(pHidden);
					params.add(pExtrainfo);
					params.add(pCreateTime);

					BatchConnection batchRunner = (BatchConnection) conn;
					ValueCodec codec = new ValueCodec();

					for (int i = 0; i < tables.length; i++) {
						// Index restarts at 1 per save and drives the ORDER BY of the table
						// select. The values p0 to p9 fill tableInsert, where ObjectType is fixed
						// to TABLE.
						pIndex.setValue(Integer.valueOf(1 + i));
						pCat.setValue(tables[i].getCatalog());
						pSchema.setValue(tables[i].getSchema());
						pName.setValue(tables[i].getName());
						pType.setValue(tables[i].getType());
						pProps.setValue(tables[i].getProperties());
						pRemark.setValue(tables[i].getRemark());
						pHidden.setValue(Boolean.valueOf(tables[i].isHidden()));
						pExtrainfo.setValue(codec.encode(tables[i]));

						batchRunner.addBatch(null, insertCmd, params);
					}

					try {
						if (tables.length > 0)
							batchRunner.executeBatch();
					} finally {
						batchRunner.clearBatch();
					}
				}
			}

			// The schema or all within the table
			if (tableName == null) {
				String cat = this.getCatalogName(catalog);
				String db = this.getSchemaName(schema);

				// When types is null, status rows are written for every type in tableTypes, the
				// list getTables merges over, so a later getTables with null types finds one
				// status per type.
				if (types == null)
					types = this.tableTypes.toArray(new String[this.tableTypes.size()]);

				List<String> list = new ArrayList<String>();
				for (int i = 0; i < types.length; i++) {
					list.add(types[i]);
				}

				// Update the cache status of the table types
				execution = this.statusTable.getStatusDelete(cat, db, null, "SCHEMA", list);
				try {
					execution.execute(conn);
				} finally {
					execution.close();
				}

				// A null tables array leaves the statuses deleted and not rewritten, so getTables
				// then returns null for that schema. Every type receives the same state: with
				// types TABLE and VIEW and a single table, both get "F"; with an empty array, both
				// get "E" and getTables returns an empty array.
				if (tables != null) {
					String state = (tables.length > 0) ? "F" : "E";

					for (int i = 0; i < types.length; i++) {
						execution = this.statusTable.getStatusInsert(cat, db, null, "SCHEMA", types[i], state);
						try {
							execution.execute(conn);
						} finally {
							execution.close();
						}
					}
				}
			}

			try {
				((LockableConnection) conn).unlockTables();
			} catch (Exception e) {
			}

			conn.commit();
		} catch (Exception e) {
			if (logger != null)
				logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Error while insert TableInfo into the cache database. " + StringUtil.describe(e));

			try {
				conn.rollback();
			} catch (Exception ex) {
				if (logger != null)
					logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Error while rollback transaction. " + StringUtil.describe(ex));
			}

			throw e;
		} finally {
			this.releaseWriteConnection(conn);
		}
	}

	/**
	 * Replaces cached procedures for the given catalog, schema and name filters. When procName is
	 * null it also rewrites the SCHEMA/PROCEDURE status, where a null array and an empty array
	 * both store "E".
	 */
	@Override
	public void saveProcedures(String catalog, String schema, String procName, ProcedureInfo[] procedures) throws Exception {
		DbConnection conn = this.getWriteConnection();
		try {
			List<TableRef> lockTables = new ArrayList<TableRef>();
			lockTables.add(this.statusTable.getTable());
			lockTables.add(this.objectTable.getTable());
			try {
				((LockableConnection) conn).lockTables(lockTables, 2);
			} catch (Exception e) {
			}

			// Delete the cached procedures
			QueryExecution execution = this.objectTable.getProcedureDelete(catalog, schema, procName);
			try {
				execution.execute(conn);
			} finally {
				execution.close();
			}

			// Insert the procedure information
			if ((procedures != null) && (procedures.length > 0)) {
				QueryDescriptor insertCmd = this.objectTable.getProcedureInsertAll();

				if (conn instanceof BatchConnection) {
					SqlParameter pIndex = new SqlParameter("p0", Types.INTEGER, null);
					SqlParameter pCat = new SqlParameter("p1", Types.VARCHAR, null);
					SqlParameter pSchema = new SqlParameter("p2", Types.VARCHAR, null);
					SqlParameter pName = new SqlParameter("p3", Types.VARCHAR, null);
					SqlParameter pType = new SqlParameter("p4", Types.VARCHAR, null);
					SqlParameter pDesc = new SqlParameter("p5", Types.VARCHAR, null);
					SqlParameter pExtrainfo = new SqlParameter("p6", Types.VARCHAR, null);
					SqlParameter pCreateTime = new SqlParameter("p7", Types.TIMESTAMP, DateValue.now());
					ParameterList params = new ParameterList(10);
					params.add(pIndex);
					params.add(pCat);
					params.add(pSchema);
					params.add(pName);
					params.add(pType);
					params.add(pDesc);
					params.add(pExtrainfo);
					params.add(pCreateTime);

					BatchConnection batchRunner = (BatchConnection) conn;
					ValueCodec codec = new ValueCodec();

					for (int i = 0; i < procedures.length; i++) {
						pIndex.setValue(Integer.valueOf(1 + i));
						pCat.setValue(procedures[i].getCatalog());
						pSchema.setValue(procedures[i].getSchema());
						pName.setValue(procedures[i].getName());
						pType.setValue(procedures[i].getType());
						pDesc.setValue(procedures[i].getDescription());
						pExtrainfo.setValue(codec.encode(procedures[i]));

						batchRunner.addBatch(null, insertCmd, params);
					}

					try {
						batchRunner.executeBatch();
					} finally {
						batchRunner.clearBatch();
					}
				}
			}

			// A save for one named procedure writes rows only; getProcedures then finds them
			// through the rows, since it reads the status only when no rows match.
			if (procName == null) {
				String cat;
				String db;

				// Global status when the resolver supports it
				if (QueryInputResolver.supports(this.config, "Procedures")) {
					cat = null;
					db = null;
				} else {
					cat = this.getCatalogName(catalog);
					db = this.getSchemaName(schema);
				}

				// Update the cache status of the procedures
				List<String> list = new ArrayList<String>();
				list.add("PROCEDURE");
				execution = this.statusTable.getStatusDelete(cat, db, null, "SCHEMA", list);
				try {
					execution.execute(conn);
				} finally {
					execution.close();
				}

				// Only a non-empty array records "F"; a null array counts as empty here.
				String state = (procedures != null && procedures.length > 0) ? "F" : "E";
				execution = this.statusTable.getStatusInsert(cat, db, null, "SCHEMA", "PROCEDURE", state);
				try {
					execution.execute(conn);
				} finally {
					execution.close();
				}
			}

			try {
				((LockableConnection) conn).unlockTables();
			} catch (Exception e) {
			}

			conn.commit();
		} catch (Exception e) {
			if (logger != null)
				logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Error while insert TableInfo into the cache database. " + StringUtil.describe(e));

			try {
				conn.rollback();
			} catch (Exception ex) {
				if (logger != null)
					logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Error while rollback transaction. " + StringUtil.describe(ex));
			}

			throw e;
		} finally {
			this.releaseWriteConnection(conn);
		}
	}

	/**
	 * Locks the status and column tables, then hands the delete, insert and status update to
	 * saveColumnRows inside the same transaction. refreshTables calls saveColumnRows with null
	 * columns to clear a table.
	 */
	@Override
	public void saveColumns(String catalog, String schema, String table, ColumnMetadata[] columns) throws Exception {
		DbConnection conn = this.getWriteConnection();
		try {
			List<TableRef> lockTables = new ArrayList<TableRef>();
			lockTables.add(this.statusTable.getTable());
			lockTables.add(this.columnTable.getTable());
			try {
				((LockableConnection) conn).lockTables(lockTables, 2);
			} catch (Exception e) {
			}

			this.saveColumnRows(conn, catalog, schema, table, columns);

			try {
				((LockableConnection) conn).unlockTables();
			} catch (Exception e) {
			}

			conn.commit();
		} catch (Exception e) {
			if (logger != null)
				logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Error while insert ColumnInfo into the cache database. " + StringUtil.describe(e));

			try {
				conn.rollback();
			} catch (Exception ex) {
				if (logger != null)
					logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Error while rollback transaction. " + StringUtil.describe(ex));
			}

			throw e;
		} finally {
			this.releaseWriteConnection(conn);
		}
	}

	/**
	 * Replaces cached parameters for the procedure filters. The status row is deleted and
	 * rewritten only as "E", and only for an empty array. A non-empty array leaves no status,
	 * since its rows answer later reads. A null array leaves neither rows nor status, so the next
	 * read returns null.
	 */
	@Override
	public void saveProcedureColumns(String catalog, String schema, String procName, ProcedureParamInfo[] spParams) throws Exception {
		DbConnection conn = this.getWriteConnection();
		try {
			List<TableRef> lockTables = new ArrayList<TableRef>();
			lockTables.add(this.statusTable.getTable());
			lockTables.add(this.paramTable.getTable());
			try {
				((LockableConnection) conn).lockTables(lockTables, 2);
			} catch (Exception e) {
			}

			QueryExecution execution = this.paramTable.getParamDelete(catalog, schema, procName);
			try {
				execution.execute(conn);
			} finally {
				execution.close();
			}

			if ((spParams != null) && (spParams.length > 0)) {
				QueryDescriptor insertCmd = this.paramTable.getInsertAll();

				if (conn instanceof BatchConnection) {
					SqlParameter pIndex = new SqlParameter("p0", Types.INTEGER, null);
					SqlParameter pOrdinal = new SqlParameter("p1", Types.INTEGER, null);
					SqlParameter pId = new SqlParameter("p2", Types.VARCHAR, null);
					SqlParameter pCat = new SqlParameter("p3", Types.VARCHAR, null);
					SqlParameter pSchema = new SqlParameter("p4", Types.VARCHAR, null);
					SqlParameter pProc = new SqlParameter("p5", Types.VARCHAR, null);
					SqlParameter pName = new SqlParameter("p6", Types.VARCHAR, null);
					SqlParameter pParamType = new SqlParameter("p7", Types.INTEGER, null);
					SqlParameter pDataType = new SqlParameter("p8", Types.INTEGER, null);
					SqlParameter pSize = new SqlParameter("p9", Types.INTEGER, null);
					SqlParameter pPrecision = new SqlParameter("p10", Types.INTEGER, null);
					SqlParameter pScale = new SqlParameter("p11", Types.INTEGER, null);
					SqlParameter pNullable = new SqlParameter("p12", Types.BOOLEAN, null);
					SqlParameter pRequired = new SqlParameter("p13", Types.BOOLEAN, null);
					SqlParameter pDataTypeName = new SqlParameter("p14", Types.VARCHAR, null);
					SqlParameter pDesc = new SqlParameter("p15", Types.VARCHAR, null);
					SqlParameter pExtrainfo = new SqlParameter("p16", Types.VARCHAR, null);
					SqlParameter pCreateTime = new SqlParameter("p17", Types.TIMESTAMP, DateValue.now());
					ParameterList params = new ParameterList(18);
					params.add(pIndex);
					params.add(pOrdinal);
					params.add(pId);
					params.add(pCat);
					params.add(pSchema);
					params.add(pProc);
					params.add(pName);
					params.add(pParamType);
					params.add(pDataType);
					params.add(pSize);
					params.add(pPrecision);
					params.add(pScale);
					params.add(pNullable);
					params.add(pRequired);
					params.add(pDataTypeName);
					params.add(pDesc);
					params.add(pExtrainfo);
					params.add(pCreateTime);

					BatchConnection batchRunner = (BatchConnection) conn;
					ValueCodec codec = new ValueCodec();
					for (int i = 0; i < spParams.length; i++) {
						ProcedureParamInfo param = spParams[i];

						// Index is the 1-based batch position and drives the ORDER BY of the
						// parameter select; Ordinal carries the parameter's own index from
						// getIndex.
						pIndex.setValue(Integer.valueOf(1 + i));
						pOrdinal.setValue(Integer.valueOf(param.getIndex()));
						pId.setValue(param.getId());
						pCat.setValue(param.getCatalog());
						pSchema.setValue(param.getSchema());
						pProc.setValue(param.getProcedure());
						pName.setValue(param.getName());

						pParamType.setValue(Integer.valueOf(param.getType()));
						pDataType.setValue(Integer.valueOf(param.getDataType()));

						pSize.setValue(Integer.valueOf(param.getSize()));
						pPrecision.setValue(Integer.valueOf(param.getPrecision()));
						pScale.setValue(Integer.valueOf(param.getScale()));

						pNullable.setValue(Boolean.valueOf(param.isNullable()));
						pRequired.setValue(Boolean.valueOf(param.isRequired()));

						pDataTypeName.setValue(param.getTypeName());
						pDesc.setValue(param.getDescription());

						pExtrainfo.setValue(codec.encode(param));

						batchRunner.addBatch(null, insertCmd, params);
					}

					try {
						batchRunner.executeBatch();
					} finally {
						batchRunner.clearBatch();
					}
				}
			}

			String cat = this.getCatalogName(catalog);
			String db = this.getSchemaName(schema);

			boolean support = QueryInputResolver.supports(this.config, "SPParameters");
			// Update the cache status of the parameters
			if (support) {
				// In global mode the delete matches only the status row with null Catalog, Schema
				// and Name, because getStatusDelete turns null keys into IS NULL.
				execution = this.statusTable.getStatusDelete(null, null, null, "PROCEDURE", new String[] { "PROCEDUREPARAMETERS" });
			} else {
				execution = this.statusTable.getStatusDelete(cat, db, procName, "PROCEDURE", new String[] { "PROCEDUREPARAMETERS" });
			}
			try {
				execution.execute(conn);
			} finally {
				execution.close();
			}

			// A null spParams skips this step, so no status is recorded for it.
			if ((spParams != null) && (spParams.length == 0)) {
				if (support) {
					execution = this.statusTable.getStatusInsert(null, null, null, "PROCEDURE", "PROCEDUREPARAMETERS", "E");
				} else {
					execution = this.statusTable.getStatusInsert(cat, db, procName, "PROCEDURE", "PROCEDUREPARAMETERS", "E");
				}

				try {
					execution.execute(conn);
				} finally {
					execution.close();
				}
			}

			try {
				((LockableConnection) conn).unlockTables();
			} catch (Exception e) {
			}

			conn.commit();
		} catch (Exception e) {
			if (logger != null)
				logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Error while insert SpParameterInfo into the cache database. " + StringUtil.describe(e));

			try {
				conn.rollback();
			} catch (Exception ex) {
				if (logger != null)
					logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Error while rollback transaction. " + StringUtil.describe(ex));
			}

			throw e;
		} finally {
			this.releaseWriteConnection(conn);
		}
	}

	/**
	 * Same shape as saveColumns, with the index table locked and saveIndexRows doing the work.
	 */
	@Override
	public void saveIndexes(String catalog, String schema, String table, IndexInfo[] indexes) throws Exception {
		DbConnection conn = this.getWriteConnection();
		try {
			List<TableRef> lockTables = new ArrayList<TableRef>();
			lockTables.add(this.statusTable.getTable());
			lockTables.add(this.indexTable.getTable());
			try {
				((LockableConnection) conn).lockTables(lockTables, 2);
			} catch (Exception e) {
			}

			this.saveIndexRows(conn, catalog, schema, table, indexes);

			try {
				((LockableConnection) conn).unlockTables();
			} catch (Exception e) {
			}

			conn.commit();
		} catch (Exception e) {
			if (logger != null)
				logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Error while insert IndexInfo into the cache database. " + StringUtil.describe(e));

			try {
				conn.rollback();
			} catch (Exception ex) {
				if (logger != null)
					logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Error while rollback transaction. " + StringUtil.describe(ex));
			}

			throw e;
		} finally {
			this.releaseWriteConnection(conn);
		}
	}

	/**
	 * Returns CacheConstants.VERSION; nothing is read from the cache tables.
	 */
	@Override
	public long getCacheVersion() {
		return CacheConstants.VERSION;
	}

	/**
	 * The cache store is looked up in the static cacheManager by cacheKey on first use and then
	 * kept, so cacheKey must already be set. A later change to cacheKey does not rebind the store.
	 */
	@Override
	public Object getCachedValue(String key, String value, String uid, String clientVer) throws Exception {
		if (this.cacheStore == null)
			this.cacheStore = cacheManager.getCache(this.cacheKey);

		return this.cacheStore.get(key, value, uid, clientVer);
	}

	/**
	 * Binds the cache store lazily in the same way as getCachedValue, then calls query instead of
	 * get; the two methods share one cacheStore.
	 */
	@Override
	public Object queryCachedValue(String key, String value, String uid, String clientVer) throws Exception {
		if (this.cacheStore == null)
			this.cacheStore = cacheManager.getCache(this.cacheKey);

		return this.cacheStore.query(key, value, uid, clientVer);
	}

	/**
	 * Merges a status into the accumulated one ("F" wins, "E" only when nothing is set yet).
	 */
	private static String mergeStatus(String src, String object) {
		// Any missing status makes the merge null, and getTables stops there. Worked cases:
		// merge(null, "E") = "E", merge("E", "F") = "F", merge("F", "E") = "F" because src is
		// kept, and merge("E", "E") = "E". Any other non-null status leaves src unchanged.
		if (object == null)
			return null;

		else if (object.equals("E") && (src == null))
			return "E";

		else if (object.equals("F"))
			return "F";

		return src;
	}

	/**
	 * Replaces the cached columns of a table and updates its status.
	 */
	private void saveColumnRows(DbConnection conn, String cat, String schema, String table, ColumnMetadata[] columns) throws Exception {
		// Delete the cached columns of this table
		QueryExecution execution = this.columnTable.getDeleteQuery(cat, schema, table);
		// Runs inside the caller's transaction: this helper never commits, rolls back or releases
		// the connection. The delete filters on catalog, schema and table only where each is
		// non-null, so null arguments widen it.
		try {
			execution.execute(conn);
		} finally {
			execution.close();
		}

		if ((columns != null) && (columns.length > 0)) {
			QueryDescriptor insertCmd = this.columnTable.getInsertCommand();

			if (conn instanceof BatchConnection) {
				SqlParameter pOrdinal = new SqlParameter("p0", Types.INTEGER, null);
				SqlParameter pCat = new SqlParameter("p1", Types.VARCHAR, null);
				SqlParameter pSchema = new SqlParameter("p2", Types.VARCHAR, null);
				SqlParameter pTable = new SqlParameter("p3", Types.VARCHAR, null);
				SqlParameter pName = new SqlParameter("p4", Types.VARCHAR, null);
				SqlParameter pSize = new SqlParameter("p5", Types.INTEGER, null);
				SqlParameter pPrecision = new SqlParameter("p6", Types.INTEGER, null);
				SqlParameter pScale = new SqlParameter("p7", Types.INTEGER, null);
				SqlParameter pType = new SqlParameter("p8", Types.INTEGER, null);
				SqlParameter pBinaryType = new SqlParameter("p9", Types.INTEGER, null);
				SqlParameter pIsDbGenerated = new SqlParameter("p10", Types.BOOLEAN, null);
				SqlParameter pIsOwnedByDb = new SqlParameter("p11", Types.BOOLEAN, null);
				SqlParameter pIsHidden = new SqlParameter("p12", Types.BOOLEAN, null);
				SqlParameter pIsNullable = new SqlParameter("p13", Types.BOOLEAN, null);
				SqlParameter pIsReadonly = new SqlParameter("p14", Types.BOOLEAN, null);
				SqlParameter pIsKey = new SqlParameter("p15", Types.BOOLEAN, null);
				SqlParameter pIsIdentity = new SqlParameter("p16", Types.BOOLEAN, null);
				SqlParameter pDescription = new SqlParameter("p17", Types.VARCHAR, null);
				SqlParameter pReference = new SqlParameter("p18", Types.VARCHAR, null);
				SqlParameter pExtrainfo = new SqlParameter("p19", Types.VARCHAR, null);
				SqlParameter pCreateTime = new SqlParameter("p20", Types.TIMESTAMP, DateValue.now());
				ParameterList params = new ParameterList(21);
				params.add(pOrdinal);
				params.add(pCat);
				params.add(pSchema);
				params.add(pTable);
				params.add(pName);
				params.add(pSize);
				params.add(pPrecision);
				params.add(pScale);
				params.add(pType);
				params.add(pBinaryType);
				params.add(pIsDbGenerated);
				params.add(pIsOwnedByDb);
				params.add(pIsHidden);
				params.add(pIsNullable);
				params.add(pIsReadonly);
				params.add(pIsKey);
				params.add(pIsIdentity);
				params.add(pDescription);
				params.add(pReference);
				params.add(pExtrainfo);
				params.add(pCreateTime);

				BatchConnection batchRunner = (BatchConnection) conn;
				ValueCodec codec = new ValueCodec();

				for (int i = 0; i < columns.length; i++) {
					ColumnMetadata column = columns[i];
					// Ordinal is the column's own getIndex value. buildSelectQuery was given no
					// order columns for this table, so the column select template carries no ORDER
					// BY.
					pOrdinal.setValue(Integer.valueOf(column.getIndex()));
					pCat.setValue(column.getCatalog());
					pSchema.setValue(column.getSchema());
					pTable.setValue(column.getTable());

					pName.setValue(column.getName());
					pSize.setValue(Integer.valueOf(column.getSizeValue()));
					pPrecision.setValue(Integer.valueOf(column.getPrecisionValue()));
					pScale.setValue(Integer.valueOf(column.getScaleValue()));

					pType.setValue(Integer.valueOf(column.getDataTypeValue()));
					pBinaryType.setValue(Integer.valueOf(column.getBinaryDataType()));

					pIsDbGenerated.setValue(Boolean.valueOf(column.isDbGenerated()));
					pIsOwnedByDb.setValue(Boolean.valueOf(column.isOwnedByDb()));
					pIsHidden.setValue(Boolean.valueOf(column.isHidden()));

					pIsNullable.setValue(Boolean.valueOf(column.isNullable()));
					pIsReadonly.setValue(Boolean.valueOf(column.isReadonly()));
					pIsKey.setValue(Boolean.valueOf(column.isKey()));
					pIsIdentity.setValue(Boolean.valueOf(column.isAutoIncrement()));

					pDescription.setValue(column.getDescription());
					pReference.setValue(column.getReference());

					pExtrainfo.setValue(codec.encode(column));

					batchRunner.addBatch(null, insertCmd, params);
				}

				try {
					batchRunner.executeBatch();
				} finally {
					batchRunner.clearBatch();
				}
			}
		}

		// The status keys use the mapped catalog and schema, while the row delete above uses the
		// names as passed.
		String cat2 = this.getCatalogName(cat);
		String db = this.getSchemaName(schema);
		// When the resolver supports Columns, a single global TABLE/COLUMNS row stands for every
		// table, and each save replaces it.
		boolean support = QueryInputResolver.supports(this.config, "Columns");

		// Update Table Status
		if (support) {
			execution = this.statusTable.getStatusDelete(null, null, null, "TABLE", new String[] { "COLUMNS" });
		} else {
			execution = this.statusTable.getStatusDelete(cat2, db, table, "TABLE", new String[] { "COLUMNS" });
		}
		try {
			execution.execute(conn);
		} finally {
			execution.close();
		}

		execution = null;
		// In global mode, any non-null array replaces the single all-null row with "F" or "E"; a
		// null array leaves only the delete.
		if (support && columns != null) {
			if (columns.length == 0) {
				execution = this.statusTable.getStatusInsert(null, null, null, "TABLE", "COLUMNS", "E");
			} else if (columns.length > 0) {
				execution = this.statusTable.getStatusInsert(null, null, null, "TABLE", "COLUMNS", "F");
			}
		}

		// Without global support, an empty array is recorded as "E" for this specific table, so a
		// later lookup returns an empty array instead of null.
		if (!support && columns != null && columns.length == 0) {
			execution = this.statusTable.getStatusInsert(cat2, db, table, "TABLE", "COLUMNS", "E");
		}

		// execution stays null when no status is due, for example in scoped mode with a non-empty
		// array, or in any mode with null columns; then only the delete above has run.
		if (execution != null) {
			try {
				execution.execute(conn);
			} finally {
				execution.close();
			}
		}
	}

	/**
	 * Replaces the cached indexes of a table and updates its status.
	 */
	private void saveIndexRows(DbConnection conn, String cat, String schema, String table, IndexInfo[] indexes) throws Exception {
		// Delete the cached indexes of this table
		QueryExecution execution = this.indexTable.getDeleteQuery(cat, schema, table);
		// Follows the same caller-owned transaction rule as saveColumnRows. The delete uses
		// ColumnTable's inherited method and filters on CatalogName, SchemaName and TableName.
		try {
			execution.execute(conn);
		} finally {
			execution.close();
		}

		if ((indexes != null) && (indexes.length > 0)) {
			QueryDescriptor insertCmd = this.indexTable.getInsertCommand();

			if (conn instanceof BatchConnection) {
				// Parameters are addressed by position, so the order of these adds must match p0
				// to p12 in IndexTable's insert, from Index at p0 through CreateTime at p12.
				ParameterList params = new ParameterList(13);

				params.add(new SqlParameter("p0", Types.INTEGER, null));
				params.add(new SqlParameter("p1", Types.INTEGER, null));
				params.add(new SqlParameter("p2", Types.VARCHAR, null));
				params.add(new SqlParameter("p3", Types.VARCHAR, null));
				params.add(new SqlParameter("p4", Types.VARCHAR, null));
				params.add(new SqlParameter("p5", Types.VARCHAR, null));
				params.add(new SqlParameter("p6", Types.VARCHAR, null));
				params.add(new SqlParameter("p7", Types.VARCHAR, null));
				params.add(new SqlParameter("p8", Types.BOOLEAN, null));
				params.add(new SqlParameter("p9", Types.BOOLEAN, null));
				params.add(new SqlParameter("p10", Types.INTEGER, null));
				params.add(new SqlParameter("p11", Types.VARCHAR, null));
				params.add(new SqlParameter("p12", Types.TIMESTAMP, DateValue.now()));

				BatchConnection batchRunner = (BatchConnection) conn;
				ValueCodec codec = new ValueCodec();

				for (int i = 0; i < indexes.length; i++) {
					IndexInfo index = indexes[i];

					// Index is 0-based here, unlike the 1-based Index written for catalogs,
					// schemas, tables, procedures and parameters. It only orders the index select.
					params.get(0).setValue(Integer.valueOf(i));
					params.get(1).setValue(Integer.valueOf(index.getOrdinal()));
					params.get(2).setValue(index.getCatalog());
					params.get(3).setValue(index.getSchema());
					params.get(4).setValue(index.getTable());

					params.get(5).setValue(index.getColumnName());
					params.get(6).setValue(index.getIndexName());
					params.get(7).setValue(index.getSortOrder());
					params.get(8).setValue(Boolean.valueOf(index.isUnique()));
					params.get(9).setValue(Boolean.valueOf(index.isPrimary()));

					params.get(10).setValue(Integer.valueOf(index.getType()));
					params.get(11).setValue(codec.encode(index));

					batchRunner.addBatch(null, insertCmd, params);
				}

				try {
					batchRunner.executeBatch();
				} finally {
					batchRunner.clearBatch();
				}
			}
		}

		// Unlike column status, index status is always scoped to this table, whatever the resolver
		// supports.
		String cat2 = this.getCatalogName(cat);
		String db = this.getSchemaName(schema);

		// Update the cache status of the indexes
		execution = this.statusTable.getStatusDelete(cat2, db, table, "TABLE", new String[] { "INDEXES" });

		try {
			execution.execute(conn);
		} finally {
			execution.close();
		}

		// Only an empty array writes a status, "E"; a non-empty array is found through its rows,
		// and a null array leaves nothing.
		if ((indexes != null) && (indexes.length == 0)) {
			execution = this.statusTable.getStatusInsert(cat2, db, table, "TABLE", "INDEXES", "E");
			try {
				execution.execute(conn);
			} finally {
				execution.close();
			}
		}
	}

	/**
	 * Creates the cache tables which are not found in the database.
	 */
	private void createCacheTables(QueryRunner conn, BaseTable[] tables) throws Exception {
		// Probes every table, collects the missing ones and creates them in one write transaction.
		// DbCacheExpireTime is in minutes: 30 becomes 30 × 60 × 1000 = 1,800,000 ms. A value of 0
		// or less leaves expireMillis at 0, which turns the expiry checks off.
		long expireMillis = 0L;
		long expireTime = config.getInt("DbCacheExpireTime", 0);
		// expireTime is a long, so the product is computed in long arithmetic and large minute
		// values do not overflow int.
		if (expireTime > 0L)
			expireMillis = expireTime * 60L * 1000L;

		List<BaseTable> tableList = new ArrayList<BaseTable>();
		for (int i = 0; i < tables.length; i++) {
			boolean existing = false;

			BaseTable table = tables[i];
			try {
				// The expiry is set before the probe, so it applies even when the probe throws.
				table.setExpireMillis(expireMillis);

				// A table counts as existing only if the metadata call returns at least one
				// column; a null result, an empty result or an exception means it will be created.
				ColumnMetadata[] tableColumns = conn.getColumns(table.getTable().getCatalog(), table.getTable().getSchema(), table.getTable().getTableName(), null);
				existing = (tableColumns != null) && (tableColumns.length > 0);
			} catch (Exception e) {
				// A failed probe is only logged, and the table is treated as missing.
				if (logger != null)
					logger.log(2, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), "Warning. It's unable to find the table " + table.getTable().getFullName() + ". \r\n" + StringUtil.describe(e));
			}

			// Creates the table is not found
			if (!existing) {
				if (tableList == null)
					tableList = new ArrayList<BaseTable>();

				tableList.add(table);
			}
		}

		// Create Table
		if (tableList != null) {
			// tableList is never null here, so the write connection is taken and committed even
			// when every table already exists and no CREATE runs.
			DbConnection write = this.getWriteConnection();
			try {
				for (int i = 0; i < tableList.size(); i++) {
					QueryExecution execution = tableList.get(i).getCreateExecution();
					try {
						execution.execute(write);
					} finally {
						execution.close();
					}
				}

				// All CREATE statements commit together. A failure triggers a rollback and is
				// rethrown as CacheException, which makes initialize fail.
				write.commit();
			} catch (Exception e) {
				if (this.logger != null)
					this.logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), StringUtil.describe(e));

				try {
					write.rollback();
				} catch (Exception ex) {
					if (this.logger != null)
						this.logger.log(1, LoggerProvider.INSTANCE.getLogger("DbMetadataStorage"), StringUtil.describe(ex));
				}

				throw new CacheException("DbMetadataStorage", "Unable to create cache tables. " + StringUtil.describe(e), e);
			} finally {
				this.releaseWriteConnection(write);
			}
		}
	}

	/**
	 * Reads the cache status of the specified object.
	 */
	private String readStatus(DbConnection conn, String cat, String schema, String table, String objectType, String metaType) throws Exception {
		// Returns the Status of the first matching row, or null when none matches. Non-null
		// arguments also match rows whose key is null, so several rows can qualify; the status
		// select sets no ORDER BY, so the database decides which row comes first.
		QueryExecution execution = this.statusTable.getStatusQuery(cat, schema, table, objectType, metaType);
		try {
			ResultReader rs = execution.execute(conn);
			if (!rs.next()) {
				return null;
			} else {
				return (String) rs.getValue(0, Types.VARCHAR);
			}
		} finally {
			execution.close();
		}
	}

	/**
	 * Reads the global cache status of the specified kind of objects.
	 */
	private String readGlobalStatus(DbConnection conn, String kind, String schema, String table) throws Exception {
		// Maps each kind to its fixed Type/SubType pair and looks up the row whose Catalog, Schema
		// and Name are all null. Any kind not listed throws an Exception with the message
		// "Unsupported.".
		QueryExecution execution;
		if (kind.equals("Catalogs")) {
			execution = this.statusTable.getStatusQuery(null, null, null, "ROOT", "CATALOG");
		} else if (kind.equals("Schemas")) {
			execution = this.statusTable.getStatusQuery(null, null, null, "CATALOG", "SCHEMA");
		} else if (kind.equals("Tables")) {
			// For "Tables", the schema argument is used as the SubType, so the caller passes a
			// table type there.
			execution = this.statusTable.getStatusQuery(null, null, null, "SCHEMA", schema);
		} else if (kind.equals("Columns")) {
			execution = this.statusTable.getStatusQuery(null, null, null, "TABLE", "COLUMNS");
		} else if (kind.equals("Procedures")) {
			execution = this.statusTable.getStatusQuery(null, null, null, "SCHEMA", "PROCEDURE");
		} else if (kind.equals("SPParameters")) {
			execution = this.statusTable.getStatusQuery(null, null, null, "PROCEDURE", "PROCEDUREPARAMETERS");
		} else {
			throw new Exception("Unsupported.");
		}

		try {
			ResultReader rs = execution.execute(conn);

			if (!rs.next())
				return null;
			else
				return (String) rs.getValue(0, Types.VARCHAR);
		} finally {
			execution.close();
		}
	}

	/**
	 * A query with its parameters and the resources opened while executing it.
	 */
	class QueryExecution {
		/**
		 * The query descriptor.
		 */
		private final QueryDescriptor query;
		/**
		 * Wraps one statement and its bound parameters, and keeps the statement and result handles
		 * it opens so close can release both. Every caller creates an instance, executes it once,
		 * reads the result and closes it in a finally block.
		 */
		private final ParameterList params;
		private ResultHandle statement;
		private ResultReader result;

		/**
		 * Constructor.
		 */
		public QueryExecution(QueryDescriptor query, ParameterList params) {
			this.query = query;
			this.params = params;
		}

		/**
		 * Executes the query command.
		 */
		public ResultReader execute(QueryRunner runner) throws Exception {
			// The request is opened and then read with this execution's parameters. The returned
			// reader is valid only until close, so callers finish reading before closing.
			this.statement = runner.open(new QueryRequest(query, 1));
			this.result = runner.read(statement, this.params, 0);
			return this.result;
		}

		/**
		 * Close this execution.
		 */
		public void close() {
			// The result is closed before the statement that produced it. Errors from either close
			// are swallowed, so cleanup in a finally block cannot mask the original exception.
			if (this.result != null) {
				try {
					this.result.close();
				} catch (Exception e) {
				}
			}

			if (this.statement != null) {
				try {
					this.statement.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Represents the index table instance.
	 */
	class IndexTable extends ColumnTable {
		/**
		 * Constructor.
		 */
		public IndexTable(TableRef tableRef) {
			// Calls ColumnTable's empty constructor, so none of ColumnTable's 26 column
			// definitions are built. This class defines its own 15 columns and templates, and
			// inherits getSelectQuery, getDeleteQuery and getInsertCommand, which filter on
			// CatalogName, SchemaName and TableName, columns this table also has.
			super();

			// initTable runs before the columns are added below, and it hands the create command
			// the same columns list object they are then added to.
			this.initTable(tableRef, 15);

			super.columns.add(super.newColumnInfo("Index", "INTEGER", null));
			super.columns.add(super.newColumnInfo("Ordinal", "INTEGER", null));
			super.columns.add(super.newColumnInfo("CatalogName", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("SchemaName", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("TableName", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("ColumnName", "VARCHAR", "512"));

			super.columns.add(super.newColumnInfo("IndexName", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("SortOrder", "VARCHAR", "20"));
			super.columns.add(super.newColumnInfo("IsUnique", "BIT", null));
			super.columns.add(super.newColumnInfo("IsPrimary", "BIT", null));

			super.columns.add(super.newColumnInfo("Type", "INTEGER", null));
			super.columns.add(super.newColumnInfo("ExtraInfo", "TEXT", "5000"));
			super.columns.add(super.newColumnInfo("CreateTime", "TIMESTAMP", null));
			super.columns.add(super.newColumnInfo("Version", "VARCHAR", "50"));
			super.columns.add(super.newColumnInfo("Edition", "VARCHAR", "50"));

			// The select reads 14 columns, so readIndexes maps position 0 to Ordinal, 10 to
			// ExtraInfo and 11 to CreateTime. Index is used only to order the rows.
			this.selectQuery = this.buildSelectQuery(new String[] { "Ordinal",
					"CatalogName",
					"SchemaName",
					"TableName",
					"ColumnName",

					"IndexName",
					"SortOrder",
					"IsUnique",
					"IsPrimary",
					"Type",

					"ExtraInfo",
					"CreateTime",
					"Version",
					"Edition" },
					null,
					null,
					new String[] { "Index" });
			this.deleteCommand = super.buildDeleteQuery(null, null);
			// There are fifteen columns: p0 to p12 fill the first thirteen, and Version and
			// Edition get versionColumn and editionColumn, which buildInsertCommand binds as
			// string values because they are Strings.
			this.insertCommand = super.buildInsertCommand(new String[] { "Index",
					"Ordinal",
					"CatalogName",
					"SchemaName",
					"TableName",
					"ColumnName",
					"IndexName",
					"SortOrder",
					"IsUnique",
					"IsPrimary",
					"Type",
					"ExtraInfo",
					"CreateTime",
					"Version",
					"Edition" },
					new Object[] { new ParamRef("@p0"),
							new ParamRef("@p1"),
							new ParamRef("@p2"),
							new ParamRef("@p3"),
							new ParamRef("@p4"),
							new ParamRef("@p5"),
							new ParamRef("@p6"),
							new ParamRef("@p7"),
							new ParamRef("@p8"),
							new ParamRef("@p9"),
							new ParamRef("@p10"),
							new ParamRef("@p11"),
							new ParamRef("@p12"),
							versionColumn,
							editionColumn });
		}

		/**
		 * Reads the index result.
		 */
		public IndexInfo[] readIndexes(ResultReader rs) throws Exception {
			// Only the first row's CreateTime is checked, since a saved batch shares one
			// timestamp; an expired cache throws ExpiredException before any IndexInfo is built.
			// Numeric and flag cells are unboxed directly, so each must be non-null. An empty
			// result yields an empty array.
			ResultCollector collector = new ResultCollector();
			ValueCodec codec = new ValueCodec();

			boolean tested = false;
			while (rs.next()) {
				if (!tested) {
					super.checkNotExpired(rs.getValue(11, Types.TIMESTAMP));

					tested = true;
				}

				int index = (Integer) rs.getValue(0, Types.INTEGER);
				String cat = (String) rs.getValue(1, Types.VARCHAR);
				String schema = (String) rs.getValue(2, Types.VARCHAR);
				String table = (String) rs.getValue(3, Types.VARCHAR);
				String column = (String) rs.getValue(4, Types.VARCHAR);

				String name = (String) rs.getValue(5, Types.VARCHAR);
				String sort = (String) rs.getValue(6, Types.VARCHAR);

				boolean unique = (Boolean) rs.getValue(7, Types.BOOLEAN);
				boolean primary = (Boolean) rs.getValue(8, Types.BOOLEAN);
				int type = (Integer) rs.getValue(9, Types.INTEGER);

				String extra = (String) rs.getValue(10, Types.VARCHAR);

				collector.add(new IndexInfo(cat, schema, table, name, column, unique, primary, type, sort, index, codec.decode(extra)));
			}

			return collector.toArray();
		}
	}

	/**
	 * Represents the procedure parameter table instance.
	 */
	class ProcedureParamTable extends BaseTable {
		/**
		 * The select, delete and insert templates are built once in the constructor. Each query
		 * method copies a template's table and columns into a new builder and adds its own
		 * filters.
		 */
		private SelectBuilder selectQuery;
		private DeleteBuilder deleteCommand;
		private InsertBuilder insertCommand;

		/**
		 * Constructor.
		 */
		public ProcedureParamTable(TableRef tableRef) {
			// Twenty columns are declared. The select returns 17 of them in the order readParams
			// reads, with CreateTime at position 16, and orders by Index.
			this.initTable(tableRef, 20);

			super.columns.add(super.newColumnInfo("Index", "INTEGER", null));
			super.columns.add(super.newColumnInfo("Ordinal", "INTEGER", null));
			super.columns.add(super.newColumnInfo("Id", "VARCHAR", "2000"));

			super.columns.add(super.newColumnInfo("CatalogName", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("SchemaName", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("ProcedureName", "VARCHAR", "512"));

			super.columns.add(super.newColumnInfo("ParameterName", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("ParamType", "INTEGER", null));
			super.columns.add(super.newColumnInfo("DataType", "INTEGER", null));

			super.columns.add(super.newColumnInfo("ColumnSize", "INTEGER", null));
			super.columns.add(super.newColumnInfo("Precision", "INTEGER", null));
			super.columns.add(super.newColumnInfo("Scale", "INTEGER", null));

			super.columns.add(super.newColumnInfo("IsNullable", "BIT", null));
			super.columns.add(super.newColumnInfo("IsRequired", "BIT", null));

			super.columns.add(super.newColumnInfo("DataTypeName", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("Description", "TEXT", "5000"));
			super.columns.add(super.newColumnInfo("ExtraInfo", "TEXT", "5000"));
			super.columns.add(super.newColumnInfo("CreateTime", "TIMESTAMP", null));
			super.columns.add(super.newColumnInfo("Version", "VARCHAR", "50"));
			super.columns.add(super.newColumnInfo("Edition", "VARCHAR", "50"));

			selectQuery = buildSelectQuery(new String[] { "Ordinal",
					"Id",
					"CatalogName",
					"SchemaName",
					"ProcedureName",

					"ParameterName",
					"ParamType",
					"DataType",

					"ColumnSize",
					"Precision",
					"Scale",

					"IsNullable",
					"IsRequired",

					"DataTypeName",
					"Description",
					"ExtraInfo",
					"CreateTime" },
					null,
					null,
					new String[] { "Index" });
			deleteCommand = super.buildDeleteQuery(null, null);
			insertCommand = super.buildInsertCommand(new String[] { "Index",
					"Ordinal",
					"Id",
					"CatalogName",
					"SchemaName",
					"ProcedureName",
					"ParameterName",
					"ParamType",
					"DataType",
					"ColumnSize",
					"Precision",
					"Scale",
					"IsNullable",
					"IsRequired",
					"DataTypeName",
					"Description",
					"ExtraInfo",
					"CreateTime",
					"Version",
					"Edition" },
					new Object[] { new ParamRef("@p0"),
							new ParamRef("@p1"),
							new ParamRef("@p2"),
							new ParamRef("@p3"),
							new ParamRef("@p4"),
							new ParamRef("@p5"),
							new ParamRef("@p6"),
							new ParamRef("@p7"),
							new ParamRef("@p8"),
							new ParamRef("@p9"),
							new ParamRef("@p10"),
							new ParamRef("@p11"),
							new ParamRef("@p12"),
							new ParamRef("@p13"),
							new ParamRef("@p14"),
							new ParamRef("@p15"),
							new ParamRef("@p16"),
							new ParamRef("@p17"),
							versionColumn,
							editionColumn });
		}

		/**
		 * Gets the procedure parameters query.
		 */
		public QueryExecution getParamQuery(String cat, String schema, String procName) {
			// Each non-null argument adds an equality with a named parameter, and buildParams
			// keeps only the parameters the final condition references, in condition order.
			// Example: cat "db1" and procName "p" give CatalogName = @CatalogName AND
			// ProcedureName = @ProcedureName, with those two parameters.
			SelectBuilder select = new SelectBuilder(null);

			select.setFrom(this.selectQuery.getTable());
			select.setColumns(this.selectQuery.getColumns());

			ParameterList params = new ParameterList();
			List<Expression> filters = new ArrayList<Expression>();

			if (cat != null) {
				filters.add(new Condition(new ColumnRef("CatalogName"), Operator.EQUAL, new ParamRef("@CatalogName")));
				params.add(new SqlParameter("CatalogName", cat));
			}

			if (schema != null) {
				filters.add(new Condition(new ColumnRef("SchemaName"), Operator.EQUAL, new ParamRef("@SchemaName")));
				params.add(new SqlParameter("SchemaName", schema));
			}

			if (procName != null) {
				filters.add(new Condition(new ColumnRef("ProcedureName"), Operator.EQUAL, new ParamRef("@ProcedureName")));
				params.add(new SqlParameter("ProcedureName", procName));
			}

			// With every argument null, no WHERE is set and all cached parameters are returned.
			if (filters.size() > 0)
				select.setWhere(ConditionUtil.and(filters, LogicalOperator.And));

			select.setOrderBy(this.selectQuery.getOrderBy());

			QueryDescriptor query = new QueryDescriptor(select);
			return new QueryExecution(query, super.buildParams(select, params));
		}

		/**
		 * Creates the delete command.
		 */
		public QueryExecution getParamDelete(String cat, String schema, String procName) {
			// Filter values are bound as literal parameters, so the command runs with an empty
			// parameter list; a null argument simply drops its condition.
			DeleteBuilder deleteCmd = new DeleteBuilder(null);
			deleteCmd.setFrom(this.deleteCommand.getTable());

			List<Expression> list = new ArrayList<Expression>();
			list.add(this.deleteCommand.getCondition());

			if (cat != null)
				list.add(new Condition(new ColumnRef("CatalogName"), Operator.EQUAL, new ParamRef(SqlType.STRING, cat)));

			if (schema != null)
				list.add(new Condition(new ColumnRef("SchemaName"), Operator.EQUAL, new ParamRef(SqlType.STRING, schema)));

			if (procName != null)
				list.add(new Condition(new ColumnRef("ProcedureName"), Operator.EQUAL, new ParamRef(SqlType.STRING, procName)));

			deleteCmd.setWhere(ConditionUtil.and(list, LogicalOperator.And));

			return new QueryExecution(new QueryDescriptor(deleteCmd), new ParameterList());
		}

		/**
		 * Gets the add all params command.
		 */
		public QueryDescriptor getInsertAll() {
			return new QueryDescriptor(insertCommand);
		}

		/**
		 * Reads the parameter result.
		 */
		public ProcedureParamInfo[] readParams(ResultReader rs) throws Exception {
			// Unlike the column and index readers, every cell goes through the default-aware
			// helpers. A null Ordinal becomes 0, a null DataType Types.VARCHAR, null size and
			// precision 255, a null IsNullable true and a null IsRequired false.
			ParamCollector collector = new ParamCollector();
			ValueCodec codec = new ValueCodec();

			boolean cacheTested = false;
			while (rs.next()) {
				if (!cacheTested) {
					super.checkNotExpired(rs.getValue(16, Types.TIMESTAMP));

					cacheTested = true;
				}

				int index = readInt(rs, 0, 0);
				String id = readString(rs, 1, null);

				String cat = readString(rs, 2, null);
				String schema = readString(rs, 3, null);
				String procName = readString(rs, 4, null);

				String paramName = readString(rs, 5, null);
				int paramType = readInt(rs, 6, 0);
				int dataType = readInt(rs, 7, Types.VARCHAR);

				int size = readInt(rs, 8, 255);
				int precision = readInt(rs, 9, 255);
				int scale = readInt(rs, 10, 0);

				boolean isNullable = readBoolean(rs, 11, true);
				boolean isRequired = readBoolean(rs, 12, false);
				String dataTypeName = readString(rs, 13, null);

				String desc = readString(rs, 14, null);
				String props = readString(rs, 15, null);

				collector.add(new ProcedureParamInfo(index, id,
						cat,
						schema,
						procName,
						paramName,
						paramType,
						dataType,
						size,
						precision,
						scale,
						isNullable,
						isRequired,
						dataTypeName,
						desc,
						codec.decode(props)));
			}

			return collector.toArray();
		}
	}

	/**
	 * Represents the table's column table instance.
	 */
	class ColumnTable extends BaseTable {
		/**
		 * These fields are protected so that IndexTable, which skips this class's own constructor,
		 * can assign its templates to the same fields the inherited query methods read.
		 */
		protected SelectBuilder selectQuery;
		protected DeleteBuilder deleteCommand;
		protected InsertBuilder insertCommand;

		/**
		 * Constructor.
		 */
		protected ColumnTable() {
		}

		/**
		 * Constructor.
		 */
		public ColumnTable(TableRef tableRef) {
			// Twenty-six columns are declared. The insert below writes 23 of them, leaving out
			// Index, DataTypeName and TableType, and the select returns 23 in the order
			// readColumns reads, with CreateTime at position 20.
			this.initTable(tableRef, 26);

			super.columns.add(super.newColumnInfo("Index", "INTEGER", "10"));
			super.columns.add(super.newColumnInfo("Ordinal", "INTEGER", "10"));
			super.columns.add(super.newColumnInfo("CatalogName", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("SchemaName", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("TableName", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("ColumnName", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("ColumnSize", "INTEGER", "10"));
			super.columns.add(super.newColumnInfo("Precision", "INTEGER", "10"));
			super.columns.add(super.newColumnInfo("Scale", "INTEGER", "10"));
			super.columns.add(super.newColumnInfo("DataType", "INTEGER", "10"));
			super.columns.add(super.newColumnInfo("BinaryDataType", "INTEGER", "10"));
			super.columns.add(super.newColumnInfo("IsDbGenerated", "BIT", "5"));
			super.columns.add(super.newColumnInfo("IsOwnedByDB", "BIT", "512"));
			super.columns.add(super.newColumnInfo("IsHidden", "BIT", "5"));
			super.columns.add(super.newColumnInfo("IsNullable", "BIT", "5"));
			super.columns.add(super.newColumnInfo("IsReadonly", "BIT", "5"));
			super.columns.add(super.newColumnInfo("IsKey", "BIT", "5"));
			super.columns.add(super.newColumnInfo("IsAutoIncrement", "BIT", "5"));
			super.columns.add(super.newColumnInfo("DataTypeName", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("Description", "TEXT", "5000"));
			super.columns.add(super.newColumnInfo("Reference", "VARCHAR", "2000"));
			super.columns.add(super.newColumnInfo("ExtraInfo", "TEXT", "5000"));
			super.columns.add(super.newColumnInfo("TableType", "VARCHAR", "50"));
			super.columns.add(super.newColumnInfo("CreateTime", "TIMESTAMP", null));
			super.columns.add(super.newColumnInfo("Version", "VARCHAR", "50"));
			super.columns.add(super.newColumnInfo("Edition", "VARCHAR", "50"));

			// No order columns are given, so buildSelectQuery sets no ORDER BY on this template.
			this.selectQuery = buildSelectQuery(new String[] { "Ordinal",
					"CatalogName",
					"SchemaName",
					"TableName",
					"ColumnName",
					"ColumnSize",
					"Precision",
					"Scale",
					"DataType",
					"BinaryDataType",
					"IsDbGenerated",
					"IsOwnedByDB",
					"IsHidden",
					"IsNullable",
					"IsReadonly",
					"IsKey",
					"IsAutoIncrement",
					"Description",
					"Reference",
					"ExtraInfo",
					"CreateTime",
					"Version",
					"Edition" },
					null,
					null,
					null);

			this.deleteCommand = super.buildDeleteQuery(null, null);
			this.insertCommand = super.buildInsertCommand(new String[] { "Ordinal",
					"CatalogName",
					"SchemaName",
					"TableName",
					"ColumnName",
					"ColumnSize",
					"Precision",
					"Scale",
					"DataType",
					"BinaryDataType",
					"IsDbGenerated",
					"IsOwnedByDB",
					"IsHidden",
					"IsNullable",
					"IsReadonly",
					"IsKey",
					"IsAutoIncrement",
					"Description",
					"Reference",
					"ExtraInfo",
					"CreateTime",
					"Version",
					"Edition" },
					new Object[] { new ParamRef("@p0"),
							new ParamRef("@p1"),
							new ParamRef("@p2"),
							new ParamRef("@p3"),
							new ParamRef("@p4"),
							new ParamRef("@p5"),
							new ParamRef("@p6"),
							new ParamRef("@p7"),
							new ParamRef("@p8"),
							new ParamRef("@p9"),
							new ParamRef("@p10"),
							new ParamRef("@p11"),
							new ParamRef("@p12"),
							new ParamRef("@p13"),
							new ParamRef("@p14"),
							new ParamRef("@p15"),
							new ParamRef("@p16"),
							new ParamRef("@p17"),
							new ParamRef("@p18"),
							new ParamRef("@p19"),
							new ParamRef("@p20"),
							versionColumn,
							editionColumn });

		}

		/**
		 * Creates the select command.
		 */
		public QueryExecution getSelectQuery(String cat, String schema, String table) {
			// Each non-null argument adds an equality on CatalogName, SchemaName or TableName
			// through a named parameter. IndexTable uses this same method against its own
			// template.
			SelectBuilder select = new SelectBuilder(null);

			select.setFrom(this.selectQuery.getTable());
			select.setColumns(this.selectQuery.getColumns());

			ParameterList params = new ParameterList();
			List<Expression> filters = new ArrayList<Expression>();

			if (cat != null) {
				filters.add(new Condition(new ColumnRef("CatalogName"), Operator.EQUAL, new ParamRef("@CatalogName")));
				params.add(new SqlParameter("CatalogName", cat));
			}

			if (schema != null) {
				filters.add(new Condition(new ColumnRef("SchemaName"), Operator.EQUAL, new ParamRef("@SchemaName")));
				params.add(new SqlParameter("SchemaName", schema));
			}

			if (table != null) {
				filters.add(new Condition(new ColumnRef("TableName"), Operator.EQUAL, new ParamRef("@TableName")));
				params.add(new SqlParameter("TableName", table));
			}

			if (filters.size() > 0)
				select.setWhere(ConditionUtil.and(filters, LogicalOperator.And));

			select.setOrderBy(this.selectQuery.getOrderBy());

			QueryDescriptor query = new QueryDescriptor(select);
			return new QueryExecution(query, super.buildParams(select, params));
		}

		/**
		 * Creates the delete command.
		 */
		public QueryExecution getDeleteQuery(String cat, String schema, String table) {
			// Starts from the delete template's condition, then adds a literal-valued equality for
			// each non-null argument. Both this table and IndexTable build their delete template
			// without filters.
			DeleteBuilder deleteCmd = new DeleteBuilder(null);

			deleteCmd.setFrom(this.deleteCommand.getTable());

			List<Expression> filter = new ArrayList<Expression>();
			filter.add(this.deleteCommand.getCondition());

			if (cat != null) {
				filter.add(new Condition(new ColumnRef("CatalogName"), Operator.EQUAL, new ParamRef(SqlType.STRING, cat)));
			}

			if (schema != null) {
				filter.add(new Condition(new ColumnRef("SchemaName"), Operator.EQUAL, new ParamRef(SqlType.STRING, schema)));
			}

			if (table != null) {
				filter.add(new Condition(new ColumnRef("TableName"), Operator.EQUAL, new ParamRef(SqlType.STRING, table)));
			}

			deleteCmd.setWhere(ConditionUtil.and(filter, LogicalOperator.And));

			return new QueryExecution(new QueryDescriptor(deleteCmd), new ParameterList());
		}

		/**
		 * Gets the insert command.
		 */
		public QueryDescriptor getInsertCommand() {
			return new QueryDescriptor(this.insertCommand);
		}

		/**
		 * Reads the column metadata from result reader.
		 */
		public ColumnMetadata[] readColumns(ResultReader rs) throws Exception {
			// Checks expiry on the first row only, then maps positions 0 to 19 into
			// ColumnMetadata. Numeric and flag cells are unboxed directly, so each must be
			// non-null. The returned array is never null and is empty when no rows match.
			List<ColumnMetadata> list = new ArrayList<ColumnMetadata>();
			ValueCodec codec = new ValueCodec();

			boolean cacheTested = false;
			while (rs.next()) {
				if (!cacheTested) {
					super.checkNotExpired(rs.getValue(20, Types.TIMESTAMP));

					cacheTested = true;
				}

				int index = (Integer) rs.getValue(0, Types.INTEGER);
				String catalog = (String) rs.getValue(1, Types.VARCHAR);
				String schema = (String) rs.getValue(2, Types.VARCHAR);
				String table = (String) rs.getValue(3, Types.VARCHAR);
				String name = (String) rs.getValue(4, Types.VARCHAR);

				int size = (Integer) rs.getValue(5, Types.INTEGER);
				int precision = (Integer) rs.getValue(6, Types.INTEGER);
				int scale = (Integer) rs.getValue(7, Types.INTEGER);

				int dataType = (Integer) rs.getValue(8, Types.INTEGER);
				int binaryDataType = (Integer) rs.getValue(9, Types.INTEGER);

				boolean isDbGenerated = (Boolean) rs.getValue(10, Types.BOOLEAN);
				boolean isOwnedByDb = (Boolean) rs.getValue(11, Types.BOOLEAN);
				boolean isHidden = (Boolean) rs.getValue(12, Types.BOOLEAN);
				boolean isNullable = (Boolean) rs.getValue(13, Types.BOOLEAN);

				boolean isReadonly = (Boolean) rs.getValue(14, Types.BOOLEAN);
				boolean isKey = (Boolean) rs.getValue(15, Types.BOOLEAN);

				boolean isIdentity = (Boolean) rs.getValue(16, Types.BOOLEAN);
				String desc = (String) rs.getValue(17, Types.VARCHAR);
				String reference = (String) rs.getValue(18, Types.VARCHAR);
				String props = (String) rs.getValue(19, Types.VARCHAR);

				list.add(new ColumnMetadata(index, catalog, schema, table, name,
						dataType, binaryDataType, size, precision, scale, isDbGenerated, isOwnedByDb, isHidden, isNullable,
						isReadonly, isKey, isIdentity, desc, reference, codec.decode(props)));
			}

			return list.toArray(new ColumnMetadata[list.size()]);
		}
	}

	/**
	 * The object table which keeps catalogs, schemas, tables and procedures.
	 */
	class ObjectTable extends BaseTable {
		/**
		 * One physical table holds catalogs, schemas, tables and procedures, told apart by the
		 * ObjectType column. Each kind has its own select, delete and insert template, each
		 * filtered or stamped with its ObjectType literal.
		 */
		private final SelectBuilder catalogQuery;
		private final SelectBuilder schemaQuery;
		private final SelectBuilder tableQuery;
		private final SelectBuilder procedureQuery;
		private final DeleteBuilder catalogDelete;
		private final DeleteBuilder schemaDelete;
		private final DeleteBuilder tableDelete;
		private final DeleteBuilder procedureDelete;
		private final InsertBuilder catalogInsert;
		private final InsertBuilder schemaInsert;
		private final InsertBuilder tableInsert;
		private final InsertBuilder procedureInsert;

		/**
		 * Constructor.
		 */
		public ObjectTable(TableRef tableRef) {
			// Fourteen columns are declared. Description is filled only for procedures, and Type,
			// Properties, Remark and IsHidden only for tables.
			this.initTable(tableRef, 14);

			super.columns.add(super.newColumnInfo("Index", "INTEGER", "10"));
			super.columns.add(super.newColumnInfo("CatalogName", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("SchemaName", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("Name", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("Type", "VARCHAR", "50"));
			super.columns.add(super.newColumnInfo("Properties", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("Remark", "TEXT", "5000"));
			super.columns.add(super.newColumnInfo("IsHidden", "BIT", "5"));
			super.columns.add(super.newColumnInfo("Description", "TEXT", "5000"));
			super.columns.add(super.newColumnInfo("ExtraInfo", "TEXT", "5000"));
			super.columns.add(super.newColumnInfo("ObjectType", "VARCHAR", "50"));
			super.columns.add(super.newColumnInfo("CreateTime", "TIMESTAMP", null));
			super.columns.add(super.newColumnInfo("Version", "VARCHAR", "50"));
			super.columns.add(super.newColumnInfo("Edition", "VARCHAR", "50"));

			// Catalog Query
			catalogQuery = this.buildSelectQuery(new String[] { "CreateTime", "Name", "ExtraInfo", "ObjectType" }, new String[] { "ObjectType" }, new String[] { "CATALOG" }, new String[] { "Index" });
			// Each select lists CreateTime first, which is why every reader in this class checks
			// expiry at position 0. The literal ObjectType in each insert is bound as a string, so
			// callers supply only the p parameters.
			catalogDelete = buildDeleteQuery(new String[] { "ObjectType" }, new String[] { "CATALOG" });
			catalogInsert = this.buildInsertCommand(new String[] { "Index", "Name", "ExtraInfo", "ObjectType", "CreateTime", "Version", "Edition" },
					new Object[] { new ParamRef("@p0"), new ParamRef("@p1"), new ParamRef("@p2"), "CATALOG", new ParamRef("@p3"), versionColumn, editionColumn });

			// Schema Query
			schemaQuery = this.buildSelectQuery(new String[] { "CreateTime", "CatalogName", "Name", "ExtraInfo", "ObjectType" }, new String[] { "ObjectType" }, new String[] { "SCHEMA" }, new String[] { "Index" });
			schemaDelete = this.buildDeleteQuery(new String[] { "ObjectType" }, new String[] { "SCHEMA" });
			schemaInsert = this.buildInsertCommand(new String[] { "Index", "CatalogName", "Name", "ExtraInfo", "ObjectType", "CreateTime", "Version", "Edition" },
					new Object[] { new ParamRef("@p0"), new ParamRef("@p1"), new ParamRef("@p2"), new ParamRef("@p3"), "SCHEMA", new ParamRef("@p4"), versionColumn, editionColumn });

			// Table Query
			tableQuery = this.buildSelectQuery(new String[] { "CreateTime", "CatalogName", "SchemaName", "Name", "Type", "Properties", "Remark", "IsHidden", "ExtraInfo", "ObjectType" }, new String[] { "ObjectType" }, new Object[] { "TABLE" }, new String[] { "Index" });
			tableDelete = this.buildDeleteQuery(new String[] { "ObjectType" }, new Object[] { "TABLE" });
			tableInsert = this.buildInsertCommand(new String[] { "Index", "CatalogName", "SchemaName", "Name", "Type", "Properties", "Remark", "IsHidden", "ExtraInfo", "ObjectType", "CreateTime", "Version", "Edition" },
					new Object[] { new ParamRef("@p0"), new ParamRef("@p1"), new ParamRef("@p2"), new ParamRef("@p3"), new ParamRef("@p4"), new ParamRef("@p5"), new ParamRef("@p6"), new ParamRef("@p7"), new ParamRef("@p8"), "TABLE", new ParamRef("@p9"), versionColumn, editionColumn });

			// Procedure Query
			procedureQuery = this.buildSelectQuery(new String[] { "CreateTime", "CatalogName", "SchemaName", "Name", "Type", "Description", "ExtraInfo" }, new String[] { "ObjectType" }, new Object[] { "PROCEDURE" }, new String[] { "Index" });
			procedureDelete = this.buildDeleteQuery(new String[] { "ObjectType" }, new Object[] { "PROCEDURE" });
			procedureInsert = this.buildInsertCommand(new String[] { "Index", "CatalogName", "SchemaName", "Name", "Type", "Description", "ExtraInfo", "ObjectType", "CreateTime", "Version", "Edition" },
					new Object[] { new ParamRef("@p0"), new ParamRef("@p1"), new ParamRef("@p2"), new ParamRef("@p3"), new ParamRef("@p4"), new ParamRef("@p5"), new ParamRef("@p6"), "PROCEDURE", new ParamRef("@p7"), versionColumn, editionColumn });
		}

		/**
		 * Gets the select all catalogs command.
		 */
		public QueryExecution newCatalogQuery() {
			// The catalog template already carries its ObjectType filter as a literal, so no
			// parameters are needed.
			return new QueryExecution(new QueryDescriptor(this.catalogQuery), new ParameterList(0));
		}

		/**
		 * Creates the select schemas of the catalog command.
		 */
		public QueryExecution getSchemaQuery(String cat) {
			// Combines the template's ObjectType = SCHEMA condition with an optional CatalogName =
			// @CatalogName, whose value buildParams picks out of the parameter list.
			SelectBuilder select = new SelectBuilder(null);
			select.setFrom(this.schemaQuery.getTable());
			select.setColumns(this.schemaQuery.getColumns());

			ParameterList params = new ParameterList();
			List<Expression> filter = new ArrayList<Expression>();

			if (this.schemaQuery.getCondition() != null)
				filter.add(this.schemaQuery.getCondition());

			if (cat != null) {
				filter.add(new Condition(new ColumnRef("CatalogName"), Operator.EQUAL, new ParamRef("@CatalogName")));
				params.add(new SqlParameter("CatalogName", cat));
			}

			select.setWhere(ConditionUtil.and(filter, LogicalOperator.And));

			select.setOrderBy(this.schemaQuery.getOrderBy());

			QueryDescriptor query = new QueryDescriptor(select);
			return new QueryExecution(query, super.buildParams(select, params));
		}

		/**
		 * Creates the select table command.
		 */
		public QueryExecution getTableQuery(String cat, String schema, String table, String[] types) {
			// Adds optional equality filters and a type filter: one type becomes Type = @Type, and
			// several become Type IN (@Type0, @Type1, ...). Example: types TABLE and VIEW add
			// parameters Type0 = TABLE and Type1 = VIEW, which the IN list references and
			// buildParams collects in that order.
			SelectBuilder select = new SelectBuilder(null);

			select.setFrom(this.tableQuery.getTable());
			select.setColumns(this.tableQuery.getColumns());

			ParameterList params = new ParameterList();

			List<Expression> list = new ArrayList<Expression>();
			list.add(this.tableQuery.getCondition());

			if (cat != null) {
				list.add(new Condition(new ColumnRef("CatalogName"), Operator.EQUAL, new ParamRef("@CatalogName")));
				params.add(new SqlParameter("CatalogName", cat));
			}

			if (schema != null) {
				list.add(new Condition(new ColumnRef("SchemaName"), Operator.EQUAL, new ParamRef("@SchemaName")));
				params.add(new SqlParameter("SchemaName", schema));
			}

			if (table != null) {
				list.add(new Condition(new ColumnRef("Name"), Operator.EQUAL, new ParamRef("@Name")));
				params.add(new SqlParameter("Name", table));
			}

			if (types != null && types.length != 0) {
				if (types.length == 1) {
					list.add(new Condition(new ColumnRef("Type"), Operator.EQUAL, new ParamRef("@Type")));
					params.add(new SqlParameter("Type", types[0]));
				} else {
					Expression[] items = new Expression[types.length];
					for (int i = 0; i < types.length; i++) {
						items[i] = new ParamRef("@Type" + i);
						params.add(new SqlParameter("Type" + i, types[i]));
					}
					list.add(new Condition(new ColumnRef("Type"), Operator.IN, new ListExpression(items)));
				}
			}

			select.setWhere(ConditionUtil.and(list, LogicalOperator.And));

			select.setOrderBy(this.tableQuery.getOrderBy());

			QueryDescriptor query = new QueryDescriptor(select);
			return new QueryExecution(query, super.buildParams(select, params));
		}

		/**
		 * Creates the select stored procedure command.
		 */
		public QueryExecution getProcedureQuery(String cat, String schema, String procName) {
			// Unlike the other selects, this one binds filter values as literal parameters, so the
			// execution carries an empty parameter list.
			SelectBuilder select = new SelectBuilder(null);

			select.setFrom(this.procedureQuery.getTable());
			select.setColumns(this.procedureQuery.getColumns());

			List<Expression> filters = new ArrayList<Expression>();
			filters.add(this.procedureQuery.getCondition());

			if (cat != null) {
				filters.add(new Condition(new ColumnRef("CatalogName"), Operator.EQUAL, new ParamRef(SqlType.STRING, cat)));
			}

			if (schema != null) {
				filters.add(new Condition(new ColumnRef("SchemaName"), Operator.EQUAL, new ParamRef(SqlType.STRING, schema)));
			}

			if (procName != null) {
				filters.add(new Condition(new ColumnRef("Name"), Operator.EQUAL, new ParamRef(SqlType.STRING, procName)));
			}

			select.setWhere(ConditionUtil.and(filters, LogicalOperator.And));

			select.setOrderBy(this.procedureQuery.getOrderBy());

			return new QueryExecution(new QueryDescriptor(select), new ParameterList(0));
		}

		/**
		 * Creates the delete all catalogs command.
		 */
		public QueryExecution getCatalogDeleteAll() {
			QueryDescriptor delete = new QueryDescriptor(this.catalogDelete);
			return new QueryExecution(delete, new ParameterList());
		}

		/**
		 * Creates the delete all schemas in the catalog command.
		 */
		public QueryExecution newSchemaDelete(String cat) {
			// A null catalog leaves only the ObjectType filter, which deletes every cached schema.
			DeleteBuilder deleteCmd = new DeleteBuilder(null);
			deleteCmd.setFrom(this.schemaDelete.getTable());

			List<Expression> list = new ArrayList<Expression>();
			list.add(this.schemaDelete.getCondition());

			if (cat != null)
				list.add(new Condition(new ColumnRef("CatalogName"), Operator.EQUAL, new ParamRef(SqlType.STRING, cat)));

			deleteCmd.setWhere(ConditionUtil.and(list, LogicalOperator.And));

			return new QueryExecution(new QueryDescriptor(deleteCmd), new ParameterList());
		}

		/**
		 * Creates the delete table command.
		 */
		public QueryExecution getTableDelete(String cat, String schema, String table, String[] types) {
			// Builds the same filter shape as getTableQuery but with literal values: the type
			// filter first, then catalog, schema and name, each only when given.
			DeleteBuilder deleteCmd = new DeleteBuilder(null);
			deleteCmd.setFrom(this.tableDelete.getTable());

			List<Expression> filter = new ArrayList<Expression>();
			filter.add(this.tableDelete.getCondition());

			if (types != null && types.length != 0) {
				if (types.length == 1) {
					filter.add(new Condition(new ColumnRef("Type"), Operator.EQUAL, new ParamRef(SqlType.STRING, types[0])));
				} else {
					Expression[] items = new Expression[types.length];
					for (int i = 0; i < types.length; i++) {
						items[i] = new ParamRef(SqlType.STRING, types[i]);
					}
					ListExpression typeList = new ListExpression(items);
					filter.add(new Condition(new ColumnRef("Type"), Operator.IN, typeList));
				}
			}

			if (cat != null) {
				filter.add(new Condition(new ColumnRef("CatalogName"), Operator.EQUAL, new ParamRef(SqlType.STRING, cat)));
			}

			if (schema != null) {
				filter.add(new Condition(new ColumnRef("SchemaName"), Operator.EQUAL, new ParamRef(SqlType.STRING, schema)));
			}

			if (table != null) {
				filter.add(new Condition(new ColumnRef("Name"), Operator.EQUAL, new ParamRef(SqlType.STRING, table)));
			}

			deleteCmd.setWhere(ConditionUtil.and(filter, LogicalOperator.And));

			return new QueryExecution(new QueryDescriptor(deleteCmd), new ParameterList());
		}

		/**
		 * The stored procedure delete command.
		 */
		public QueryExecution getProcedureDelete(String cat, String schema, String procName) {
			// Narrows the ObjectType = PROCEDURE delete by each non-null argument; with all three
			// null it removes every cached procedure.
			DeleteBuilder deleteCmd = new DeleteBuilder(null);
			deleteCmd.setFrom(this.procedureDelete.getTable());

			List<Expression> filters = new ArrayList<Expression>();
			filters.add(this.procedureDelete.getCondition());

			if (cat != null) {
				filters.add(new Condition(new ColumnRef("CatalogName"), Operator.EQUAL, new ParamRef(SqlType.STRING, cat)));
			}

			if (schema != null) {
				filters.add(new Condition(new ColumnRef("SchemaName"), Operator.EQUAL, new ParamRef(SqlType.STRING, schema)));
			}

			if (procName != null) {
				filters.add(new Condition(new ColumnRef("Name"), Operator.EQUAL, new ParamRef(SqlType.STRING, procName)));
			}

			deleteCmd.setWhere(ConditionUtil.and(filters, LogicalOperator.And));

			return new QueryExecution(new QueryDescriptor(deleteCmd), new ParameterList());
		}

		/**
		 * Gets the add all catalogs command.
		 */
		public QueryDescriptor getCatalogInsertAll() {
			return new QueryDescriptor(this.catalogInsert);
		}

		/**
		 * Gets the schema inserts all command.
		 */
		public QueryDescriptor getSchemaInsertAll() {
			return new QueryDescriptor(this.schemaInsert);
		}

		/**
		 * Gets the table insert command.
		 */
		public QueryDescriptor getTableInsertAll() {
			return new QueryDescriptor(this.tableInsert);
		}

		/**
		 * Gets the insert all procedure command.
		 */
		public QueryDescriptor getProcedureInsertAll() {
			return new QueryDescriptor(this.procedureInsert);
		}

		/**
		 * Reads the catalogs result.
		 */
		public CatalogInfo[] readCatalogs(ResultReader rs) throws Exception {
			// Reads CreateTime at 0, Name at 1 and ExtraInfo at 2, as laid out by catalogQuery;
			// the ObjectType selected at 3 is not read.
			List<CatalogInfo> list = new ArrayList<CatalogInfo>();
			ValueCodec codec = new ValueCodec();

			boolean cacheTested = false;
			while (rs.next()) {
				if (!cacheTested) {
					super.checkNotExpired(rs.getValue(0, Types.TIMESTAMP));

					cacheTested = true;
				}

				String cat = (String) rs.getValue(1, Types.VARCHAR);
				String extra = (String) rs.getValue(2, Types.VARCHAR);

				list.add(new CatalogInfo(cat, codec.decode(extra)));
			}

			return list.toArray(new CatalogInfo[list.size()]);
		}

		/**
		 * Reads the schemas result.
		 */
		public SchemaInfo[] readSchemas(ResultReader rs) throws Exception {
			// Positions follow schemaQuery: CreateTime at 0, CatalogName at 1, Name at 2 and
			// ExtraInfo at 3.
			List<SchemaInfo> list = new ArrayList<SchemaInfo>();
			ValueCodec codec = new ValueCodec();

			boolean cacheTested = false;
			while (rs.next()) {
				if (!cacheTested) {
					super.checkNotExpired(rs.getValue(0, Types.TIMESTAMP));

					cacheTested = true;
				}

				String catalog = (String) rs.getValue(1, Types.VARCHAR);
				String name = (String) rs.getValue(2, Types.VARCHAR);
				String extra = (String) rs.getValue(3, Types.VARCHAR);

				list.add(new SchemaInfo(catalog, name, codec.decode(extra)));
			}

			return list.toArray(new SchemaInfo[list.size()]);
		}

		/**
		 * Reads the tables result.
		 */
		public MailChimpListInfo[] readTables(ResultReader rs) throws Exception {
			// Positions follow tableQuery, from CreateTime at 0 through ExtraInfo at 8. IsHidden
			// is unboxed directly and must be non-null.
			List<MailChimpListInfo> list = new ArrayList<MailChimpListInfo>();
			ValueCodec codec = new ValueCodec();

			boolean cacheTested = false;
			while (rs.next()) {
				if (!cacheTested) {
					super.checkNotExpired(rs.getValue(0, Types.TIMESTAMP));

					cacheTested = true;
				}

				String cat = (String) rs.getValue(1, Types.VARCHAR);
				String schema = (String) rs.getValue(2, Types.VARCHAR);
				String name = (String) rs.getValue(3, Types.VARCHAR);
				String type = (String) rs.getValue(4, Types.VARCHAR);

				String props = (String) rs.getValue(5, Types.VARCHAR);
				String remark = (String) rs.getValue(6, Types.VARCHAR);

				boolean hidden = (Boolean) rs.getValue(7, Types.BOOLEAN);
				String extra = (String) rs.getValue(8, Types.VARCHAR);

				list.add(new MailChimpListInfo(cat, schema, name, type, props, remark, hidden, codec.decode(extra)));
			}

			return list.toArray(new MailChimpListInfo[list.size()]);
		}

		/**
		 * Reads the procedure result.
		 */
		public ProcedureInfo[] readProcedures(ResultReader rs) throws Exception {
			// Positions follow procedureQuery: CreateTime at 0, then catalog, schema, name, type,
			// description and ExtraInfo.
			List<ProcedureInfo> list = new ArrayList<ProcedureInfo>();
			ValueCodec codec = new ValueCodec();

			boolean cacheTested = false;
			while (rs.next()) {
				if (!cacheTested) {
					super.checkNotExpired(rs.getValue(0, Types.TIMESTAMP));

					cacheTested = true;
				}

				String cat = (String) rs.getValue(1, Types.VARCHAR);
				String schema = (String) rs.getValue(2, Types.VARCHAR);
				String name = (String) rs.getValue(3, Types.VARCHAR);

				String type = (String) rs.getValue(4, Types.VARCHAR);
				String desc = (String) rs.getValue(5, Types.VARCHAR);
				String props = (String) rs.getValue(6, Types.VARCHAR);

				list.add(new ProcedureInfo(cat, schema, name, type, desc, codec.decode(props)));
			}

			return list.toArray(new ProcedureInfo[list.size()]);
		}
	}

	/**
	 * Represents the status table which records whether an object kind is cached
	 * ("F") or cached as empty ("E").
	 */
	class StatusTable extends BaseTable {
		/**
		 * Holds one row per cached scope. Catalog, Schema and Name locate the object, Type names
		 * the level it hangs under, and SubType names the kind of metadata. Reads and deletes
		 * treat null keys differently.
		 */
		private final SelectBuilder selectQuery;
		private final InsertBuilder insertCommand;
		private final DeleteBuilder deleteCommand;

		/**
		 * Constructor.
		 */
		public StatusTable(TableRef tableRef) {
			this.initTable(tableRef, 6);

			super.columns.add(super.newColumnInfo("Catalog", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("Schema", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("Name", "VARCHAR", "512"));
			super.columns.add(super.newColumnInfo("Type", "VARCHAR", "50"));
			super.columns.add(super.newColumnInfo("SubType", "VARCHAR", "50"));
			super.columns.add(super.newColumnInfo("Status", "VARCHAR", "5"));

			selectQuery = buildSelectQuery(new String[] { "Status" }, null, null, null);
			// Values arrive by parameter name, p0 to p5 in getStatusInsert, one per column in the
			// order listed.
			insertCommand = buildInsertCommand(new String[] { "Catalog", "Schema", "Name", "Type", "SubType", "Status" },
					new Object[] { new ParamRef("@p0"), new ParamRef("@p1"), new ParamRef("@p2"), new ParamRef("@p3"), new ParamRef("@p4"), new ParamRef("@p5"), new ParamRef("@p6") });
			deleteCommand = buildDeleteQuery(null, null);
		}

		/**
		 * Creates the insert status command.
		 */
		public QueryExecution getStatusInsert(String cat, String schema, String name, String type, String subType, String status) {
			// Null arguments are bound as null values, which is how global and higher-level rows
			// get a null Catalog, Schema or Name. Example: the global SCHEMA/PROCEDURE row stores
			// null, null, null, SCHEMA, PROCEDURE and the status.
			ParameterList params = new ParameterList(6);
			params.add(new SqlParameter("p0", cat));
			params.add(new SqlParameter("p1", schema));
			params.add(new SqlParameter("p2", name));
			params.add(new SqlParameter("p3", type));
			params.add(new SqlParameter("p4", subType));
			params.add(new SqlParameter("p5", status));
			return new QueryExecution(new QueryDescriptor(insertCommand), params);
		}

		/**
		 * Creates the delete status command.
		 */
		public QueryExecution getStatusDelete(String cat, String schema, String name, String type, List<String> subTypes) {
			// A null list means no SubType filter, so every subtype under that Type and those keys
			// is deleted.
			String[] types = null;
			if (subTypes != null) {
				types = subTypes.toArray(new String[subTypes.size()]);
			}
			return getStatusDelete(cat, schema, name, type, types);
		}

		/**
		 * Creates the delete status command.
		 */
		public QueryExecution getStatusDelete(String cat, String schema, String name, String type, String[] subTypes) {
			// Matches keys exactly: a null argument becomes IS NULL, so deleting with a null
			// catalog removes only rows stored with a null Catalog, not the rows of every catalog.
			// Several subtypes become an IN list.
			DeleteBuilder deleteCmd = new DeleteBuilder(null);
			deleteCmd.setFrom(this.deleteCommand.getTable());

			List<Expression> list = new ArrayList<Expression>();
			list.add(new Condition(new ColumnRef("Type"), Operator.EQUAL, new ParamRef(SqlType.STRING, type)));

			if (subTypes != null) {
				if (subTypes.length == 1) {
					list.add(new Condition(new ColumnRef("SubType"), Operator.EQUAL, new ParamRef(SqlType.STRING, subTypes[0])));
				} else {
					Expression[] items = new Expression[subTypes.length];
					for (int i = 0; i < subTypes.length; i++) {
						items[i] = new ParamRef(SqlType.STRING, subTypes[i]);
					}
					list.add(new Condition(new ColumnRef("SubType"), Operator.IN, new ListExpression(items)));
				}
			}

			if (cat != null) {
				list.add(new Condition(new ColumnRef("Catalog"), Operator.EQUAL, new ParamRef(SqlType.STRING, cat)));
			} else {
				list.add(new Condition(new ColumnRef("Catalog"), Operator.IS, new ParamRef(SqlNull.value())));
			}

			if (schema != null) {
				list.add(new Condition(new ColumnRef("Schema"), Operator.EQUAL, new ParamRef(SqlType.STRING, schema)));
			} else {
				list.add(new Condition(new ColumnRef("Schema"), Operator.IS, new ParamRef(SqlNull.value())));
			}

			if (name != null) {
				list.add(new Condition(new ColumnRef("Name"), Operator.EQUAL, new ParamRef(SqlType.STRING, name)));
			} else {
				list.add(new Condition(new ColumnRef("Name"), Operator.IS, new ParamRef(SqlNull.value())));
			}

			if (list.size() > 0)
				deleteCmd.setWhere(ConditionUtil.and(list, LogicalOperator.And));

			return new QueryExecution(new QueryDescriptor(deleteCmd), new ParameterList());
		}

		/**
		 * Creates the select status command; a null-valued status row matches any name.
		 */
		public QueryExecution getStatusQuery(String cat, String schema, String name, String type, String subType) {
			// A null argument matches only a null key, while a non-null one matches its value or a
			// null key. Example: catalog db1, schema null and name T1 match rows with Catalog db1
			// or null, Schema null, and Name T1 or null. A row stored with all-null keys is
			// therefore found by every scoped lookup of the same Type and SubType.
			SelectBuilder select = new SelectBuilder(null);
			select.setFrom(this.selectQuery.getTable());
			select.setColumns(this.selectQuery.getColumns());

			ParameterList params = new ParameterList();
			List<Expression> list = new ArrayList<Expression>();

			if (cat == null) {
				list.add(new Condition(new ColumnRef("Catalog"), Operator.IS, new ParamRef(SqlNull.value())));
			} else {
				list.add(new OrCondition(new Condition(new ColumnRef("Catalog"), Operator.EQUAL, new ParamRef("@Catalog")), LogicalOperator.Or,
						new Condition(new ColumnRef("Catalog"), Operator.IS, new ParamRef(SqlNull.value()))));
				params.add(new SqlParameter("Catalog", cat));
			}

			if (schema == null) {
				list.add(new Condition(new ColumnRef("Schema"), Operator.IS, new ParamRef(SqlNull.value())));
			} else {
				list.add(new OrCondition(new Condition(new ColumnRef("Schema"), Operator.EQUAL, new ParamRef("@Schema")), LogicalOperator.Or,
						new Condition(new ColumnRef("Schema"), Operator.IS, new ParamRef(SqlNull.value()))));
				params.add(new SqlParameter("Schema", schema));
			}

			if (name == null) {
				list.add(new Condition(new ColumnRef("Name"), Operator.IS, new ParamRef(SqlNull.value())));
			} else {
				list.add(new OrCondition(new Condition(new ColumnRef("Name"), Operator.EQUAL, new ParamRef("@Name")), LogicalOperator.Or,
						new Condition(new ColumnRef("Name"), Operator.IS, new ParamRef(SqlNull.value()))));
				params.add(new SqlParameter("Name", name));
			}

			list.add(new Condition(new ColumnRef("Type"), Operator.EQUAL, new ParamRef(SqlType.STRING, type)));
			list.add(new Condition(new ColumnRef("SubType"), Operator.EQUAL, new ParamRef(SqlType.STRING, subType)));

			select.setWhere(ConditionUtil.and(list, LogicalOperator.And));

			// buildParams keeps only the parameters the condition references, so a null key adds
			// none; Type and SubType are literals and need none.
			return new QueryExecution(new QueryDescriptor(select), super.buildParams(select, params));
		}
	}

	/**
	 * The base of the cache tables.
	 */
	abstract class BaseTable {
		/**
		 * The Version column's expression.
		 */
		protected final String versionColumn = AttributeUtil.value("Version");

		/**
		 * The Edition column's expression.
		 */
		protected final String editionColumn = AttributeUtil.value("Edition");

		/**
		 * The database table reference.
		 */
		protected TableRef table;

		/**
		 * The table column list.
		 */
		protected ColumnList<ColumnInfo> columns;

		/**
		 * The delete query.
		 */
		protected DeleteBuilder deleteQuery;

		/**
		 * The create table command.
		 */
		protected CreateTableBuilder createCommand;

		/**
		 * The milliseconds time to expire the cache.
		 */
		protected long expireMillis;

		/**
		 * Constructor.
		 */
		protected BaseTable() {
		}

		/**
		 * Sets the expire milliseconds value.
		 */
		public void setExpireMillis(long expireMillis) {
			// Read by checkNotExpired in every reader. createCacheTables sets it on each table
			// before any read, and a value of 0 disables expiry.
			this.expireMillis = expireMillis;
		}

		/**
		 * Gets the table reference.
		 */
		public TableRef getTable() {
			return this.table;
		}

		/**
		 * Gets the create table command.
		 */
		public QueryExecution getCreateExecution() {
			// Both executions wrap templates built in initTable. The delete has no WHERE clause
			// and removes every row, which refreshTables uses for ROOT.
			return new QueryExecution(new QueryDescriptor(this.createCommand), new ParameterList());
		}

		/**
		 * Gets the delete table command.
		 */
		public QueryExecution getDeleteExecution() {
			return new QueryExecution(new QueryDescriptor(this.deleteQuery), new ParameterList());
		}

		/**
		 * Builds a query.
		 */
		protected SelectBuilder buildSelectQuery(String[] columnNames, String[] filterNames, Object[] filterValues, String[] orderNames) {
			// String filter values become literal string parameters, and Expressions are used as
			// given; a value of any other type is skipped, which drops that filter. filterValues
			// must be at least as long as filterNames. Every order column sorts ascending.
			SelectBuilder select = new SelectBuilder(null);
			select.setFrom(this.table);

			// Add the columns
			int i;
			ColumnList cols = new ColumnList(columnNames.length);
			for (i = 0; i < columnNames.length; i++) {
				cols.add(new ColumnRef(columnNames[i]));
			}
			select.setColumns(cols);

			// Add the filter
			if ((filterNames != null) && (filterNames.length > 0)) {
				List<Expression> filters = new ArrayList<Expression>();
				for (i = 0; i < filterNames.length; i++) {
					Object obj = filterValues[i];
					if (obj instanceof String) {
						filters.add(new Condition(new ColumnRef(filterNames[i]), Operator.EQUAL, new ParamRef(SqlType.STRING, (String) obj)));
					} else if (obj instanceof Expression) {
						filters.add(new Condition(new ColumnRef(filterNames[i]), Operator.EQUAL, (Expression) obj));
					}
				}

				select.setWhere(ConditionUtil.and(filters, LogicalOperator.And));
			}

			// Add the order by
			if ((orderNames != null) && (orderNames.length > 0)) {
				ColumnList orders = new ColumnList();
				for (i = 0; i < orderNames.length; i++) {
					orders.add(new OrderByItem(new ColumnRef(orderNames[i]), SortOrder.Asc, false, false));
				}

				select.setOrderBy(orders);
			}

			return select;
		}

		/**
		 * Builds the delete command.
		 */
		protected DeleteBuilder buildDeleteQuery(String[] filterNames, Object[] filterValues) {
			// Uses the same value rules as buildSelectQuery. With no filter names no WHERE is set,
			// so the command deletes the whole table.
			DeleteBuilder deleteCmd = new DeleteBuilder(null);
			deleteCmd.setFrom(this.table);

			if ((filterNames != null) && (filterNames.length > 0)) {
				List<Expression> filters = new ArrayList<Expression>();

				for (int i = 0; i < filterNames.length; i++) {
					Object obj = filterValues[i];
					if (obj instanceof String) {
						filters.add(new Condition(new ColumnRef(filterNames[i]), Operator.EQUAL, new ParamRef(SqlType.STRING, (String) obj)));
					} else if (obj instanceof Expression) {
						filters.add(new Condition(new ColumnRef(filterNames[i]), Operator.EQUAL, (Expression) obj));
					}
				}

				deleteCmd.setWhere(ConditionUtil.and(filters, LogicalOperator.And));
			}

			return deleteCmd;
		}

		/**
		 * Builds the insert command.
		 */
		protected InsertBuilder buildInsertCommand(String[] columnNames, Object[] values) {
			// Each value becomes the column's source: null becomes SQL NULL, a String a literal
			// string, and a ParamRef is used as given. A value of any other type leaves its column
			// out of the insert. values must be at least as long as columnNames.
			InsertBuilder insertCmd = new InsertBuilder(null);
			insertCmd.setTable(this.table);

			ColumnList cols = new ColumnList(columnNames.length);
			for (int i = 0; i < columnNames.length; i++) {
				if (values[i] == null) {
					cols.add(new ColumnRef(columnNames[i], new ParamRef(SqlNull.value())));
				} else if (values[i] instanceof String) {
					cols.add(new ColumnRef(columnNames[i], new ParamRef(SqlType.STRING, (String) values[i])));
				} else if (values[i] instanceof ParamRef) {
					cols.add(new ColumnRef(columnNames[i], (ParamRef) values[i]));
				}
			}

			insertCmd.setColumns(cols);

			return insertCmd;
		}

		/**
		 * Creates the specified column definition.
		 */
		protected ColumnInfo newColumnInfo(String name, String typeName, String typeSize) {
			ColumnInfo column = new ColumnInfo();
			column.name = name;
			column.type = typeName;
			column.size = typeSize;
			return column;
		}

		/**
		 * Reads the string value.
		 */
		protected String readString(ResultReader rs, int index, String defValue) throws Exception {
			// A null cell becomes the supplied default, which lets readParams fill in absent
			// values.
			String s = (String) rs.getValue(index, Types.VARCHAR);
			if (s == null)
				return defValue;
			else
				return s;
		}

		/**
		 * Reads the boolean value.
		 */
		protected boolean readBoolean(ResultReader rs, int index, boolean defValue) throws Exception {
			// A null cell becomes the supplied default instead of failing on unboxing.
			Object obj = rs.getValue(index, Types.BOOLEAN);
			if (obj == null)
				return defValue;
			else
				return (Boolean) obj;
		}

		/**
		 * Reads the integer value.
		 */
		protected int readInt(ResultReader rs, int index, int defValue) throws Exception {
			Object obj = rs.getValue(index, Types.INTEGER);
			if (obj == null)
				return defValue;
			else
				return (Integer) obj;
		}

		/**
		 * Check if the cache is expired.
		 */
		protected void checkNotExpired(Object createTime) throws ExpiredException {
			// An expiry of 0 or less disables the check. Otherwise the cache is expired once
			// createTime plus expireMillis is earlier than now: with expireMillis 1,800,000, a row
			// stamped at 1,000,000 ms passes until the clock exceeds 2,800,000 ms. A createTime
			// that is not a DateValue, such as null, is never treated as expired.
			if (this.expireMillis <= 0L)
				return;

			if (createTime instanceof DateValue) {
				long current = DateValue.now().getMillis();
				if (((DateValue) createTime).getMillis() + this.expireMillis < current) {
					throw new ExpiredException("DbMetadataStorage", "Cache is expired.");
				}
			}
		}

		/**
		 * Builds the parameter list used by the condition of the query.
		 */
		protected ParameterList buildParams(ParamsHolder select, ParameterList ds) {
			// Returns only the parameters the condition references, in the order collectParams
			// reaches them; a builder without a condition gets an empty list.
			if ((select != null) && (select.getCondition() != null)) {
				ParameterList result = new ParameterList();
				collectParams(select.getCondition(), ds, result);
				return result;
			}

			return new ParameterList(0);
		}

		/**
		 * Collects the parameters referenced by the condition, in the order they appear.
		 */
		protected void collectParams(Expression cond, ParameterList src, ParameterList dst) {
			// Recurses into both sides of an OrCondition. For a Condition, it takes the value's
			// parameter name, drops a leading '@', and copies the first source parameter with that
			// name. ListExpression items are handled the same way, one by one. A name that matches
			// no source entry adds nothing.
			if (cond instanceof OrCondition) {
				OrCondition or = (OrCondition) cond;
				collectParams(or.getLeft(), src, dst);
				collectParams(or.getRight(), src, dst);
			} else if (cond instanceof Condition) {
				Condition c = (Condition) cond;

				if (c.getValue() instanceof ParamRef) {
					ParamRef pr = (ParamRef) c.getValue();
					String p = pr.getName();

					// "@CatalogName" becomes "CatalogName", the name under which callers add the
					// SqlParameter; an empty or null name is left unchanged.
					p = StringUtil.isEmpty(p) ? p : (p.charAt(0) == '@' ? p.substring(1) : p);
					for (int i = 0; i < src.size(); i++) {
						if (StringUtil.isEqual(p, src.get(i).getName())) {
							dst.add(src.get(i));
							break;
						}
					}
				} else if (c.getValue() instanceof ListExpression) {
					ListExpression list = (ListExpression) c.getValue();
					Expression[] items = list.getItems();
					for (int i = 0; i < items.length; i++) {
						Expression expr = items[i];
						if (expr instanceof ParamRef) {
							ParamRef pr = (ParamRef) expr;
							String p = pr.getName();

							p = StringUtil.isEmpty(p) ? p : (p.charAt(0) == '@' ? p.substring(1) : p);
							for (int j = 0; j < src.size(); j++) {
								if (StringUtil.isEqual(p, src.get(j).getName())) {
									dst.add(src.get(j));
									break;
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Inits the table.
		 */
		protected final void initTable(TableRef table, int columnCount) {
			// Must run first in each subclass constructor. It sets table before the create and
			// delete templates are built from it, and it creates the columns list that the
			// subclass fills afterwards; columnCount only sizes that list.
			this.table = table;
			this.columns = new ColumnList<ColumnInfo>(columnCount);

			this.createCommand = newCreateCommand();
			this.deleteQuery = newDeleteCommand();
		}

		/**
		 * Creates the create table command.
		 */
		private CreateTableBuilder newCreateCommand() {
			// The create command is given this.columns itself, the list the subclass fills after
			// initTable returns.
			CreateTableBuilder createCmd = new CreateTableBuilder(null);
			createCmd.setTable(this.table);
			createCmd.setColumns(this.columns);
			return createCmd;
		}

		/**
		 * Creates the delete command.
		 */
		private DeleteBuilder newDeleteCommand() {
			// No WHERE is set, so getDeleteExecution clears the entire table.
			DeleteBuilder deleteCmd = new DeleteBuilder(null);
			deleteCmd.setFrom(this.table);
			return deleteCmd;
		}
	}
}
