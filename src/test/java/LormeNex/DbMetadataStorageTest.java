/*
 * Exercises DbMetadataStorage against a fresh in-memory H2 database per test. Each test saves
 * metadata arrays, then reads them back to check order, field values and extra properties, the
 * difference between a never-saved lookup and a saved empty one, expiry, and targeted refreshes. A
 * helper opens its own JDBC connection to the same URL to inspect or alter the cache tables
 * directly, and the storage from open is disposed after every test.
 */
package LormeNex;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The metadata cache on H2, constructed as the driver constructs it.
 */
class DbMetadataStorageTest {
	private static final String C = ConnectionProperties.CATALOG;
	/**
	 * Static and bumped on each open, so every test and every parameterized run gets its own
	 * database name.
	 */
	private static int count;
	private String url;
	private DbMetadataStorage storage;

	/**
	 * Must run first in each test: it sets url and the storage field that dispose closes
	 * afterwards.
	 */
	private DbMetadataStorage open(boolean pooling, String expire) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the storage
		// and the helper's short-lived connections share the same data.
		url = "jdbc:h2:mem:cache" + count++ + ";DB_CLOSE_DELAY=-1";
		storage = create(pooling, expire);
		return storage;
	}

	/**
	 * Builds a storage on the current url without touching the storage field, so a second instance
	 * can be created and disposed on its own.
	 */
	private DbMetadataStorage create(boolean pooling, String expire) throws Exception {
		Properties props = new Properties();
		props.setProperty("CacheConnection", url);
		props.setProperty("CacheDbHasPoolingEnabled", String.valueOf(pooling));
		props.setProperty("DbCacheExpireTime", expire);
		DbMetadataStorage s = new DbMetadataStorage(new ConnectionProperties(props), null);
		s.initialize();
		return s;
	}

	@AfterEach
	void dispose() throws Exception {
		storage.dispose();
	}

	/**
	 * One extra property whose value differs per object, so each read-back check can tell whose
	 * properties came back.
	 */
	private static Hashtable<String, String> extra(String value) {
		Hashtable<String, String> extra = new Hashtable<String, String>();
		extra.put("ListId", value);
		return extra;
	}

	/**
	 * All columns share the same flags and sizes; only the index, the description suffix and the
	 * ListId value vary, matching the expected text of the column assertion.
	 */
	private static ColumnMetadata column(int i, String table, String name) {
		return new ColumnMetadata(i, C, C, table, name, Types.INTEGER, Types.INTEGER, 10, 5, 2, false, false, true, false, true, true, false, "d" + i, "Lists.Id", extra(name));
	}

	/**
	 * Only the index with i == 1 is primary, and i is also its ordinal.
	 */
	private static IndexInfo index(int i, String table, String name) {
		return new IndexInfo(C, C, table, "PK", name, true, i == 1, 3, "A", i, extra(name));
	}

	/**
	 * Returns the update count for statements that yield none, otherwise the first column of the
	 * first row, which suits the COUNT queries; parameters bind from index 1.
	 */
	private long sql(String sql, Object... args) throws Exception {
		try (Connection conn = DriverManager.getConnection(url); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			if (!ps.execute())
				return ps.getUpdateCount();
			try (ResultSet rs = ps.getResultSet()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void savesAndReadsBackEachKind(boolean pooling) throws Exception {
		open(pooling, "0");
		// A second storage initialized on the same database and disposed must leave exactly five
		// sys_metadata_ tables, neither failing nor adding more.
		create(pooling, "0").dispose();
		assertEquals(5, sql("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE 'sys_metadata_%'"));

		// Catalogs come back in saved order, B before A, and the lowercase key listid still finds
		// the ListId property; A has no extra properties.
		storage.saveCatalogs(new CatalogInfo[] { new CatalogInfo("B", extra("1")), new CatalogInfo("A", null) });
		CatalogInfo[] catalogs = storage.getCatalogs();
		assertEquals("B", catalogs[0].getName());
		assertEquals("1", catalogs[0].getProperty("listid"));
		assertEquals("A", catalogs[1].getName());

		storage.saveSchemas(C, new SchemaInfo[] { new SchemaInfo(C, "S2", extra("2")), new SchemaInfo(C, "S1", null) });
		SchemaInfo[] schemas = storage.getSchemas(C);
		assertEquals("S2 S1 2", schemas[0].getName() + " " + schemas[1].getName() + " " + schemas[0].getProperty("ListId"));

		// Saved with every filter null; later reads filter by type VIEW or by exact catalog,
		// schema and name out of this one saved listing.
		storage.saveTables(null, null, null, null, new MailChimpListInfo[] { new MailChimpListInfo(C, C, "Lists", "TABLE", "p", "r", false, extra("3")),
				new MailChimpListInfo(C, C, "Messages", "VIEW", null, null, true, null) });
		MailChimpListInfo[] tables = storage.getTables(null, null, null, null);
		assertEquals(2, tables.length);
		MailChimpListInfo t = tables[0];
		assertEquals("MailChimp MailChimp Lists TABLE p r false 3", t.getCatalog() + " " + t.getSchema() + " " + t.getName() + " " + t.getType() + " " + t.getProperties() + " "
				+ t.getRemark() + " " + t.isHidden() + " " + t.getProperty("ListId"));
		assertTrue(tables[1].isHidden());
		MailChimpListInfo[] views = storage.getTables(null, null, null, new String[] { "VIEW" });
		assertEquals("Messages", views[0].getName());
		assertEquals(1, views.length);
		assertEquals("Lists", storage.getTables(C, C, "Lists", null)[0].getName());

		storage.saveProcedures(null, null, null, new ProcedureInfo[] { new ProcedureInfo(C, C, "P2", "PROC", "d", extra("4")), new ProcedureInfo(C, C, "P1", null, null, null) });
		ProcedureInfo[] procs = storage.getProcedures(null, null, null);
		assertEquals("P2 P1 PROC d 4", procs[0].getName() + " " + procs[1].getName() + " " + procs[0].getType() + " " + procs[0].getDescription() + " " + procs[0].getProperty("ListId"));

		storage.saveColumns(null, null, "Lists", new ColumnMetadata[] { column(1, "Lists", "Id"), column(2, "Lists", "Name") });
		ColumnMetadata[] columns = storage.getColumns(null, null, "Lists");
		ColumnMetadata c = columns[1];
		assertEquals("2 Lists Name 4 10 5 2 true false true true false d2 Lists.Id Name", c.getIndex() + " " + c.getTable() + " " + c.getName() + " " + c.getType() + " "
				+ c.getSizeValue() + " " + c.getPrecisionValue() + " " + c.getScaleValue() + " " + c.isHidden() + " " + c.isNullable() + " " + c.isReadonly() + " " + c.isKey() + " "
				+ c.isAutoIncrement() + " " + c.getDescription() + " " + c.getReference() + " " + c.getProperty("ListId"));
		assertEquals("Id", columns[0].getName());
		// Campaigns columns were never saved, so they read back as null rather than empty.
		assertNull(storage.getColumns(null, null, "Campaigns"));

		// Parameters saved with index 2 first come back in that order, so reads keep the saved
		// sequence instead of sorting by index; the second one has mostly null fields.
		storage.saveProcedureColumns(null, null, "P2", new ProcedureParamInfo[] { new ProcedureParamInfo(2, "x", C, C, "P2", "@b", 1, 12, 20, 3, 1, false, true, "varchar", "d", extra("5")),
				new ProcedureParamInfo(1, null, C, C, "P2", "@a", 1, 4, 10, 0, 0, true, false, null, null, null) });
		ProcedureParamInfo[] params = storage.getProcedureColumns(null, null, "P2");
		ProcedureParamInfo p = params[0];
		assertEquals("2 x P2 @b 1 12 20 3 1 false true varchar d 5 @a", p.getIndex() + " " + p.getId() + " " + p.getProcedure() + " " + p.getName() + " " + p.getType() + " "
				+ p.getDataType() + " " + p.getSize() + " " + p.getPrecision() + " " + p.getScale() + " " + p.isNullable() + " " + p.isRequired() + " " + p.getTypeName() + " "
				+ p.getDescription() + " " + p.getProperty("ListId") + " " + params[1].getName());

		// Likewise for indexes: Name, saved first with ordinal 2, comes back first.
		storage.saveIndexes(null, null, "Lists", new IndexInfo[] { index(2, "Lists", "Name"), index(1, "Lists", "Id") });
		IndexInfo[] indexes = storage.getIndexes(null, null, "Lists");
		IndexInfo i = indexes[0];
		assertEquals("Lists PK Name true false 3 A 2 Name Id true", i.getTable() + " " + i.getIndexName() + " " + i.getColumnName() + " " + i.isUnique() + " " + i.isPrimary() + " "
				+ i.getType() + " " + i.getSortOrder() + " " + i.getOrdinal() + " " + i.getProperty("ListId") + " " + indexes[1].getColumnName() + " " + indexes[1].isPrimary());

		// Both session counts include the counting connection itself: with pooling, dispose must
		// leave only it; without pooling, the count must fall by two.
		long sessions = sql("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
		storage.dispose();
		assertEquals(pooling ? 1 : sessions - 2, sql("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
	}

	/**
	 * Null means nothing was ever saved for that lookup; an empty array means a save of zero rows.
	 */
	@Test
	void statusTellsEmptyFromNeverSaved() throws Exception {
		open(false, "0");
		assertNull(storage.getCatalogs());
		assertNull(storage.getSchemas(C));
		assertNull(storage.getTables(null, null, null, null));
		assertNull(storage.getProcedures(null, null, null));
		assertNull(storage.getColumns(null, null, "Lists"));
		assertNull(storage.getProcedureColumns(null, null, "P"));
		assertNull(storage.getIndexes(null, null, "Lists"));

		storage.saveCatalogs(new CatalogInfo[] { new CatalogInfo("A", null) });
		// The empty save replaces the earlier single catalog, so the count afterwards is 0, not 1.
		storage.saveCatalogs(new CatalogInfo[0]);
		storage.saveSchemas(C, new SchemaInfo[0]);
		storage.saveTables(null, null, null, new String[] { "TABLE" }, new MailChimpListInfo[0]);
		storage.saveProcedures(null, null, null, new ProcedureInfo[0]);
		storage.saveColumns(null, null, "Lists", new ColumnMetadata[0]);
		storage.saveProcedureColumns(null, null, "P", new ProcedureParamInfo[0]);
		storage.saveIndexes(null, null, "Lists", new IndexInfo[0]);

		assertEquals(0, storage.getCatalogs().length);
		assertEquals(0, storage.getSchemas(C).length);
		assertEquals(0, storage.getTables(null, null, null, new String[] { "TABLE" }).length);
		// VIEW has no status, so the merged status of TABLE and VIEW is unknown, in either order
		assertNull(storage.getTables(null, null, null, null));
		assertNull(storage.getTables(null, null, null, new String[] { "VIEW", "TABLE" }));
		assertEquals(0, storage.getProcedures(null, null, null).length);
		assertEquals(0, storage.getColumns(null, null, "Lists").length);
		assertEquals(0, storage.getProcedureColumns(null, null, "P").length);
		// Saving null instead of an empty array puts the procedure's columns back in the
		// never-saved state.
		storage.saveProcedureColumns(null, null, "P", null);
		assertNull(storage.getProcedureColumns(null, null, "P"));
		assertEquals(0, storage.getIndexes(null, null, "Lists").length);
		// Indexes were saved only for Lists, so another table still reads as null.
		assertNull(storage.getIndexes(null, null, "Campaigns"));

		// Once VIEW has a saved status too, the unfiltered listing is known and holds just the
		// view, since the TABLE save had no rows.
		storage.saveTables(null, null, null, new String[] { "VIEW" }, new MailChimpListInfo[] { new MailChimpListInfo(C, C, "Messages", "VIEW", null, null, false, null) });
		assertEquals("Messages", storage.getTables(null, null, null, null)[0].getName());
	}

	@Test
	void expiredRowsThrow() throws Exception {
		open(false, "1");
		storage.saveCatalogs(new CatalogInfo[] { new CatalogInfo("A", null) });
		storage.saveTables(null, null, null, null, new MailChimpListInfo[] { new MailChimpListInfo(C, C, "Lists", "TABLE", null, null, false, null) });
		storage.saveColumns(null, null, "Lists", new ColumnMetadata[] { column(1, "Lists", "Id") });
		storage.saveIndexes(null, null, "Lists", new IndexInfo[] { index(1, "Lists", "Id") });
		assertEquals(1, storage.getColumns(null, null, "Lists").length);

		// CreateTime in the three data tables is moved 61 seconds back while sys_metadata_status
		// is left alone; each getter then throws ExpiredException instead of returning rows or
		// null.
		Timestamp old = new Timestamp(System.currentTimeMillis() - 61000);
		for (String table : new String[] { "objects", "columns", "indexes" })
			sql("UPDATE \"sys_metadata_" + table + "\" SET \"CreateTime\" = ?", old);
		assertThrows(ExpiredException.class, () -> storage.getCatalogs());
		assertThrows(ExpiredException.class, () -> storage.getTables(null, null, null, null));
		assertThrows(ExpiredException.class, () -> storage.getColumns(null, null, "Lists"));
		assertThrows(ExpiredException.class, () -> storage.getIndexes(null, null, "Lists"));
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void refreshClearsWhatItNames(boolean pooling) throws Exception {
		open(pooling, "0");
		for (String table : new String[] { "T1", "T2" }) {
			// Each table gets one column and a saved but empty index list, so a refreshed entry
			// shows up as a change from empty to null.
			storage.saveColumns(null, null, table, new ColumnMetadata[] { column(1, table, "Id") });
			storage.saveIndexes(null, null, table, new IndexInfo[0]);
		}
		storage.saveCatalogs(new CatalogInfo[] { new CatalogInfo("A", null) });

		// Refreshing only COLUMNS of T1 drops its columns while its index list stays known and
		// empty.
		storage.refreshTables(null, null, "T1", "TABLE", "COLUMNS");
		assertNull(storage.getColumns(null, null, "T1"));
		assertEquals(0, storage.getIndexes(null, null, "T1").length);
		storage.refreshTables(null, null, "T1", "TABLE", "INDEXES");
		assertNull(storage.getIndexes(null, null, "T1"));
		assertEquals(1, storage.getColumns(null, null, "T2").length);

		// The * refresh clears both columns and indexes of T2, yet catalogs survive because only
		// table-level entries are named.
		storage.refreshTables(null, null, "T2", "TABLE", "*");
		assertNull(storage.getColumns(null, null, "T2"));
		assertNull(storage.getIndexes(null, null, "T2"));
		assertEquals(1, storage.getCatalogs().length);

		// refreshAll wipes everything; one query sums the rows of the status and objects tables,
		// so a single zero proves both are empty.
		storage.refreshAll();
		assertNull(storage.getCatalogs());
		assertEquals(0, sql("SELECT (SELECT COUNT(*) FROM \"sys_metadata_status\") + (SELECT COUNT(*) FROM \"sys_metadata_objects\")"));
	}
}
