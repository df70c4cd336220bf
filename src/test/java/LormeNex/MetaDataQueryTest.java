/*
 * Checks the meta queries on the asys_ tables against the stub server that StubSupport starts
 * before each test and stops after it. The client-side tables are filled once in the session
 * database. Later meta queries, including ones using INDEXOF, reuse them without new HTTP
 * requests, as counted through stub.requests. APIMode=true answers the same questions from the
 * system tables using plain table names. A CacheConnection keeps the metadata in an H2 file
 * database that outlives the driver's connection and is refreshed after its expire time. The last
 * test checks the exact error message for text that parses as no statement.
 */
package LormeNex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Meta queries on the asys_ tables through JDBC, client side and in API mode, and the metadata
 * cache, against the stub.
 */
class MetaDataQueryTest extends StubSupport {
	@Test
	void fillsTheMetaTablesInTheSessionDatabase() throws Exception {
		// PseudoColumns=Tags is set, yet the check further down finds no Tags column among the
		// table columns.
		Statement st = statement(";PseudoColumns=Tags");
		List<String> tables = rows(st.executeQuery("SELECT TableName, TableType FROM asys_tables ORDER BY TableName"));
		// The 13 names mix TABLE and VIEW types and include per-list tables such as
		// ListMembers_Newsletter, which carry the seeded list name.
		assertEquals(13, tables.size());
		// Taken after the first meta query, so the final assertion proves that the later meta
		// queries send no request.
		int requests = stub.requests.size();
		assertTrue(tables.containsAll(List.of("Lists TABLE", "ListMembers_Newsletter TABLE", "ListMemberTags_Customers VIEW", "TransactionalMessages VIEW")), tables.toString());
		// Each row is name, ordinal, nullable flag, type and generated flag. Id has ordinal 1 and
		// is not nullable, while MemberCount has ordinal 12 and is nullable. ParentId matches on
		// the bracketed three-part table id.
		assertEquals(List.of("Id 1 0 varchar 0", "MemberCount 12 1 int 0"), rows(st.executeQuery(
				"SELECT ColumnName, Ordinal, IsNullable, DataType, IsDbGenerated FROM asys_tablecolumns WHERE ParentId = '[MailChimp][MailChimp][Lists]' AND ColumnName IN ('Id', 'MemberCount')")));
		assertEquals(List.of(), rows(st.executeQuery("SELECT ColumnName FROM asys_tablecolumns WHERE ColumnName = 'Tags'")));
		// ListMembers yields two primary key rows and one foreign key row, in that order.
		assertEquals(List.of("PRIMARY KEY", "PRIMARY KEY", "FOREIGN KEY"), rows(st.executeQuery(
				"SELECT ConstraintType FROM asys_constraints WHERE TableName = '[MailChimp][MailChimp][ListMembers]'")));
		// ColumnId is the table id with the column name appended in brackets.
		assertEquals(List.of("fk_Campaigns_ListId [MailChimp][MailChimp][Campaigns][ListId]"),
				rows(st.executeQuery("SELECT ConstraintId, ColumnId FROM asys_constraintcolumns WHERE Id = 'fk_Campaigns_ListId'")));
		// The foreign key from Campaigns.ListId points to Lists.Id with ordinal 0.
		assertEquals(List.of("[MailChimp][MailChimp][Lists][Id] 0"), rows(st.executeQuery("SELECT ToColumnId, Ordinal FROM asys_foreignkeys WHERE Id = 'fk_Campaigns_ListId'")));
		// INDEXOF runs on the session database as INSTR - 1, on the tables filled before.
		List<String> lists = rows(st.executeQuery("SELECT TableName FROM asys_tables WHERE INDEXOF(TableName, 'List') = 0"));
		// INSTR gives 1 for a leading match, so 1 - 1 = 0 keeps the 10 names starting with List;
		// Campaigns has no such prefix.
		assertEquals(10, lists.size());
		assertFalse(lists.contains("Campaigns"));
		// Lower-case keywords, table name and column names still resolve. The condition > 0 needs
		// Content past the first position of a VIEW name.
		assertEquals(List.of("TransactionalMessageContent"), rows(st.executeQuery(
				"select tablename from ASYS_TABLES where tabletype = 'VIEW' and INDEXOF(tablename, 'Content') > 0")));
		// The later meta queries reuse the filled tables.
		assertEquals(requests, stub.requests.size());
	}

