/*
 * Exercises the DSML file context through the standard InitialDirContext. open builds an
 * environment that names the factory and, optionally, the file; search runs a match-everything
 * filter from the empty name; write puts given text into a temporary file. The tests check the
 * entries returned and their order, a 250-entry file, and the exceptions raised for a missing
 * file, a directory, no file name, and unclosed XML.
 */
package com.ibm.dsml.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DSMLFileContextTest {

    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so files made by
     * write or newFile do not carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DirContext open(String fileName) throws NamingException {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.dsml.jndi.DSMLFileContextFactory");
        // Leaving the key out when fileName is null lets errorPaths open with no file name at all;
        // that open must then throw DSMLInvalidNameException.
        if (fileName != null) {
            env.put(DSMLFileContext.DSML_FILE_NAME, fileName);
        }
        return new InitialDirContext(env);
    }

    private NamingEnumeration search(String fileName) throws NamingException {
        return open(fileName).search("", "(objectclass=*)", new SearchControls());
    }

    private File write(String text) throws Exception {
        File f = tmp.newFile();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    @Test
    public void searchReturnsEveryEntry() throws Exception {
        // The context takes a file name, not a stream, so the resource URL is turned into a
        // filesystem path through its URI; new File(URI) accepts only file: URIs, so the resource
        // must sit in a directory, not a jar.
        NamingEnumeration e = search(new File(getClass().getResource("/schema.dsml").toURI()).getPath());
        SearchResult alice = (SearchResult) e.next();
        assertEquals("erAcmeUid=alice,o=acme", alice.getName());
        assertEquals("top", alice.getClassName());
        assertNull(alice.getObject());
        assertEquals("alice", alice.getAttributes().get("erAcmeUid").get());
        assertEquals("100", alice.getAttributes().get("erAcmeQuota").get());
        SearchResult bob = (SearchResult) e.next();
        assertEquals("erAcmeUid=bob,o=acme", bob.getName());
        // Bob carries a single attribute; DSMLSAXParserTest expects the same count for this entry,
        // because objectclass values are kept out of the attribute set.
        assertEquals(1, bob.getAttributes().size());
        assertFalse(e.hasMore());
    }

    /**
     * More entries than the store holds (100) all arrive, in order, and no null.
     */
    @Test
    public void searchReturnsAllOf250Entries() throws Exception {
        StringBuffer dsml = new StringBuffer("<dsml><directory-entries>");
        // Entry i gets dn uid=u<i>, so the first is uid=u0 and the last uid=u249; the read loop
        // compares each name with its own counter to check the order.
        for (int i = 0; i < 250; i++) {
            dsml.append("<entry dn=\"uid=u" + i + "\"><attr name=\"uid\"><value>u" + i + "</value></attr></entry>");
        }
        dsml.append("</directory-entries></dsml>");
        NamingEnumeration e = search(write(dsml.toString()).getPath());
        int n = 0;
        while (e.hasMore()) {
            SearchResult sr = (SearchResult) e.next();
            assertNotNull(sr);
            assertEquals("uid=u" + n, sr.getName());
            n++;
        }
        assertEquals(250, n);
    }

    @Test
    public void errorPaths() throws Exception {
        try {
            open(new File(tmp.getRoot(), "missing.dsml").getPath());
            fail();
        } catch (DSMLFileNotFoundException ex) {
        }
        try {
            // A directory path exists but is not a readable file, so the context rejects it as an
            // invalid name rather than as not found.
            open(tmp.getRoot().getPath());
            fail();
        } catch (DSMLInvalidNameException ex) {
        }
        try {
            open(null);
            fail();
        } catch (DSMLInvalidNameException ex) {
        }
        // The entry element is never closed, so the XML is malformed; open and search still
        // succeed here, and the failure shows up only when next() reads the entry.
        NamingEnumeration e = search(write("<dsml><directory-entries><entry dn=\"a\"></dsml>").getPath());
        try {
            e.next();
            fail();
        } catch (NamingException ex) {
        }
        // After the failed next(), the enumeration reports no more results instead of failing
        // again.
        assertFalse(e.hasMore());
    }
}
