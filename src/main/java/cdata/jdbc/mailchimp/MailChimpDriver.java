/*
 * Registers itself with DriverManager when the class loads, then turns a matching URL into
 * name/value properties, overlays the caller's properties and hands the result to a new
 * DriverConnection.
 */
package cdata.jdbc.mailchimp;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import LormeNex.DriverConnection;

/**
 * The JDBC driver for MailChimp: URLs "jdbc:mailchimp:Name=Value;Name=Value;...", the properties
 * argument adding to them.
 */
public class MailChimpDriver implements Driver {
	static final String PREFIX = "jdbc:mailchimp:";

	static {
		try {
			DriverManager.registerDriver(new MailChimpDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		// JDBC expects null, not an exception, for a URL that belongs to another driver.
		if (!acceptsURL(url))
			return null;
		Properties properties = new Properties();
		// Only the first = splits a pair, so values may hold =; pairs with no name, like "junk" or
		// "=x", are skipped, and a repeated name keeps its last value.
		for (String pair : url.substring(PREFIX.length()).split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				properties.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
		// Applied after the URL pairs, so the properties argument wins on a clash.
		if (info != null)
			for (String name : info.stringPropertyNames())
				properties.setProperty(name, info.getProperty(name));
		return new DriverConnection(properties);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
