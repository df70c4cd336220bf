package LormeNex;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import stub.MailChimpStub;

/**
 * Starts the stub server for each test and opens JDBC connections to it.
 */
public abstract class StubSupport {
	protected MailChimpStub stub;

	@BeforeEach
	void startStub() throws Exception {
		// Port 0 takes any free port. key-us1 must equal the APIKey in url(), and tkey is the key
		// the transactional calls must send.
		stub = MailChimpStub.start(0, "key-us1", "tkey", "stubs/seed.json");
	}

	@AfterEach
	void stopStub() {
		stub.stop();
	}

	/**
	 * The driver's URL for the stub, with more properties appended.
	 */
	protected String url(String more) {
		String base = "http://localhost:" + stub.port();
		// The extra text is appended as is, so it must begin with ";" unless it is empty.
		return "jdbc:mailchimp:APIKey=key-us1;URL=" + base + "/3.0/;TransactionalURL=" + base + "/api/1.0/" + more;
	}

	protected Statement statement(String more) throws SQLException {
		return DriverManager.getConnection(url(more)).createStatement();
	}

	/**
	 * The values of the named columns (all when none is named) of each row, joined by spaces.
	 */
	protected static List<String> rows(ResultSet rs, String... columns) throws SQLException {
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			List<String> values = new ArrayList<String>();
			for (int i = 1; i <= (columns.length > 0 ? columns.length : rs.getMetaData().getColumnCount()); i++)
				values.add(columns.length > 0 ? rs.getString(columns[i - 1]) : rs.getString(i));
			// A null value appears as the text "null" in the joined row.
			rows.add(String.join(" ", values));
		}
		return rows;
	}
}
