/*
 * Runs SQL through JDBC statements from the StubSupport base against a MailChimp stub and checks
 * the rows, update counts, generated keys and error messages that come back. The tests cover each
 * table kind, paging and LIMIT, reuse of a list id between queries, unknown names, inserts,
 * updates, deletes and the transactional tables, which need a separate key. Some tests also
 * inspect the requests the stub recorded.
 */
package LormeNex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import stub.MailChimpStub;

/**
 * MailChimp reads, writes and transactional tables through JDBC against the stub.
 */
class MailChimpTableQueryTest extends StubSupport {
	/**
	 * Appended to a statement's connection text to supply the transactional key.
	 */
	private static final String KEY = ";TransactionalAPIKey=tkey";
	/**
	 * Filter naming the list whose five members several tests read.
	 */
	private static final String NEWS = "WHERE ListId='a1b2c3'";
	/**
	 * Passes when execution throws SQLException whose message contains the given text; on failure
	 * the actual message is shown.
	 */
	private static void assertFails(Statement st, String sql, String message) {
		SQLException e = assertThrows(SQLException.class, () -> st.execute(sql));
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}

	@Test
	void readsEachKindOfTable() throws Exception {
		Statement st = statement("");
		assertEquals(List.of("Newsletter 5 Acme", "Customers 1 Acme Shop"), rows(st.executeQuery("SELECT Name, MemberCount, FromName FROM Lists"), "Name", "MemberCount", "FromName"));
		assertEquals(5, rows(st.executeQuery("SELECT * FROM ListMembers " + NEWS), "EmailAddress").size());
		assertEquals(List.of("Ann Lee", "Bob Ray", "Cid Moe", "Dee Fox", "Eve Kim"), rows(st.executeQuery("SELECT FirstName, LastName FROM ListMembers_Newsletter"), "FirstName", "LastName"));
		assertEquals(List.of("FNAME true"), rows(st.executeQuery("SELECT Tag, Required FROM ListMergeFields_Customers"), "Tag", "Required"));
		assertEquals(List.of("ann@acme.test VIP", "ann@acme.test Early", "bob@acme.test VIP"), rows(st.executeQuery("SELECT * FROM ListMemberTags_Newsletter"), "EmailAddress", "Name"));
		assertEquals(List.of("c100 Spring news", "c200 Offers"), rows(st.executeQuery("SELECT Id, SubjectLine FROM Campaigns"), "Id", "SubjectLine"));
		// The stub's md5 of an address serves as the member Id, as the generated key of an
		// inserted member confirms.
		String bob = MailChimpStub.md5("bob@acme.test");
		assertEquals(List.of("Bob a1b2c3"), rows(st.executeQuery("SELECT * FROM ListMembers " + NEWS + " AND Id='" + bob + "'"), "FirstName", "ListId"));
		// A lookup by Id must go out as a GET of that single member, not as a listing.
		assertTrue(stub.requests.contains("GET /3.0/lists/a1b2c3/members/" + bob));
	}

	@Test
	void pagesAndLimits() throws Exception {
		assertEquals(5, rows(statement(";PageSize=2").executeQuery("SELECT * FROM ListMembers " + NEWS), "Id").size());
		// Five members at two per page take three member listing requests: 2, 2 and 1.
		assertEquals(3, stub.requests.stream().filter(r -> r.endsWith("/members")).count());
		assertEquals(3, rows(statement(";PageSize=2").executeQuery("SELECT * FROM ListMembers_Newsletter LIMIT 3"), "Id").size());
		// A tag page counts members, each once, with or without tags.
		Statement one = statement(";PageSize=1");
		// With one member per page, the tag added to the fifth member only appears if paging runs
		// on past the untagged members before it.
		assertEquals(1, one.executeUpdate("INSERT INTO ListMemberTags (ListId, MemberId, Name) VALUES ('a1b2c3', '" + MailChimpStub.md5("eve@acme.test") + "', 'Late')"));
		assertEquals(List.of("ann@acme.test VIP", "ann@acme.test Early", "bob@acme.test VIP", "eve@acme.test Late"),
				rows(one.executeQuery("SELECT EmailAddress, Name FROM ListMemberTags_Newsletter"), "EmailAddress", "Name"));
		assertEquals(5, rows(one.executeQuery("SELECT EmailAddress FROM ListMembers WHERE ListId = 'a1b2c3'")).size());
		// A page size above the allowed maximum is rejected with this message.
		assertFails(statement(";PageSize=1001"), "SELECT * FROM Lists", "Invalid Pagesize: [1001]");
	}

	@Test
	void keepsTheListIdOfTheLastQuery() throws Exception {
		Statement st = statement("");
		// The same statement first queries list d4e5f6 by name; the next query without ListId
		// still returns that list, while a third identical one fails with the required-column
		// message.
		assertEquals(List.of("Kai"), rows(st.executeQuery("SELECT FirstName FROM ListMembers WHERE ListId='d4e5f6'"), "FirstName"));
		assertEquals(List.of("Kai"), rows(st.executeQuery("SELECT FirstName FROM ListMembers"), "FirstName"));
		assertFails(st, "SELECT * FROM ListMembers", "Column ListId is required when querying ListMembers table.");
	}

	@Test
	void unknownNames() throws Exception {
		// By default an unknown list gives an empty result; with SupportEnhancedSQL off, the
		// stub's 404 text surfaces as an error.
		assertEquals(0, rows(statement("").executeQuery("SELECT * FROM ListMembers WHERE ListId='nope'"), "Id").size());
		assertFails(statement(";SupportEnhancedSQL=false"), "SELECT * FROM ListMembers WHERE ListId='nope'", "404 Not Found: The requested resource could not be found.");
		assertFails(statement(""), "SELECT * FROM Nope", "Nope");
	}

