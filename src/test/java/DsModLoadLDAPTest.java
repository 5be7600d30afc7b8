/*
 * Runs the LDAP load module from start to end against the in-memory UnboundID directory started
 * from stubs/directory.ldif and the H2 in-memory database named by dsproxy.url.1. Each test reads
 * a fresh sample request and changes some keys. It turns the request into a module request through
 * datasqillProgramStart.readRequest, runs DsModLoadLDAP.execute, and checks the answer's error
 * code, row count or statistic names, plus the rows left in LDAP_USERS. The directory and the
 * connection are static and shared by every test. start must run first, because it publishes the
 * port and the JDBC URL as system properties.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import de.softquadrat.datasqill.modules.datasqillProgramStart;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DsModLoadLDAPTest {

	/**
	 * Shared by all tests, so a test that adds an entry must remove it again, or the other tests'
	 * counts of three users no longer hold.
	 */
	private static InMemoryDirectoryServer directory;

	private static Connection db;

	@BeforeAll
	static void start() throws Exception {
		directory = DirectoryStandIn.start("stubs/directory.ldif", 0);
		System.setProperty("ldap.url", "ldap://localhost:" + directory.getListenPort());
		System.setProperty("dsproxy.url.1", "jdbc:h2:mem:target;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/ldap_users.sql'");
		db = DriverManager.getConnection(System.getProperty("dsproxy.url.1"));
	}

	@AfterAll
	static void stop() throws Exception {
		db.close();
		directory.shutDown(true);
	}

	@BeforeEach
	void empty() throws Exception {
		// Every test starts from an empty LDAP_USERS; the LAST_NAMES table is not emptied here.
		db.createStatement().execute("DELETE FROM LDAP_USERS");
	}

	/** The sample request with the given command. */
	private static Properties request(String command) throws Exception {
		Properties request = new Properties();
		// Read afresh on each call, so changes one test makes never reach another.
		try (Reader in = Files.newBufferedReader(Path.of("stubs/request.properties"))) {
			request.load(in);
		}
		request.setProperty("command", command);
		return request;
	}

	private static datasqillTransformationAnswer execute(Properties request) {
		// readRequest splits each target.N and source.N value into type, server, owner and name; a
		// request without an action key reaches the module with a null Action.
		return new DsModLoadLDAP().execute(datasqillProgramStart.readRequest(request));
	}

	private static List<String> rows() throws Exception {
		List<String> rows = new ArrayList<String>();
		ResultSet rs = db.createStatement().executeQuery("SELECT * FROM LDAP_USERS ORDER BY NAME");
		while (rs.next()) {
			StringBuilder row = new StringBuilder().append(rs.getString(1));
			// Columns 1 to 8 are joined with '|'; a SQL NULL comes back as null and StringBuilder
			// appends it as the text null, as in the sixth column of Ben Cole's expected row.
			for (int i = 2; i <= 8; i++) {
				row.append('|').append(rs.getString(i));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	private static List<String> statistics(datasqillTransformationAnswer answer) {
		List<String> names = new ArrayList<String>();
		// Expects getStatistics() to be set; a null list would throw NullPointerException here.
		for (datasqillStatistic statistic : answer.getStatistics()) {
			names.add(statistic.getName());
		}
		return names;
	}

	@Test
	void runLoadsEverySupplierUserInBatches() throws Exception {
		datasqillTransformationAnswer answer = execute(request("Run"));
		assertEquals(0, answer.getErrorCode(), answer.getErrorMessage());
		assertEquals(3, answer.getRowsProcessed());
		assertEquals(List.of(
				"04030201-0605-0807-090a-0b0c0d0e0f10|Anna Berg|anna.berg@supplier.example|aberg|Berg Tools|Sales|512|Buyers, Readers",
				"b1000aff-d3c2-f5e4-0617-283940a5b6c7|Ben Cole|ben.cole@supplier.example|bcole|Cole Parts|null|514|Readers",
				"3c2d1e0f-5a4b-7869-0000-000000000001|Carl Dahl|carl.dahl@supplier.example|cdahl|Dahl Freight|Logistics|512|null"), rows());
		assertEquals(true, statistics(answer).contains("module_duration"));
	}

	@Test
	void runSearchesTheSourceAndSplitsItemsAtAS() throws Exception {
		Properties request = request("Run");
		// Split as type 8, server 0, owner DC=directory,DC=example, name user; only one row is
		// expected from it.
		request.setProperty("source.1", "8 0 DC=directory,DC=example user");
		assertEquals(0, execute(request).getErrorCode());
		assertEquals(List.of("00000000-0000-0000-0000-000000000000|Eva Falk|eva.falk@directory.example|efalk|null|null|512|null"), rows());

		db.createStatement().execute("CREATE TABLE IF NOT EXISTS LAST_NAMES (LAST_NAME VARCHAR(100))");
		request = request("Run");
		// Type 1, server 1 (the shared database), owner public, name last_names.
		request.setProperty("target.1", "1 1 public last_names");
		request.setProperty("action", "cn AS LAST_NAME");
		assertEquals(0, execute(request).getErrorCode());
		ResultSet count = db.createStatement().executeQuery("SELECT COUNT(*) FROM LAST_NAMES");
		count.next();
		// Three users from the default source give three rows, which holds only while no other
		// test writes LAST_NAMES.
		assertEquals(3, count.getInt(1));
	}

	@Test
	void runReportsAFailedDirectoryLookup() throws Exception {
		String dora = "CN=Dora Eck,OU=Supplier,DC=directory,DC=example";
		directory.add("dn: " + dora, "objectClass: user", "cn: Dora Eck", "memberOf: CN=Gone,OU=Groups,DC=directory,DC=example");
		try {
			// The same code is expected when the action lacks AS.
			assertEquals(-106, execute(request("Run")).getErrorCode());
		} finally {
			// Removed even when the assertion fails, so the shared directory again yields three
			// users for the other tests.
			directory.delete(dora);
		}
	}

	@Test
	void truncateBeforeEmptiesTheTableOnlyWhenSet() throws Exception {
		db.createStatement().execute("INSERT INTO LDAP_USERS (NAME) VALUES ('Old')");
		datasqillTransformationAnswer answer = execute(request("Run"));
		// The Old row is gone and only the three loaded users remain.
		assertEquals(3, rows().size());
		assertEquals(true, statistics(answer).contains("delete_duration"));

		db.createStatement().execute("INSERT INTO LDAP_USERS (NAME) VALUES ('Old')");
		Properties keep = request("Run");
		// readRequest strips the attribute. prefix, so the module sees the attribute Truncate
		// Before.
		keep.setProperty("attribute.Truncate Before", "N");
		answer = execute(keep);
		// The Old row plus the three users left from the first run, plus three more: 1 + 3 + 3 =
		// 7.
		assertEquals(7, rows().size());
		assertEquals(false, statistics(answer).contains("delete_duration"));
	}

	@Test
	void validateWritesNothingAndReportsABadTemplate() throws Exception {
		assertEquals(0, execute(request("Validate")).getErrorCode());
		// LDAP_USERS was emptied before the test, so Validate must leave it empty.
		assertEquals(List.of(), rows());

		Properties bad = request("Validate");
		bad.setProperty("variable.Template", "INSERT INTO ${target_schema}.${target_table} (no_such_column) VALUES (NULL)");
		assertNotEquals(0, execute(bad).getErrorCode());
	}

	@Test
	void requestErrorsAnswerTheirCodes() throws Exception {
		Properties request = request("Run");
		request.remove("action");
		// No action key, so the module gets a null Action.
		assertEquals(-101, execute(request).getErrorCode());

		request = request("Run");
		request.setProperty("action", "");
		assertEquals(-102, execute(request).getErrorCode());

		request = request("Run");
		request.remove("target.1");
		// No target keys remain, so the target list is empty.
		assertEquals(-102, execute(request).getErrorCode());

		request = request("Run");
		request.setProperty("source.2", "8 0 OU=Other,DC=directory,DC=example user");
		// Two sources instead of one.
		assertEquals(-103, execute(request).getErrorCode());

		request = request("Run");
		request.remove("source.1");
		// Empty source list.
		assertEquals(-104, execute(request).getErrorCode());

		request = request("Run");
		request.remove("variable.Template");
		// The Template variable is never added to the variable manager.
		assertEquals(-105, execute(request).getErrorCode());

		request = request("Run");
		request.setProperty("action", "cn AS name\n,mail AS mail");
		// A newline before the comma separating the items.
		assertEquals(-203, execute(request).getErrorCode());

		request = request("Run");
		request.setProperty("action", request.getProperty("action").replace("cn AS name", "cn name"));
		// The first item without AS.
		assertEquals(-106, execute(request).getErrorCode());
	}
}
