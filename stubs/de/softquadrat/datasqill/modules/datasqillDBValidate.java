// Stand-in for the host's datasqillDBValidate: the database prepares the statement.
package de.softquadrat.datasqill.modules;

import de.datasqill.dsproxy.DsProxyConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class datasqillDBValidate {

	public static void validateSQLStatement(DsProxyConnection dbCon, datasqillTransformationAnswer answer, String sql) {
		try (PreparedStatement statement = dbCon.prepareStatement(sql)) {
			// Prepared: the database accepts the statement
		} catch (SQLException e) {
			answer.setErrorCode(-1);
			answer.setErrorMessage(e.getMessage());
		}
	}
}
