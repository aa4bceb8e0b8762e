/*
 * Runs RSASocketConnection against agents from TLSFiles, giving the CA as a folder rather than a
 * file. Each test passes rsa a new folder name, because rsa copies ca.pem into that folder and
 * Files.copy refuses a target that already exists in the shared temporary folder.
 */
package com.ibm.daml.jndi;

import static com.ibm.daml.jndi.TLSFiles.ALICE;
import static com.ibm.daml.jndi.TLSFiles.P;
import static com.ibm.daml.jndi.TLSFiles.addAndSearch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.naming.NamingException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SOCKET_CONNECTION_CLASS=com.ibm.daml.jndi.RSASocketConnection. */
public class RSASocketConnectionTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TLSFiles files;

	@BeforeClass
	public static void makeCertificates() throws Exception {
		files = new TLSFiles(tmp.getRoot());
	}

	/** The environment for an agent started with name.p12, trusting a folder that holds ca.pem. */
	private static Properties rsa(String name, boolean needClientCert, String folder) throws Exception {
		File cas = new File(files.dir, folder);
		// The result of mkdir is ignored; the folder is new because every call uses a fresh name.
		cas.mkdir();
		Files.copy(new File(files.path("ca.pem")).toPath(), new File(cas, "ca.pem").toPath());
		Properties env = files.startAgent(name, needClientCert);
		env.put(P + "SOCKET_CONNECTION_CLASS", "com.ibm.daml.jndi.RSASocketConnection");
		env.put(P + "CA_CERT_DIR", cas.getPath());
		return env;
	}

	@Test
	public void caCertificateFolder() throws Exception {
		assertEquals(ALICE, addAndSearch(rsa("server", false, "cas1")));
	}

	@Test
	public void clientCertificateWithPkcs1Key() throws Exception {
		Properties env = rsa("server", true, "cas2");
		env.put(P + "CLIENT_CERT", files.path("client.pem"));
		env.put(P + "CLIENT_CERT_FORMAT", "PEM");
		env.put(P + "CLIENT_CERT_KEY", files.path("client.pk1"));
		// The certificate is named as PEM and the key as PKCS#1 DER, which is the client.pk1 that
		// TLSFiles writes with openssl rsa -traditional.
		env.put(P + "CLIENT_CERT_KEY_FORMAT", "pkcs1");
		assertEquals(ALICE, addAndSearch(env));
	}

	@Test
	public void serverCertificateSubject() throws Exception {
		Properties env = rsa("server", false, "cas3");
		// The certificate's subject is CN=localhost,O=Example; this value differs from it only in
		// letter case and is still accepted, while a subject that names otherhost is refused.
		env.put(P + "SERVER_CERT_SUBJECT", "cn=localhost,o=example");
		assertEquals(ALICE, addAndSearch(env));

		env = rsa("server", false, "cas4");
		env.put(P + "SERVER_CERT_SUBJECT", "CN=otherhost,O=Example");
		try {
			addAndSearch(env);
			fail();
		} catch (NamingException e) {
		}
	}
}
