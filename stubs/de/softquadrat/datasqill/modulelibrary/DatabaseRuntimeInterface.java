// Stand-in for the host's DatabaseRuntimeInterface: the table operations that the module calls.
package de.softquadrat.datasqill.modulelibrary;

import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public interface DatabaseRuntimeInterface {

	/** No object rights are configured for the stand-in database, so there is nothing to apply. */
	static void applyObjectRights(List<ObjectDs> targets, DsProxyConnection dbCon, boolean validate) {
	}

	/** Deletes every row of schema.table; the module passes null as the second argument. */
	static void dbDelete(DsProxyConnection dbCon, Object unused, String schema, String table) throws SQLException {
		try (PreparedStatement statement = dbCon.prepareStatement("DELETE FROM \"" + schema + "\".\"" + table + "\"")) {
			statement.executeUpdate();
		}
	}

	static void dbAnalyse(DsProxyConnection dbCon, String schema, String table) throws SQLException {
		try (PreparedStatement statement = dbCon.prepareStatement("ANALYZE TABLE \"" + schema + "\".\"" + table + "\"")) {
			statement.execute();
		}
	}

	/** The stand-in database keeps no session statistics, so none are added. */
	static void addDatabaseStatistics(DsProxyConnection dbCon, datasqillTransformationAnswer answer) {
	}
}