	@Test
	void answersFromTheSystemTablesInApiMode() throws Exception {
		// In API mode, column rows are filtered by plain TableName instead of the bracketed
		// ParentId.
		Statement st = statement(";APIMode=true");
		assertEquals(13, rows(st.executeQuery("SELECT TableName, TableType FROM asys_tables ORDER BY TableName")).size());
		assertEquals(List.of("Id 1 0", "MemberCount 12 1"),
				rows(st.executeQuery("SELECT ColumnName, Ordinal, IsNullable FROM asys_tablecolumns WHERE TableName = 'Lists' AND ColumnName IN ('Id', 'MemberCount')")));
		assertEquals(List.of("ListId Lists Id FOREIGNKEY_TYPE_IMPORT"),
				rows(st.executeQuery("SELECT ColumnName, ReferencedTableName, ReferencedColumnName, ForeignKeyType FROM asys_foreignkeys WHERE TableName = 'Campaigns'")));
		// With no filter, sys_foreignkeys gives 8 rows.
		assertEquals(8, rows(st.executeQuery("SELECT * FROM sys_foreignkeys")).size());
	}

	@Test
	void keepsMetadataInTheCacheConnection(@TempDir Path dir) throws Exception {
		// A file H2 database under the JUnit temp directory, so it can be opened directly after
		// the driver's connection is closed.
		String cache = ";CacheConnection=jdbc:h2:" + dir.resolve("cache").toAbsolutePath();
		try (Statement st = statement(cache)) {
			assertEquals(5, rows(st.executeQuery("SELECT EmailAddress FROM ListMembers_Newsletter")).size());
			assertEquals(13, rows(st.executeQuery("SELECT TableName FROM asys_tables")).size());
			// The driver's connection is closed before a second connection opens the same cache
			// file.
			st.getConnection().close();
		}
		try (Connection db = DriverManager.getConnection("jdbc:h2:" + dir.resolve("cache").toAbsolutePath()); Statement st = db.createStatement()) {
			// The metadata table names are double-quoted because H2 folds unquoted names to upper
			// case.
			for (String table : new String[] { "sys_metadata_objects", "sys_metadata_columns", "sys_metadata_status" })
				assertFalse(rows(st.executeQuery("SELECT * FROM \"" + table + "\"")).isEmpty(), table);
		}
		// Without a cache the renamed list shows at once; with it the old name stays until expiry.
		Statement plain = statement("");
		// Renames list a1b2c3 from Newsletter to Letters, so its member table becomes
		// ListMembers_Letters.
		assertEquals(1, plain.executeUpdate("UPDATE Lists SET Name = 'Letters' WHERE Id = 'a1b2c3'"));
		assertEquals(5, rows(plain.executeQuery("SELECT EmailAddress FROM ListMembers_Letters")).size());
		assertEquals(5, rows(statement(cache).executeQuery("SELECT EmailAddress, ListId FROM ListMembers_Newsletter")).size());
		try (Connection db = DriverManager.getConnection("jdbc:h2:" + dir.resolve("cache").toAbsolutePath()); Statement st = db.createStatement()) {
			// Moves every CreateTime in sys_metadata_objects two minutes back. With
			// DbCacheExpireTime=1, the next cached connection then resolves the new name.
			st.executeUpdate("UPDATE \"sys_metadata_objects\" SET \"CreateTime\" = DATEADD(MINUTE, -2, \"CreateTime\")");
		}
		assertEquals(5, rows(statement(cache + ";DbCacheExpireTime=1").executeQuery("SELECT EmailAddress FROM ListMembers_Letters")).size());
	}

	@Test
	void rejectsTextThatIsNoStatement() throws Exception {
		SQLException e = assertThrows(SQLException.class, () -> statement("").executeQuery("SELECT FROM asys_tables WHERE"));
		// The message quotes the whole rejected text back.
		assertEquals("The 'SELECT FROM asys_tables WHERE' is invalid meta query.", e.getMessage());
	}
}
