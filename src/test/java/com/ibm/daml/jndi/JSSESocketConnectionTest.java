package com.ibm.daml.jndi;

import static com.ibm.daml.jndi.TLSFiles.ALICE;
import static com.ibm.daml.jndi.TLSFiles.P;
import static com.ibm.daml.jndi.TLSFiles.PASS;
import static com.ibm.daml.jndi.TLSFiles.addAndSearch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The default socket class for https URLs, JSSESocketConnection. */
public class JSSESocketConnectionTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TLSFiles files;

	@BeforeClass
	public static void makeCertificates() throws Exception {
		files = new TLSFiles(tmp.getRoot());
	}

	@Test
	public void trustStoreOrCaFile() throws Exception {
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
		env.put(P + "VERIFY_PEER_CERT_NAME", "true");
		assertEquals(ALICE, addAndSearch(env));

		Properties other = files.startAgent("other", false);
		env.put(Context.PROVIDER_URL, other.get(Context.PROVIDER_URL));
		try {
			addAndSearch(env);
			fail();
		} catch (NamingException e) {
		}
	}
}
