package com.ibm.daml.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.daml.agent.DAMLAgent;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Certificates made for a test run in a folder: a CA (ca.pem), certificates it signed for
 * localhost (server), for otherhost (other) and for a client, each with its key store
 * (name.p12), a trust store holding the CA (trust.p12), and the client's key as encrypted PKCS#8
 * DER (client.p8, passphrase "keypass") and as PKCS#1 DER (client.pk1). Starts the stand-in
 * agent over TLS with them.
 */
class TLSFiles {

	/**
	 * The prefix of every DAMLContext environment key the tests set.
	 */
	static final String P = "com.ibm.daml.jndi.DAMLContext.";
	static final String PASS = "changeit";
	static final String ALICE = "uid=alice,o=example";

	final File dir;

	TLSFiles(File dir) throws Exception {
		this.dir = dir;
		// -nodes leaves ca.key unencrypted so later openssl commands need no passphrase. The
		// certificates last 2 days, long enough for a test run.
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
				"-subj", "/CN=Test CA", "-days", "2");
		signed("server", "/O=Example/CN=localhost");
		signed("other", "/O=Example/CN=otherhost");
		signed("client", "/CN=client");
		// trust.p12 holds only the CA certificate, not the certificates it signed.
		run(System.getProperty("java.home") + "/bin/keytool", "-importcert", "-noprompt", "-alias", "ca",
				"-file", "ca.pem", "-keystore", "trust.p12", "-storepass", PASS);
		// This makes the encrypted PKCS#8 key read with passphrase "keypass".
		run("openssl", "pkcs8", "-topk8", "-v1", "PBE-SHA1-3DES", "-in", "client.key", "-outform", "DER",
				"-out", "client.p8", "-passout", "pass:keypass");
		// -traditional gives PKCS#1 rather than openssl's PKCS#8 default.
		run("openssl", "rsa", "-in", "client.key", "-outform", "DER", "-traditional", "-out", "client.pk1");
	}

	private void signed(String name, String subject) throws Exception {
		run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-keyout", name + ".key", "-out", name + ".csr",
				"-subj", subject);
		// -CAcreateserial writes ca.srl on the first signing. Later signings take their serials
		// from it.
		run("openssl", "x509", "-req", "-in", name + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key",
				"-CAcreateserial", "-out", name + ".pem", "-days", "2");
		run("openssl", "pkcs12", "-export", "-in", name + ".pem", "-inkey", name + ".key", "-out", name + ".p12",
				"-passout", "pass:" + PASS);
	}

	void run(String... command) throws Exception {
		// Relative file names in commands resolve in dir. stderr is merged so one read drains all
		// output before waitFor.
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// On a non-zero exit, the command's output becomes the failure message.
		assertEquals(out, 0, p.waitFor());
	}

	String path(String name) {
		return new File(dir, name).getPath();
	}

	private KeyStore load(String name) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(path(name)), PASS.toCharArray());
		return ks;
	}

	/** A TLS context with the key store name.p12, trusting the CA. */
	SSLContext context(String name) throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(load(name + ".p12"), PASS.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(load("trust.p12"));
		SSLContext context = SSLContext.getInstance("TLS");
		// A null SecureRandom makes the context use its default source.
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	/**
	 * Starts the agent on a free loopback port, serving HTTPS with the key store name.p12 and,
	 * when needClientCert, requiring a client certificate that the CA signed. Returns the
	 * environment of a context on it.
	 */
	Properties startAgent(String name, boolean needClientCert) throws Exception {
		// Port 0 picks a free port. Binding to loopback keeps the agent off other interfaces.
		SSLServerSocket server = (SSLServerSocket) context(name).getServerSocketFactory().createServerSocket(0, 50,
				InetAddress.getLoopbackAddress());
		server.setNeedClientAuth(needClientCert);
		Thread agent = new Thread(new DAMLAgent(server, "cn=admin", "secret"));
		// The agent is never stopped; as a daemon it does not keep the JVM alive after the tests.
		agent.setDaemon(true);
		agent.start();
		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.daml.jndi.DAMLContextFactory");
		env.put(Context.PROVIDER_URL, "https://localhost:" + server.getLocalPort() + "/");
		env.put(Context.SECURITY_PRINCIPAL, "cn=admin");
		env.put(Context.SECURITY_CREDENTIALS, "secret");
		return env;
	}

	/** Adds ALICE through a context on env and gives the name that a subtree search finds. */
	static String addAndSearch(Properties env) throws NamingException {
		// Tests call this on a newly started agent, so the entry ALICE is not there yet.
		DirContext ctx = new InitialDirContext(env);
		BasicAttributes attrs = new BasicAttributes("objectclass", "inetOrgPerson", true);
		attrs.put("cn", "Alice Adams");
		ctx.createSubcontext(ALICE, attrs);
		SearchControls subtree = new SearchControls();
		subtree.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration results = ctx.search("o=example", "(cn=A*)", subtree);
		// Only the first result is read. The (cn=A*) filter is expected to find just ALICE.
		String name = ((SearchResult) results.next()).getName();
		ctx.close();
		return name;
	}

	/** connection.connect(url) fails, and fails again when called a second time. */
	static void connectFailsTwice(SocketConnection connection, String url) throws Exception {
		// The second call checks that a failed connect leaves nothing for the next connect to
		// reuse.
		for (int i = 0; i < 2; i++) {
			try {
				connection.connect(new URL(url));
				fail();
			} catch (NamingException e) {
			}
		}
	}
}
