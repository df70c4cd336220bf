package cdata.jdbc.mailchimp;

import LormeNex.DriverConnection;
import LormeNex.DriverStatement;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC Statement for this driver; all statement behavior is inherited from DriverStatement.
 */
public class MailChimpStatement extends DriverStatement implements Statement {
	public MailChimpStatement(DriverConnection connection, int rsType, int concurrency, int holdability) throws SQLException {
		// Result set type, concurrency and holdability pass through unchanged, after a fixed value
		// 2.
		super(connection, 2, rsType, concurrency, holdability);
	}
}
