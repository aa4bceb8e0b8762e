/*
 * Drives JSSESocketConnection against agents that TLSFiles starts on loopback HTTPS, setting its
 * options through environment keys under the P prefix. Each check expects addAndSearch to return
 * ALICE when the handshake should pass, or to throw NamingException when it should not. The
 * certificates are made once per class in a temporary folder that every test shares. The last test
 * instead runs a plain server socket and finishes each handshake itself, to see which client
 * certificate each connection sent.
 */
package com.ibm.daml.jndi;

import static com.ibm.daml.jndi.TLSFiles.ALICE;
import static com.ibm.daml.jndi.TLSFiles.P;
import static com.ibm.daml.jndi.TLSFiles.PASS;
import static com.ibm.daml.jndi.TLSFiles.addAndSearch;
import static com.ibm.daml.jndi.TLSFiles.connectFailsTwice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The default socket class for https URLs, JSSESocketConnection. */
public class JSSESocketConnectionTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once in makeCertificates; files that a test adds to its folder, such as noca.p12 and
	 * two.p12, stay there for the tests that run after it.
	 */
	private static TLSFiles files;

	@BeforeClass
	public static void makeCertificates() throws Exception {
		files = new TLSFiles(tmp.getRoot());
	}

	@Test
	public void trustStoreOrCaFile() throws Exception {
		// The first two steps give the CA in two ways: as a PKCS#12 trust store with its password,
		// then as a PEM file under CA_CERT_DIR.
		Properties env = files.startAgent("server", false);
		env.put(P + "TRUST_STORE", files.path("trust.p12"));
		env.put(P + "TRUST_STORE_PASSWORD", PASS);
		assertEquals(ALICE, addAndSearch(env));

		env = files.startAgent("server", false);
		env.put(P + "CA_CERT_DIR", files.path("ca.pem"));
		assertEquals(ALICE, addAndSearch(env));

		// a trust store that holds the client's certificate but not the CA
		files.run(System.getProperty("java.home") + "/bin/keytool", "-importcert", "-noprompt", "-file",
				"client.pem", "-keystore", "noca.p12", "-storepass", PASS);
		// noca.p12 trusts only the client's own certificate, so the server's chain, which the CA
		// signed, cannot be validated and the connect fails.
		env = files.startAgent("server", false);
		env.put(P + "TRUST_STORE", files.path("noca.p12"));
		env.put(P + "TRUST_STORE_PASSWORD", PASS);
		try {
			addAndSearch(env);
			fail();
		} catch (NamingException e) {
		}
	}

	@Test
	public void clientCertificateWithEncryptedKey() throws Exception {
		// startAgent with true makes the agent demand a client certificate; the key is client.p8,
		// the encrypted PKCS#8 DER that TLSFiles writes with the passphrase keypass.
		Properties env = files.startAgent("server", true);
		env.put(P + "CA_CERT_DIR", files.path("ca.pem"));
		env.put(P + "CLIENT_CERT", files.path("client.pem"));
		env.put(P + "CLIENT_CERT_KEY", files.path("client.p8"));
		env.put(P + "CLIENT_CERT_KEY_PASSPHASE", "keypass");
		assertEquals(ALICE, addAndSearch(env));

		// the agent refuses a client without a certificate
		env = files.startAgent("server", true);
		env.put(P + "CA_CERT_DIR", files.path("ca.pem"));
		try {
			addAndSearch(env);
			fail();
		} catch (NamingException e) {
		}
	}

	@Test
	public void peerCertificateName() throws Exception {
		Properties env = files.startAgent("server", false);
		env.put(P + "CA_CERT_DIR", files.path("ca.pem"));
		// With the check on, the URL's localhost matches the server certificate's CN; the same
		// environment pointed at the other agent, whose CN is otherhost, must then fail.
		env.put(P + "VERIFY_PEER_CERT_NAME", "true");
		assertEquals(ALICE, addAndSearch(env));

		Properties other = files.startAgent("other", false);
		// Only the URL changes, so the CA and the name check stay as in the first step.
		env.put(Context.PROVIDER_URL, other.get(Context.PROVIDER_URL));
		try {
			addAndSearch(env);
			fail();
		} catch (NamingException e) {
		}
	}

	/**
	 * Without VERIFY_PEER_CERT_NAME the CN must name the host as the URL gives it (false: any);
	 * a connection that failed the check gives no socket to a second connect.
	 */
	@Test
	public void peerCertificateNameByDefault() throws Exception {
		// The other agent's certificate names otherhost while the URL says localhost;
		// connectFailsTwice calls connect twice on one JSSESocketConnection, so the second call
		// must fail as well rather than use a socket left by the first.
		Properties env = files.startAgent("other", false);
		env.put(P + "CA_CERT_DIR", files.path("ca.pem"));
		connectFailsTwice(new JSSESocketConnection(env), (String) env.get(Context.PROVIDER_URL));
		// Turning the check off lets the same mismatched certificate through.
		env.put(P + "VERIFY_PEER_CERT_NAME", "false");
		assertEquals(ALICE, addAndSearch(env));

		// a certificate for localhost does not name 127.0.0.1
		env = files.startAgent("server", false);
		env.put(P + "CA_CERT_DIR", files.path("ca.pem"));
		env.put(Context.PROVIDER_URL, ((String) env.get(Context.PROVIDER_URL)).replace("localhost", "127.0.0.1"));
		try {
			addAndSearch(env);
			fail();
		} catch (NamingException e) {
		}
	}

	/**
	 * A connection with CLIENT_CERT_ALIAS "client" presents that certificate, though one with
	 * "other" sets its alias while the first waits in its handshake.
	 */
	@Test(timeout = 60000)
	public void clientAliasOfEachConnection() throws Exception {
		// two.p12 receives the client's key and the other host's key under the aliases client and
		// other, each imported from the entry named 1 in its own PKCS#12 file.
		String[] aliases = {"client", "other"};
		for (String name : aliases) {
			files.run(System.getProperty("java.home") + "/bin/keytool", "-importkeystore", "-srckeystore", name + ".p12",
					"-srcstorepass", PASS, "-srcalias", "1", "-destalias", name, "-destkeystore", "two.p12",
					"-deststorepass", PASS);
		}
		SSLContext context = files.context("server");
		// A plain server socket lets the test wait for each client hello before it wraps the
		// accepted socket in TLS with the server context.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		URL url = new URL("https://localhost:" + server.getLocalPort() + "/");
		SSLSocket[] peers = new SSLSocket[2];
		for (int i = 0; i < 2; i++) {
			Properties env = new Properties();
			env.put(P + "CA_CERT_DIR", files.path("ca.pem"));
			env.put(P + "KEY_STORE", files.path("two.p12"));
			env.put(P + "KEY_STORE_PASSWORD", PASS);
			env.put(P + "CLIENT_CERT_ALIAS", aliases[i]);
			// connect runs on its own thread because it blocks in the handshake until the server
			// side answers; any NamingException is swallowed, since only the certificate it
			// offered is checked.
			new Thread(() -> {
				try {
					new JSSESocketConnection(env).connect(url);
				} catch (NamingException e) {
				}
			}).start();
			Socket peer = server.accept();
			// the client hello comes once the alias is set
			while (peer.getInputStream().available() == 0) {
				// The loop polls until the first hello bytes arrive, so the second connection
				// starts only after the first has sent its hello and is waiting in its handshake.
				Thread.sleep(10);
			}
			// available only peeks, so the hello bytes are still unread, and this server-mode
			// SSLSocket reads them itself; null means no bytes were consumed beforehand.
			peers[i] = (SSLSocket) context.getSocketFactory().createSocket(peer, null, true);
			// Client authentication must be set before the handshake, which starts at the first
			// getSession call in clientName.
			peers[i].setNeedClientAuth(true);
		}
		// the second handshake is done before the first goes on
		assertEquals("CN=otherhost,O=Example", clientName(peers[1]));
		// Reading peers[0] after peers[1] checks that the alias other, set later, did not take the
		// place of client for the first connection.
		assertEquals("CN=client", clientName(peers[0]));
		server.close();
	}

	private static String clientName(SSLSocket peer) throws Exception {
		// getName gives the RFC 2253 form, most specific part first, so the subject
		// /O=Example/CN=otherhost reads CN=otherhost,O=Example.
		return ((X509Certificate) peer.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
	}
}
