/*
 * Runs the driver end to end through DriverManager against the stub server that StubSupport starts
 * for each test. It checks the statement class, plain and filtered selects with ordering, and
 * INDEXOF in both the select list and the condition with its alias. It also covers LIMIT on a
 * per-list table, typed column values and the error for an unknown table. A second test checks
 * what Example.main prints for each SQL text.
 */
package cdata.jdbc.mailchimp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

import LormeNex.StubSupport;

/**
 * Connect, query and INDEXOF end to end through DriverManager, and the example, against the stub.
 */
class MailChimpDriverTest extends StubSupport {
	@Test
	void queriesThroughDriverManager() throws Exception {
		try (Connection conn = DriverManager.getConnection(url(""))) {
			Statement st = conn.createStatement();
			assertInstanceOf(MailChimpStatement.class, st);
			// Without ORDER BY, the lists come back in this order.
			assertEquals(List.of("a1b2c3 Newsletter", "d4e5f6 Customers"), rows(st.executeQuery("SELECT Id, Name FROM Lists")));
			assertEquals(List.of("dee@acme.test subscribed", "bob@acme.test subscribed", "ann@acme.test subscribed"),
					rows(st.executeQuery("SELECT EmailAddress, Status FROM ListMembers WHERE ListId='a1b2c3' AND Status='subscribed' ORDER BY EmailAddress DESC")));
			// INDEXOF is zero-based: Newsletter has e at 1 and Customers at 6. The condition >= 0
			// keeps every name containing e.
			ResultSet rs = st.executeQuery("SELECT Name, INDEXOF(Name, 'e') AS Pos FROM Lists WHERE INDEXOF(Name, 'e') >= 0");
			assertEquals(List.of("Newsletter 1", "Customers 6"), rows(rs));
			// The alias Pos becomes the column label.
			assertEquals("Pos", rs.getMetaData().getColumnLabel(2));
			assertEquals(3, rows(st.executeQuery("SELECT * FROM [ListMembers_Newsletter] LIMIT 3")).size());

			rs = st.executeQuery("SELECT MemberCount, DateCreated FROM Lists WHERE Id='a1b2c3'");
			rs.next();
			// MemberCount comes back as an Integer and DateCreated as a Timestamp in UTC.
			assertEquals(5, rs.getObject("MemberCount"));
			assertEquals(Instant.parse("2024-01-10T09:00:00Z"), ((Timestamp) rs.getObject("DateCreated")).toInstant());

			SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM NoSuchTable"));
			// The error message names the missing table.
			assertTrue(e.getMessage().contains("NoSuchTable"), e.getMessage());
		}
	}

	@Test
	void exampleRunsTheGivenSql() throws Exception {
		// System.out is captured and restored in finally, so a failing call still leaves output in
		// place.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Example.main(new String[] { url(""), "SELECT Name FROM Lists ORDER BY Name", "DELETE FROM Campaigns WHERE Id='c200'" });
		} finally {
			System.setOut(out);
		}
		// Each SQL is echoed after "> ". A query prints its header and rows, an update prints its
		// count, and the last println adds the trailing separator.
		assertEquals(String.join(System.lineSeparator(), "> SELECT Name FROM Lists ORDER BY Name", "Name", "Customers", "Newsletter", "> DELETE FROM Campaigns WHERE Id='c200'",
				"1 row(s) affected", ""), printed.toString());
	}
}
