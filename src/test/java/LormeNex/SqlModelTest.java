/*
 * Tests the SQL model without the stub server. It builds and parses statements and serializes them
 * through QueryDescriptor, then runs that output on an in-memory H2 database to prove it is valid
 * there. It checks that ClientSideRewriter turns INDEXOF into INSTR minus one, and that
 * ServerSideRewriter maps ASYS_ names to sys_ tables. Parsed WHERE expressions are evaluated
 * directly against ResponseListener rows.
 */
package LormeNex;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;

/**
 * The SQL model: parse and serialize, the INDEXOF rewrite, and the driver's own evaluation.
 */
class SqlModelTest {
	/**
	 * Parses the text and serializes the parsed statement again, giving the driver's normalized
	 * SQL. For example, [t] and bare names come out double-quoted.
	 */
	private static String sql(String text) {
		return new QueryDescriptor(QueryDescriptor.parse(text).getStatement()).getQuery();
	}

	@Test
	void roundTripRunsOnH2() throws Exception {
		CreateTableStatement create = new CreateTableStatement(null);
		create.setTableName(new ObjectName("t"));
		ExprList<ColumnDef> defs = new ExprList<ColumnDef>();
		// Each triple is name, type and size. As asserted below, VARCHAR keeps size 20, INTEGER
		// drops its size, BIT becomes BOOLEAN and TEXT becomes CLOB without size.
		for (String[] d : new String[][] { { "Name", "VARCHAR", "20" }, { "N", "INTEGER", "9" }, { "B", "BIT", null }, { "X", "TEXT", "99" } }) {
			ColumnDef c = new ColumnDef();
			c.name = d[0];
			c.dataType = d[1];
			c.size = d[2];
			defs.add(c);
		}
		create.setColumns(defs);
		// The parsed texts cover a bracketed name, a double-quoted identifier, a doubled quote,
		// arithmetic, LIKE, NOT with IS NULL, aliases with and without AS, IN, DESC and LIMIT.
		String[] texts = { new QueryDescriptor(create).getQuery(),
				"INSERT INTO [t] (Name, \"N\", B, X) VALUES ('it''s', 2, TRUE, NULL)",
				"UPDATE t SET N = N * (1 + 2), X = 'x' WHERE Name LIKE 'it%' AND NOT B IS NULL",
				"SELECT Name AS nm, N n2, LENGTH(X) FROM t WHERE N IN (6, 7) OR N <> 1 ORDER BY N DESC, Name LIMIT 5",
				"DELETE FROM t WHERE N >= 6" };
		assertEquals("CREATE TABLE \"t\" (\"Name\" VARCHAR(20), \"N\" INTEGER, \"B\" BOOLEAN, \"X\" CLOB)", texts[0]);
		assertEquals("SELECT \"Name\" AS \"nm\", \"N\" AS \"n2\", LENGTH(\"X\") FROM \"t\" WHERE \"N\" IN (6, 7) OR \"N\" <> 1"
				+ " ORDER BY \"N\" DESC, \"Name\" LIMIT 5", sql(texts[3]));
		// The LIMIT clause is also exposed as the paging limit.
		assertEquals(5, QueryDescriptor.parse(texts[3]).getPaging().getLimit());
		// A DROP statement parses to a null statement rather than throwing.
		assertNull(QueryDescriptor.parse("DROP TABLE t").getStatement());
		// An unnamed in-memory H2 database, private to this connection and gone when it closes.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:")) {
			int[] counts = new int[5];
			// Index 3 is the SELECT, run as a query, so counts[3] stays 0.
			for (int i = 0; i < 5; i++)
				if (i != 3)
					counts[i] = conn.createStatement().executeUpdate(i == 0 ? texts[0] : sql(texts[i]));
				else {
					ResultSet rs = conn.createStatement().executeQuery(sql(texts[i]));
					assertTrue(rs.next());
					// Trace: the insert sets N=2. The update gives N = 2 * (1 + 2) = 6 and X =
					// 'x'. N IN (6, 7) then matches, with LENGTH('x') = 1. The delete of N >= 6
					// later removes that row.
					assertEquals("it's 6 1", rs.getString("nm") + " " + rs.getInt("n2") + " " + rs.getInt(3));
				}
			assertArrayEquals(new int[] { 0, 1, 1, 0, 1 }, counts);
		}
	}

	@Test
	void indexOfBecomesInstr() throws Exception {
		// Each INDEXOF becomes a parenthesized INSTR - 1, so the subtraction binds before the
		// comparison with 2.
		assertEquals("SELECT (INSTR(\"TableName\", 'List') - 1) FROM \"t\" WHERE (INSTR(\"TableName\", 'x') - 1) = 2"
				+ " ORDER BY \"TableName\"", new ClientSideRewriter(null).rewrite(
						"SELECT INDEXOF(\"TableName\", 'List') FROM \"t\" WHERE INDEXOF(\"TableName\", 'x') = 2 ORDER BY \"TableName\""));
		// The ASYS_ prefix is matched regardless of case and mapped to the quoted sys_ table.
		assertEquals("SELECT * FROM \"sys_tables\"", new ServerSideRewriter(null).rewrite("SELECT * FROM ASYS_tables"));
	}

	@Test
	void evaluatesOverRows() throws Exception {
		// Row 0 holds column names; green has a null Tag.
		String[][] rows = { { "Name", "Count", "Tag" }, { "green", "10", null }, { "red", "9", "x" }, { "blue", "20", "y" } };
		// Trace: Count > 9 drops red (9), and blue matches _lue. NOT Count * 2 = 40 drops only
		// blue (20 * 2 = 40). INDEXOF is zero-based: green has e at 2, and from start 3 green and
		// blue find e at 3, while red is too short.
		String[] where = { "Count > 9 AND (Name LIKE 'gr%' OR Name LIKE '_lue')", "Name IN ('red', 'blue') AND Tag IS NOT NULL",
				"Tag IS NULL OR NOT Count * 2 = 40", "INDEXOF(Name, 'e') = 2", "INDEXOF(Name, 'e', 3) = 3" };
		String[] expected = { "green blue", "red blue", "green red", "green", "green blue" };
		for (int w = 0; w < where.length; w++) {
			Expr cond = QueryDescriptor.parse("SELECT * FROM t WHERE " + where[w]).getStatement().getWhere();
			StringBuilder found = new StringBuilder();
			for (int r = 1; r < rows.length; r++) {
				ResponseListener row = new ResponseListener();
				// Values are set by the header names, including a null Tag.
				for (int c = 0; c < 3; c++)
					row.set(rows[0][c], rows[r][c]);
				// A condition evaluates to a Boolean, so the result is cast.
				if ((Boolean) cond.evaluate(row))
					found.append(found.length() > 0 ? " " : "").append(rows[r][0]);
			}
			assertEquals(expected[w], found.toString(), where[w]);
		}
		ResponseListener row = new ResponseListener();
		// INDEXOF with an empty argument list fails at evaluation with a MailChimpException, as
		// does an unknown function name below.
		Exception e = assertThrows(MailChimpException.class, () -> new FunctionCall("INDEXOF", new ExprList<Expr>(), false, true, null).evaluate(row));
		assertEquals("You must set at least one parameter.", e.getMessage());
		assertThrows(MailChimpException.class, () -> new FunctionCall("NOPE", new ExprList<Expr>(), false, true, null).evaluate(row));
		// null sorts before a value, and "9" before "10", which holds numerically but not as plain
		// strings.
		assertTrue(BinaryExpr.compareValues(null, "1") < 0 && BinaryExpr.compareValues("9", "10") < 0);
	}
}
