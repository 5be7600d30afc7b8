// Stand-in for the host's DsProxyConnection: a plain JDBC connection to the URL in the system
// property dsproxy.url.<server id>.
package de.datasqill.dsproxy;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;

public class DsProxyConnection implements AutoCloseable {

	private final Connection connection;

	private DsProxyConnection(Connection connection) {
		this.connection = connection;
	}

	public static DsProxyConnection createConnection(Long serverId) throws SQLException {
		String property = "dsproxy.url." + serverId;
		String url = System.getProperty(property);
		if (url == null) {
			throw new SQLException("System property " + property + " is not set");
		}
		return new DsProxyConnection(DriverManager.getConnection(url));
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	public String identifierToLower(String identifier) {
		return identifier.toLowerCase(Locale.ROOT);
	}

	/** The case in which the database stores an unquoted name. */
	public String identifierToMetadata(String identifier) throws SQLException {
		DatabaseMetaData meta = connection.getMetaData();
		if (meta.storesUpperCaseIdentifiers()) {
			return identifier.toUpperCase(Locale.ROOT);
		}
		if (meta.storesLowerCaseIdentifiers()) {
			return identifier.toLowerCase(Locale.ROOT);
		}
		return identifier;
	}

	public String identifierToQuoted(String identifier) throws SQLException {
		return "\"" + identifierToMetadata(identifier) + "\"";
	}

	/** The stand-in maps no schemas. */
	public String replaceSchema(String schema) {
		return schema;
	}

	@Override
	public void close() throws SQLException {
		connection.close();
	}
}
