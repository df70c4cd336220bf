package cdata.jdbc.mailchimp;

import LormeNex.nfc;
import LormeNex.wfc;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC Statement for this driver; all statement behavior is inherited from wfc.
 */
public class MailChimpStatement extends wfc implements Statement {
	public MailChimpStatement(nfc connection, int rsType, int concurrency, int holdability) throws SQLException {
		// Result set type, concurrency and holdability pass through unchanged, after a fixed value
		// 2.
		super(connection, 2, rsType, concurrency, holdability);
	}
}
