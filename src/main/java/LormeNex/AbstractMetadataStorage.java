/*
 * Defines what a metadata storage must do: get and save methods for each kind of metadata, refresh
 * and dispose, and cached-value lookups. Null catalog and schema names resolve to the source's
 * single catalog and schema. Subclasses get the settings when they are constructed.
 * ConnectionProperties calls initialize right after it constructs a DbMetadataStorage. It then
 * reads tables, columns and procedures through that storage, and saves freshly loaded ones
 * whenever a read returns null or throws ExpiredException.
 */
package LormeNex;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the metadata storages: where the catalogs, schemas, tables, columns, procedures
 * and indexes of the source are kept between connections.
 */
abstract class AbstractMetadataStorage {
	protected final DatabaseContext config;
	protected LoggerProvider logger;
	/**
	 * The table types this storage reports; the list is empty until initialize fills it with TABLE
	 * and VIEW.
	 */
	protected List<String> tableTypes = new ArrayList<String>();

	protected AbstractMetadataStorage(DatabaseContext config) {
		this.config = config;
	}

	public void initialize() throws Exception {
		// Clearing first means a repeated initialize call leaves exactly TABLE and VIEW rather
		// than adding duplicates.
		tableTypes.clear();
		tableTypes.add("TABLE");
		tableTypes.add("VIEW");
	}

	/**
	 * The given catalog, or the source's one catalog for null.
	 */
	protected String getCatalogName(String catalog) {
		// Only null falls back to the CATALOG constant; an empty string is returned as given.
		return catalog != null ? catalog : ConnectionProperties.CATALOG;
	}

	/**
	 * The given schema, or the source's one schema for null.
	 */
	protected String getSchemaName(String schema) {
		// As with catalogs, only null is replaced, here by the SCHEMA constant.
		return schema != null ? schema : ConnectionProperties.SCHEMA;
	}

	public abstract void dispose() throws Exception;

	public abstract void refreshTables(String cat, String schema, String table, String objectType, String metaType) throws Exception;

	public abstract void refreshAll() throws Exception;

	public abstract CatalogInfo[] getCatalogs() throws Exception;

	public abstract SchemaInfo[] getSchemas(String catalog) throws Exception;

	public abstract MailChimpListInfo[] getTables(String catalog, String schema, String tableName, String[] types) throws Exception;

	public abstract ProcedureInfo[] getProcedures(String catalog, String schema, String procName) throws Exception;

	public abstract ColumnMetadata[] getColumns(String catalog, String schema, String tableName) throws Exception;

	public abstract ProcedureParamInfo[] getProcedureColumns(String catalog, String schema, String procName) throws Exception;

	public abstract IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception;

	public abstract void saveCatalogs(CatalogInfo[] catalogs) throws Exception;

	public abstract void saveSchemas(String catalog, SchemaInfo[] schemas) throws Exception;

	public abstract void saveTables(String catalog, String schema, String tableName, String[] types, MailChimpListInfo[] tables) throws Exception;

	public abstract void saveProcedures(String catalog, String schema, String procName, ProcedureInfo[] procedures) throws Exception;

	public abstract void saveColumns(String catalog, String schema, String table, ColumnMetadata[] columns) throws Exception;

	public abstract void saveProcedureColumns(String catalog, String schema, String procName, ProcedureParamInfo[] spParams) throws Exception;

	public abstract void saveIndexes(String catalog, String schema, String table, IndexInfo[] indexes) throws Exception;

	public abstract long getCacheVersion();

	public abstract Object getCachedValue(String key, String value, String uid, String clientVer) throws Exception;

	public abstract Object queryCachedValue(String key, String value, String uid, String clientVer) throws Exception;
}
