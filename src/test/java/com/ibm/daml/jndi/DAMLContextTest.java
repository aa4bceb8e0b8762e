/*
 * Tests the DAML JNDI provider end to end: each test that calls startAgent runs a DAMLAgent on its
 * own thread behind a loopback ServerSocket and opens InitialDirContext instances against it with
 * the returned environment. The anonymous ServerSocket counts accepted connections in accepted,
 * which tests read to check connection reuse, and the anonymous agent rewrites results while
 * forcedCode is set. stopAgent closes the socket after each test. One test drives ConnectionPool
 * directly, using two threads and latches to order a stale check against a concurrent return.
 */
package com.ibm.daml.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.daml.agent.DAMLAgent;
import com.ibm.daml.model.BindRequest;
import com.ibm.daml.model.Message;
import com.ibm.daml.model.Response;
import com.ibm.daml.xml.DAMLSAXParser;
import com.ibm.daml.xml.DAMLWriter;
import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Handler;
import com.ibm.log.Level;
import com.ibm.log.PDLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SchemaViolationException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class DAMLContextTest {

	private static final String ALICE = "uid=alice,ou=people,o=example";

	/**
	 * Sixty seconds per test, so a blocked read, agent or latch fails the test instead of hanging
	 * the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private ServerSocket serverSocket;
	/**
	 * Volatile because the agent's accept thread increments it while the test thread reads or
	 * resets it.
	 */
	private volatile int accepted;
	/** The result code that the agent gives every operation but the bind, when set. */
	private String forcedCode;

	/** Starts the stand-in agent on a free loopback port; it counts the connections it takes. */
	private Properties startAgent() throws IOException {
		// Port 0 lets the system choose a free port, read back with getLocalPort; accept is
		// overridden only to count.
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()) {
			public Socket accept() throws IOException {
				Socket s = super.accept();
				accepted++;
				return s;
			}
		};
		new Thread(new DAMLAgent(serverSocket, "cn=admin", "secret") {
			protected synchronized Message answer(Message request) {
				Message reply = super.answer(request);
				Response last = (Response) reply.getOperations().lastElement();
				if (forcedCode != null && reply.getOperations().size() > 1) {
					last.setResultCode(forcedCode);
					com.ibm.directory.Attribute mail = new com.ibm.directory.Attribute();
					mail.setName("mail");
					mail.setValue("a@example.org");
					last.setUnmodAttributes(Arrays.asList(new Object[] { mail }));
				}
				return reply;
			}
		}).start();
		// a Properties environment, as SocketConnectionFactory must take one
		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.daml.jndi.DAMLContextFactory");
		env.put(Context.PROVIDER_URL, "http://localhost:" + serverSocket.getLocalPort() + "/");
		env.put(Context.SECURITY_PRINCIPAL, "cn=admin");
		env.put(Context.SECURITY_CREDENTIALS, "secret");
		env.put(DamlHttpConnection.READ_TIMEOUT, "20000");
		return env;
	}

	@After
	public void stopAgent() throws IOException {
		// Tests that never call startAgent leave serverSocket null, as JUnit makes a new instance
		// for each test.
		if (serverSocket != null)
			serverSocket.close();
	}

	private static Attributes person(String cn) {
		// True makes the attribute IDs case-insensitive for later lookups by name.
		Attributes attrs = new BasicAttributes(true);
		BasicAttribute oc = new BasicAttribute("objectclass", "top");
		oc.add("inetOrgPerson");
		attrs.put(oc);
		attrs.put("cn", cn);
		attrs.put("sn", "Adams");
		return attrs;
	}

	/** Reads an entry through a BaseObject search. */
	private static Attributes read(DirContext ctx, String dn) throws NamingException {
		SearchControls object = new SearchControls();
		object.setSearchScope(SearchControls.OBJECT_SCOPE);
		// The filter matches any entry, so with object scope the one result is the entry at dn
		// itself.
		NamingEnumeration results = ctx.search(dn, "(objectclass=*)", object);
		return ((SearchResult) results.next()).getAttributes();
	}

	@Test
	public void openingBindsWithThePrincipalAndPassword() throws Exception {
		Properties env = startAgent();
		// The right password opens and closes a context; the wrong one already fails in the
		// constructor.
		new InitialDirContext(env).close();
		env.put(Context.SECURITY_CREDENTIALS, "wrong");
		try {
			new InitialDirContext(env);
			fail();
		} catch (AuthenticationException e) {
		}
	}

	@Test
	public void addStoresTheEntryOnce() throws Exception {
		DirContext ctx = new InitialDirContext(startAgent());
		ctx.createSubcontext(ALICE, person("Alice Adams"));
		assertEquals("Alice Adams", read(ctx, ALICE).get("cn").get());
		try {
			// The same DN added a second time must be refused with NameAlreadyBoundException.
			ctx.createSubcontext(ALICE, person("Alice Adams"));
			fail();
		} catch (NameAlreadyBoundException e) {
		}
	}

	@Test
	public void modifyReplacesAddsAndRemovesValues() throws Exception {
		DirContext ctx = new InitialDirContext(startAgent());
		ctx.createSubcontext(ALICE, person("Alice Adams"));
		ctx.modifyAttributes(ALICE, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("sn", "Smith"));
		ctx.modifyAttributes(ALICE, DirContext.ADD_ATTRIBUTE, new BasicAttributes("mail", "a@example.org"));
		Attributes cn = new BasicAttributes(true);
		// A BasicAttribute without values asks REMOVE_ATTRIBUTE to drop the whole cn attribute.
		cn.put(new BasicAttribute("cn"));
		ctx.modifyAttributes(ALICE, DirContext.REMOVE_ATTRIBUTE, cn);
		Attributes attrs = read(ctx, ALICE);
		assertEquals("Smith", attrs.get("sn").get());
		assertEquals("a@example.org", attrs.get("mail").get());
		assertNull(attrs.get("cn"));
		ctx.modifyAttributes(ALICE, new ModificationItem[] {
			new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("mail", "alice@example.org")),
			new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("mail", "a@example.org")) });
		// get() returns the first value, which must be the new address after the add and remove in
		// one call.
		assertEquals("alice@example.org", read(ctx, ALICE).get("mail").get());
	}

	@Test
	public void deleteRemovesTheEntry() throws Exception {
		DirContext ctx = new InitialDirContext(startAgent());
		ctx.createSubcontext(ALICE, person("Alice Adams"));
		ctx.destroySubcontext(ALICE);
		try {
			// Deleting a DN that is already gone must give NameNotFoundException.
			ctx.destroySubcontext(ALICE);
			fail();
		} catch (NameNotFoundException e) {
		}
	}

	@Test
	public void searchGivesTheMatchingEntriesUnderTheBase() throws Exception {
		DirContext ctx = new InitialDirContext(startAgent());
		ctx.createSubcontext(ALICE, person("Alice Adams"));
		ctx.createSubcontext("uid=bob,ou=people,o=example", person("Bob Adams"));
		// Of the three entries, bob fails cn=A* and ann lies outside the base o=example, leaving
		// alice as the one match.
		ctx.createSubcontext("uid=ann,o=other", person("Ann Adams"));
		SearchControls subtree = new SearchControls();
		subtree.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration results = ctx.search("o=example", "(&(objectclass=inetOrgPerson)(cn=A*))", subtree);
		assertTrue(results.hasMore());
		assertEquals(ALICE, ((SearchResult) results.next()).getName());
		// The enumeration still reports more after the last match, gives null for it, and only
		// then reports none.
		assertTrue(results.hasMore());
		assertNull(results.next());
		assertFalse(results.hasMore());
	}

	@Test
	public void compareIsAnObjectSearchReturningNoAttributes() throws Exception {
		DirContext ctx = new InitialDirContext(startAgent());
		ctx.createSubcontext(ALICE, person("Alice Adams"));
		SearchControls compare = new SearchControls();
		compare.setSearchScope(SearchControls.OBJECT_SCOPE);
		// An empty returning-attributes array with object scope is the compare form: a match gives
		// one named result, a miss gives null at once.
		compare.setReturningAttributes(new String[0]);
		NamingEnumeration results = ctx.search(ALICE, "(cn=Alice Adams)", compare);
		assertEquals(ALICE, ((SearchResult) results.next()).getName());
		assertNull(results.next());
		results = ctx.search(ALICE, "(cn=Bob)", compare);
		assertNull(results.next());
	}

	@Test
	public void addedEntryContextGivesItsAttributes() throws Exception {
		Properties env = startAgent();
		// With this property createSubcontext gives a context for the new entry, which can then
		// read its attributes.
		env.put(DAMLContext.RETURN_ADD_ATTRIBUTES, "true");
		DirContext added = new InitialDirContext(env).createSubcontext(ALICE, person("Alice Adams"));
		assertEquals("Adams", added.getAttributes(ALICE).get("sn").get());
		// the read gave its connection back, so the delete takes it again
		added.destroySubcontext(ALICE);
		// One accepted connection shows that the bind, add, read and delete all used the same
		// pooled socket.
		assertEquals(1, accepted);
	}

	/** Sends one message on the connection and gives the first operation of the reply. */
	private static Response send(DamlHttpConnection conn, String password) throws Exception {
		Message request = new Message();
		request.addOperation(new BindRequest("cn=admin", "2.0", password));
		DAMLWriter writer = new DAMLWriter();
		writer.write(request);
		byte[] body = writer.toString().getBytes("UTF-8");
		// Content-length is a request property set before connect; it is the UTF-8 byte count, not
		// the character count.
		conn.setRequestProperty("Content-length", Integer.toString(body.length));
		conn.connect();
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		DAMLSAXParser parser = new DAMLSAXParser(conn.getInputStream());
		parser.doParse();
		// The connection is closed after each reply and reused by the next call to send.
		conn.close();
		return (Response) parser.getMessage().getOperations().firstElement();
	}

	@Test
	public void aConnectionConnectedAgainReadsTheNewReply() throws Exception {
		Properties env = startAgent();
		DamlHttpConnection conn = new DamlHttpConnection(new URL(env.getProperty(Context.PROVIDER_URL)), env);
		assertEquals("success", send(conn, "secret").getResultCode());
		// The second call reuses the closed connection; invalidCredentials shows it read the new
		// reply rather than the first success.
		assertEquals("invalidCredentials", send(conn, "wrong").getResultCode());
	}

	@Test
	public void debugLogOfTheDefaultHandlerMasksTheBindPassword() throws Exception {
		Properties env = startAgent();
		env.put(DAMLContext.USE_DEFAULT_PROTOCOL_HANDLER, "true");
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		PDLogger trace = Logger.getInstance().getLogger(Level.DEBUG_MAX, "com.ibm.daml.jndi");
		// The instance initializer points the Handler's out field at an autoflushing stream over
		// the byte buffer.
		trace.addLogEventListener(new Handler() { { out = new PrintStream(log, true); } });
		trace.setLevel(Level.DEBUG_MAX);
		try {
			new InitialDirContext(env).close();
		} finally {
			// The level is put back to ERROR even on failure, so later tests do not log at full
			// detail.
			trace.setLevel(Level.ERROR);
		}
		// The bind in the log must show eight asterisks for the password, and the real password
		// must appear nowhere.
		assertTrue(log.toString(), log.toString().contains("Password=\"********\""));
		assertFalse(log.toString(), log.toString().contains("secret"));
	}

	@Test
	public void aConnectionReturnedDuringTheStaleCheckStaysInThePool() throws Exception {
		final ConnectionPool pool = new ConnectionPool("http://localhost/", 2);
		final CountDownLatch checking = new CountDownLatch(1), go = new CountDownLatch(1);
		pool.returnConnection(new PlainSocketConnection(null));
		// a stale connection whose check waits until the other thread has returned one
		pool.returnConnection(new Connection(new PlainSocketConnection(null)) {
			public boolean accessedSince(long time) {
				checking.countDown();
				try {
					go.await();
				} catch (InterruptedException e) {
				}
				// False means not used since the cut-off, so this connection counts as stale.
				return false;
			}
		});
		// An array lets the anonymous thread hand its result back; join makes the write visible to
		// the test thread.
		final Collection[] stale = new Collection[1];
		Thread check = new Thread() {
			public void run() {
				stale[0] = pool.getStaleConnections(60000);
			}
		};
		check.start();
		checking.await();
		Thread give = new Thread() {
			public void run() {
				pool.returnConnection(new PlainSocketConnection(null));
			}
		};
		give.start();
		// Waits until the returning thread is blocked on a monitor or has ended, then lets the
		// check finish.
		while (give.isAlive() && give.getState() != Thread.State.BLOCKED)
			Thread.sleep(1);
		go.countDown();
		check.join();
		give.join();
		// One connection is reported stale, and the pool keeps two, so the connection returned
		// during the check is not lost along with the stale one.
		assertEquals(1, stale[0].size());
		assertEquals(2, pool.size());
	}

	@Test
	public void defaultProtocolHandlerAndPooledConnection() throws Exception {
		Properties env = startAgent();
		// First the context goes through the default protocol handler for an add, a search and a
		// delete.
		env.put(DAMLContext.USE_DEFAULT_PROTOCOL_HANDLER, "true");
		DirContext ctx = new InitialDirContext(env);
		ctx.createSubcontext(ALICE, person("Alice Adams"));
		SearchControls subtree = new SearchControls();
		subtree.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration results = ctx.search("o=example", "(cn=A*)", subtree);
		assertEquals(ALICE, ((SearchResult) results.next()).getName());
		ctx.destroySubcontext(ALICE);

		// the provider's own client: a bind, an add, a modify and a delete over one connection
		env.remove(DAMLContext.USE_DEFAULT_PROTOCOL_HANDLER);
		// Reset so the count covers only the provider's own client below.
		accepted = 0;
		ctx = new InitialDirContext(env);
		ctx.createSubcontext(ALICE, person("Alice Adams"));
		ctx.modifyAttributes(ALICE, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("sn", "Smith"));
		ctx.destroySubcontext(ALICE);
		assertEquals(1, accepted);
	}

	@Test
	public void resultCodesBecomeExceptions() throws Exception {
		DirContext ctx = new InitialDirContext(startAgent());
		// Set only once the context is open, so the opening bind still succeeds.
		forcedCode = "warning";
		try {
			ctx.createSubcontext(ALICE, person("Alice Adams"));
			fail();
		} catch (AttributeModificationException e) {
			// A warning on an add reports the agent's unmodified mail attribute as an unexecuted
			// ADD_ATTRIBUTE item.
			ModificationItem item = e.getUnexecutedModifications()[0];
			assertEquals(DirContext.ADD_ATTRIBUTE, item.getModificationOp());
			assertEquals("a@example.org", item.getAttribute().get());
		}
		try {
			ctx.modifyAttributes(ALICE, DirContext.ADD_ATTRIBUTE, new BasicAttributes("mail", "a@example.org"));
			fail();
		} catch (AttributeModificationException e) {
			// For a modify the same warning yields the item as REPLACE_ATTRIBUTE, whatever
			// operation the request used.
			assertEquals(DirContext.REPLACE_ATTRIBUTE, e.getUnexecutedModifications()[0].getModificationOp());
		}
		// Parallel arrays: code i must raise exceptions[i], e.g. busy gives DAMLNamingException.
		String[] codes = { "failure", "schemaViolation", "noSuchAttribute", "operationNotSupported", "busy" };
		Class[] exceptions = { DAMLGeneralFailureException.class, SchemaViolationException.class,
			NoSuchAttributeException.class, OperationNotSupportedException.class, DAMLNamingException.class };
		for (int i = 0; i < codes.length; i++) {
			forcedCode = codes[i];
			try {
				ctx.destroySubcontext(ALICE);
				fail(codes[i]);
			} catch (NamingException e) {
				// isInstance also accepts subclasses, and the message must name the code.
				assertTrue(codes[i] + " " + e, exceptions[i].isInstance(e));
				assertTrue(e.getMessage(), e.getMessage().indexOf(codes[i]) != -1);
			}
		}
	}
}
