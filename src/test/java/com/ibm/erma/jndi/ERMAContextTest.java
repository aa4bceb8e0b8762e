/*
 * Drives both ERMA context factories through InitialDirContext, with the host seeded from a
 * temporary data file. It checks open, add, modify, delete, search, the returned-attributes option
 * and log masking. Each test loops over FACTORIES so the same job runs once per factory, and user
 * names carry the loop index so each run adds its own user. The data, ftp and search helpers are
 * reused by the other Racf tests in this package, which reseed the host through data.
 */
package com.ibm.erma.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Handler;
import com.ibm.log.Level;
import com.ibm.log.PDLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of both factories over FTP (and the opening over ESP), against the stand-in host.
 */
public class ERMAContextTest {

	/**
	 * Index 1 is the Racf factory, which prefixedPasswordIsMaskedInTheLog uses on its own.
	 */
	static final String[] FACTORIES = { "com.ibm.erma.jndi.ERMAContextFactory",
			"com.ibm.erma.jndi.RacfERMAContextFactory" };

	/** Names the file of starting groups and users; the stand-in reads it at its first connection. */
	static void data(String text) throws Exception {
		// deleteOnExit removes the file only when the JVM ends, not after the test, so the system
		// property names a readable file for the whole run.
		File file = File.createTempFile("erma", ".txt");
		file.deleteOnExit();
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
		// A system property is process-wide, so the most recent call to data decides which file
		// the erma.data property names.
		System.setProperty("erma.data", file.getPath());
	}

	static Hashtable ftp(String factory) {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
		// The FTP environment carries the full key set below; openPingsTheHost removes INBOX to
		// check that a missing key is named in the error.
		env.put("ERMAWrapper.PROTOCOL", "FTP");
		String[] keys = { "HOSTNAME", "USERNAME", "PASSWORD", "INBOX", "OUTBOX", "ENCRYPTION_TYPE",
				"ENCRYPTION_KEY", "CATEGORY", "TARGET" };
		// Each value is the lower-cased key, so USERNAME becomes "username";
		// searchReturnsUsersAndGroups relies on this when it expects OWNER to be "username".
		for (int i = 0; i < keys.length; i++) {
			env.put("ERMAWrapper." + keys[i], keys[i].toLowerCase());
		}
		return env;
	}

	/** The entries a search returns, by name (RacfERMASearch may end with a null element). */
	static Hashtable search(DirContext ctx) throws NamingException {
		// Results are keyed by name, so a later result with the same name replaces an earlier one;
		// callers look up entries by bare names such as STAFF or ADD0.
		Hashtable found = new Hashtable();
		NamingEnumeration e = ctx.search("o=example", "(erUid=*)", new SearchControls());
		while (e.hasMore()) {
			SearchResult r = (SearchResult) e.next();
			if (r != null) {
				found.put(r.getName(), r.getAttributes());
			}
		}
		return found;
	}

	@BeforeClass
	public static void host() throws Exception {
		// Seeds one group, STAFF, owned by SYS1, so every search has a known group alongside the
		// users the tests add.
		data("GROUP STAFF; OWNER=SYS1\n");
	}

