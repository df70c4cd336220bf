package cdata.jdbc.mailchimp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * Example: opens a connection from its first argument (a jdbc:mailchimp: URL) and runs each
 * further argument as SQL, printing the rows or the update count.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// With no URL argument this throws ArrayIndexOutOfBoundsException. Connection and
		// statement close at the end.
		try (Connection conn = DriverManager.getConnection(args[0]); Statement stmt = conn.createStatement()) {
			for (int a = 1; a < args.length; a++) {
				System.out.println("> " + args[a]);
				// false means no result set, so the update count is the outcome.
				if (!stmt.execute(args[a])) {
					System.out.println(stmt.getUpdateCount() + " row(s) affected");
					continue;
				}
				// The next execute on this statement closes this result set.
				ResultSet rs = stmt.getResultSet();
				ResultSetMetaData meta = rs.getMetaData();
				StringBuilder line = new StringBuilder();
				// JDBC columns count from 1.
				for (int i = 1; i <= meta.getColumnCount(); i++)
					line.append(i > 1 ? " | " : "").append(meta.getColumnLabel(i));
				System.out.println(line);
				while (rs.next()) {
					line.setLength(0);
					for (int i = 1; i <= meta.getColumnCount(); i++)
						line.append(i > 1 ? " | " : "").append(rs.getObject(i));
					System.out.println(line);
				}
			}
		}
	}
}
