package com.ibm.daml.jndi;

import static com.ibm.daml.jndi.TLSFiles.ALICE;
import static com.ibm.daml.jndi.TLSFiles.P;
import static com.ibm.daml.jndi.TLSFiles.PASS;
import static com.ibm.daml.jndi.TLSFiles.addAndSearch;
import static com.ibm.daml.jndi.TLSFiles.connectFailsTwice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ways over TLS that use the JVM's default SSL socket factory, set up by the
 * javax.net.ssl.trustStore system properties: DefaultJSSESocketConnection, and the JDK's
 * HttpsURLConnection with DAMLHostnameVerifier.
 */
public class DefaultSSLSocketFactoryTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TLSFiles files;

	@BeforeClass
	public static void makeCertificates() throws Exception {
		files = new TLSFiles(tmp.getRoot());
		// Set once before any connection: the JDK's default SSL context reads these properties
		// when first used, so a later change in another test would not be seen.
		System.setProperty("javax.net.ssl.trustStore", files.path("trust.p12"));
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
	}

	@Test
	public void defaultJSSESocketConnection() throws Exception {
		Properties env = files.startAgent("server", false);
		env.put(P + "SOCKET_CONNECTION_CLASS", "com.ibm.daml.jndi.DefaultJSSESocketConnection");
		assertEquals(ALICE, addAndSearch(env));
	}

	/**
	 * Without VERIFY_PEER_CERT_NAME the CN must name the host as the URL gives it (false: any);
	 * a connection that failed the check gives no socket to a second connect.
	 */
	@Test
	public void defaultJSSESocketConnectionChecksTheCertificateName() throws Exception {
		Properties env = files.startAgent("other", false);
		// The "other" certificate names otherhost, so the check against localhost in the URL fails
		// on both connects.
		connectFailsTwice(new DefaultJSSESocketConnection(env), (String) env.get(Context.PROVIDER_URL));
		env.put(P + "SOCKET_CONNECTION_CLASS", "com.ibm.daml.jndi.DefaultJSSESocketConnection");
		env.put(P + "VERIFY_PEER_CERT_NAME", "false");
		assertEquals(ALICE, addAndSearch(env));

		// a certificate for localhost does not name 127.0.0.1
		env = files.startAgent("server", false);
		env.put(P + "SOCKET_CONNECTION_CLASS", "com.ibm.daml.jndi.DefaultJSSESocketConnection");
		env.put(Context.PROVIDER_URL, ((String) env.get(Context.PROVIDER_URL)).replace("localhost", "127.0.0.1"));
		try {
			addAndSearch(env);
			fail();
		} catch (NamingException e) {
		}
	}

	@Test
	public void defaultProtocolHandlerChecksTheCertificateName() throws Exception {
		Properties env = files.startAgent("server", false);
		env.put(P + "USE_DEFAULT_PROTOCOL_HANDLER", "true");
		// Unlike DefaultJSSESocketConnection, this handler accepts the localhost certificate when
		// the URL names 127.0.0.1.
		env.put(Context.PROVIDER_URL, ((String) env.get(Context.PROVIDER_URL)).replace("localhost", "127.0.0.1"));
		assertEquals(ALICE, addAndSearch(env));

		// a certificate for otherhost
		env = files.startAgent("other", false);
		env.put(P + "USE_DEFAULT_PROTOCOL_HANDLER", "true");
		// Trusted by the CA but naming otherhost, this certificate is still refused.
		env.put(Context.PROVIDER_URL, ((String) env.get(Context.PROVIDER_URL)).replace("localhost", "127.0.0.1"));
		try {
			addAndSearch(env);
			fail();
		} catch (NamingException e) {
		}
	}
}