	@Test
	public void openPingsTheHost() throws Exception {
		for (int i = 0; i < FACTORIES.length; i++) {
			new InitialDirContext(ftp(FACTORIES[i])).close();
			Hashtable esp = new Hashtable();
			esp.put(Context.INITIAL_CONTEXT_FACTORY, FACTORIES[i]);
			// The ESP environment gives only a protocol and a host name, with no inbox or
			// credentials, and it must still open and close.
			esp.put("ERMAWrapper.PROTOCOL", "ESP");
			esp.put("ERMAWrapper.HOSTNAME", "racf.example.com");
			new InitialDirContext(esp).close();

			Hashtable env = ftp(FACTORIES[i]);
			// Without INBOX, the open must throw ErmaCommunicationException with a message that
			// names the missing key.
			env.remove("ERMAWrapper.INBOX");
			try {
				new InitialDirContext(env);
				fail("opened without INBOX");
			} catch (ErmaCommunicationException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("ERMAWrapper.INBOX"));
			}
		}
	}

	@Test
	public void addUser() throws Exception {
		for (int i = 0; i < FACTORIES.length; i++) {
			DirContext ctx = new InitialDirContext(ftp(FACTORIES[i]));
			// The dn holds the loop index, for example erUid=ADD0 for the first factory and
			// erUid=ADD1 for the second; search then returns the bare value ADD0 as the name.
			String dn = "erUid=ADD" + i + ",o=example";
			ctx.createSubcontext(dn, new BasicAttributes("NAME", "ANN DOE"));
			assertEquals("ANN DOE", ((Attributes) search(ctx).get("ADD" + i)).get("NAME").get());
			try {
				// A second add of the same dn must fail with an "already defined" message.
				ctx.createSubcontext(dn, new BasicAttributes("NAME", "ANN DOE"));
				fail("added twice");
			} catch (NamingException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("already defined"));
			}
		}
	}

	@Test
	public void modifyAndDeleteUser() throws Exception {
		for (int i = 0; i < FACTORIES.length; i++) {
			DirContext ctx = new InitialDirContext(ftp(FACTORIES[i]));
			String dn = "erUid=MOD" + i + ",o=example";
			ctx.createSubcontext(dn, new BasicAttributes("NAME", "ANN DOE"));
			ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("NAME", "ANN ROE"));
			// Both items apply in one call: INSTDATA is added, and NAME, which the replace above
			// set to ANN ROE, is removed. The search therefore sees INSTDATA and no NAME.
			ctx.modifyAttributes(dn, new ModificationItem[] {
					new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("INSTDATA", "ROOM 12")),
					new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("NAME")) });
			Attributes user = (Attributes) search(ctx).get("MOD" + i);
			assertEquals("ROOM 12", user.get("INSTDATA").get());
			assertEquals(null, user.get("NAME"));

			// After the delete, the user is gone from search, and a later modify fails with "not
			// defined".
			ctx.destroySubcontext(dn);
			assertFalse(search(ctx).containsKey("MOD" + i));
			try {
				ctx.modifyAttributes(dn, DirContext.ADD_ATTRIBUTE, new BasicAttributes("NAME", "X"));
				fail("modified a deleted user");
			} catch (NamingException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("not defined"));
			}
		}
	}

	@Test
	public void searchReturnsUsersAndGroups() throws Exception {
		for (int i = 0; i < FACTORIES.length; i++) {
			DirContext ctx = new InitialDirContext(ftp(FACTORIES[i]));
			ctx.createSubcontext("erUid=FIND" + i + ",o=example", new BasicAttributes("NAME", "ANN DOE"));
			Hashtable found = search(ctx);
			// Groups and users are told apart only by their objectclass value, GROUP or USER.
			assertEquals("GROUP", ((Attributes) found.get("STAFF")).get("objectclass").get());
			// The OWNER expected below is "username" because ftp sets ERMAWrapper.USERNAME to its
			// lower-cased key.
			Attributes user = (Attributes) found.get("FIND" + i);
			assertEquals("USER", user.get("objectclass").get());
			// the adding user owns it
			assertEquals("username", user.get("OWNER").get());
		}
	}

	@Test
	public void prefixedPasswordIsMaskedInTheLog() throws Exception {
		// The anonymous Handler subclass sets its out stream to this buffer in an instance
		// initializer, so everything the handler prints lands here.
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		PDLogger trace = Logger.getInstance().getLogger(Level.DEBUG_MID, "com.ibm.erma.jndi");
		trace.addLogEventListener(new Handler() {
			{
				out = new PrintStream(log, true);
			}
		});
		// DEBUG_MID lets the environment dump reach the handler; the finally block puts the level
		// back to ERROR so later tests do not log at debug.
		trace.setLevel(Level.DEBUG_MID);
		try {
			// the RACF context logs its environment when it is made; no ping, so no native log
			Hashtable env = ftp(FACTORIES[1]);
			env.remove("ERMAWrapper.PASSWORD");
			// The password goes under a key prefixed with the context class name instead of the
			// plain key; the log must show that prefixed key with a masked value and never the
			// value itself.
			env.put("com.ibm.erma.jndi.RacfERMAContext.ERMAWrapper.PASSWORD", "s3cret");
			env.put("Context.NO_CONNECT_PING", "TRUE");
			new InitialDirContext(env).close();
		} finally {
			trace.setLevel(Level.ERROR);
		}
		assertTrue(log.toString(), log.toString().contains("RacfERMAContext.ERMAWrapper.PASSWORD   Value:******"));
		assertFalse(log.toString(), log.toString().contains("s3cret"));
	}

	@Test
	public void addReturnsAddedAttributes() throws Exception {
		for (int i = 0; i < FACTORIES.length; i++) {
			Hashtable env = ftp(FACTORIES[i]);
			// With this flag, createSubcontext returns a context for the new entry, whose
			// attributes hold the given NAME and also o=example taken from the dn.
			env.put("ERMAWrapper.PROTOCOL_RETURN_ADDED_ATTRIBUTES", "true");
			DirContext ctx = new InitialDirContext(env);
			DirContext added = ctx.createSubcontext("erUid=RET" + i + ",o=example",
					new BasicAttributes("NAME", "ANN DOE"));
			Attributes attrs = added.getAttributes("");
			assertEquals("ANN DOE", attrs.get("NAME").get());
			assertEquals("example", attrs.get("o").get());
		}
	}
}