	@Test
	void inserts() throws Exception {
		Statement st = statement("");
		assertEquals(1, st.executeUpdate("INSERT INTO ListMembers (ListId, EmailAddress, Status, FirstName) VALUES ('a1b2c3', 'Zed@acme.test', 'subscribed', 'Zed')"));
		// Generated keys return the created row; the Id is the md5 of the address in lowercase.
		assertEquals(List.of(MailChimpStub.md5("zed@acme.test") + " Zed"), rows(st.getGeneratedKeys(), "Id", "FirstName"));
		assertEquals(1, st.executeUpdate("INSERT INTO Lists (Name, Company, EmailTypeOption) VALUES ('Beta', 'Acme', 'true')"));
		assertEquals(List.of("Beta Acme true"), rows(st.getGeneratedKeys(), "Name", "Company", "EmailTypeOption"));
		assertEquals(1, st.executeUpdate("INSERT INTO ListMergeFields (ListId, Tag, Name, Type) VALUES ('a1b2c3', 'CITY', 'City', 'text')"));
		// The new merge field gets MergeId 3 from the stub.
		assertEquals(List.of("3 CITY"), rows(st.getGeneratedKeys(), "MergeId", "Tag"));
		assertEquals(1, st.executeUpdate("INSERT INTO Campaigns (Type, ListId, SubjectLine) VALUES ('regular', 'a1b2c3', 'Hi')"));
		// A created campaign comes back with status save.
		assertEquals(List.of("save a1b2c3 Hi"), rows(st.getGeneratedKeys(), "Status", "ListId", "SubjectLine"));
		assertEquals(1, st.executeUpdate("INSERT INTO ListMemberTags (ListId, MemberId, Name) VALUES ('a1b2c3', '" + MailChimpStub.md5("cid@acme.test") + "', 'New')"));
		assertTrue(rows(st.executeQuery("SELECT * FROM ListMemberTags_Newsletter"), "EmailAddress", "Name").contains("cid@acme.test New"));
	}

	@Test
	void updates() throws Exception {
		Statement st = statement("");
		String where = " " + NEWS + " AND Id='" + MailChimpStub.md5("ann@acme.test") + "'", select = "SELECT * FROM ListMembers" + where;
		assertEquals(1, st.executeUpdate("UPDATE ListMembers SET FirstName='B'" + where));
		assertEquals(List.of("B Lee subscribed"), rows(st.executeQuery(select), "FirstName", "LastName", "Status"));
		assertEquals(1, st.executeUpdate("UPDATE ListMembers SET LastName=NULL" + where));
		// Setting LastName to NULL leaves it empty, so the words around it are joined by two
		// spaces.
		assertEquals(List.of("B  subscribed"), rows(st.executeQuery(select), "FirstName", "LastName", "Status"));
		// An Id that matches no member updates 0 rows and raises no error.
		assertEquals(0, st.executeUpdate("UPDATE ListMembers SET FirstName='C' " + NEWS + " AND Id='nope'"));
	}

	@Test
	void deletes() throws Exception {
		Statement st = statement("");
		String sql = "DELETE FROM ListMembers " + NEWS + " AND Id='" + MailChimpStub.md5("eve@acme.test") + "'";
		assertEquals(1, st.executeUpdate(sql));
		// Repeating the delete of the same member affects 0 rows rather than failing.
		assertEquals(0, st.executeUpdate(sql));
		// A delete that names no member Id is refused.
		assertFails(st, "DELETE FROM ListMembers " + NEWS, "The id must be specified to perform a DELETE");
		assertFails(statement(";APIKey=bad-us1"), sql, "401");
		// Table names match regardless of case, and merge fields are deleted by MergeId.
		assertEquals(1, st.executeUpdate("DELETE FROM listmergefields " + NEWS + " AND MergeId=2"));
	}

	@Test
	void readsTransactionalMessages() throws Exception {
		Statement st = statement(KEY + ";PageSize=2");
		// With a page size of 2 and this date range, exactly the messages m2 and m3 come back.
		assertEquals(List.of("m2 bob@acme.test", "m3 cid@acme.test"),
				rows(st.executeQuery("SELECT * FROM TransactionalMessages WHERE DateFrom='2024-05-02' AND DateTo='2024-05-03'"), "Id", "Email"));
		assertEquals(List.of("Receipt Receipt 7."), rows(st.executeQuery("SELECT Subject, Text FROM TransactionalMessageContent WHERE Id='m3'"), "Subject", "Text"));
	}

	@Test
	void transactionalErrors() throws Exception {
		assertFails(statement(KEY), "SELECT * FROM TransactionalMessageContent", "Column: Id is required.");
		assertFails(statement(""), "SELECT * FROM TransactionalMessages", "Set Connection property TransactionalAPIKey to retrieve results from this table.");
		// Compared by contains, so the expected text must keep the message's exact spacing.
		assertFails(statement(KEY), "SELECT * FROM TransactionalMessages WHERE DateFrom='2024-05-04' AND DateTo='2024-05-03'", "Column: DateFrom value should  be less than DateTo.");
		// A bad transactional key surfaces as the stub's 500 error.
		assertFails(statement(";TransactionalAPIKey=bad"), "SELECT * FROM TransactionalMessageContent WHERE Id='m3'", "500 Internal Server Error: Invalid API key");
	}
}
