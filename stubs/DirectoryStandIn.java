// Stand-in for the directory server that the module reads: UnboundID's in-memory server with the
// entries of an LDIF file, on plain LDAP at a local port. It takes the module's simple bind as
// "<LDAP_USER>" with "<LDAP_PASSWORD>" and refuses any other name or password.
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;

public class DirectoryStandIn {

	/** Starts the server on the port given (0: a free one) with the entries of the LDIF file. */
	public static InMemoryDirectoryServer start(String ldifFile, int port) throws LDAPException {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=directory,DC=example");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				SimpleBindRequest bind = request.getRequest();
				if (!"<LDAP_USER>".equals(bind.getBindDN()) || !"<LDAP_PASSWORD>".equals(bind.getPassword().stringValue())) {
					throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "Invalid credentials");
				}
				// The module's name is no DN: its bind goes on as an anonymous one
				request.setRequest(new SimpleBindRequest());
			}
		});
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, ldifFile);
		server.startListening();
		return server;
	}

	/** Arguments: the LDIF file and the port. */
	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServer server = start(args[0], Integer.parseInt(args[1]));
		System.out.println("Directory stand-in listening on port " + server.getListenPort());
		Thread.currentThread().join();
	}
}
