/*
 * Tests the Racf factory on a host seeded with a tree of groups, where GROUP_SUBGROUP_NAME lists a
 * child and OWNER names the owner. managed builds an FTP environment that limits search to groups
 * under the given comma-separated roots, and names returns the sorted result names so an assertion
 * compares one string. The tests cover connect XML as written and read back, its added and renamed
 * elements, removal by group name, failure for an unknown group, and which groups and users the
 * managed walk includes.
 */
package com.ibm.erma.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import java.util.TreeSet;

import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RACF connects written as CONNECT_ENTRY XML, and the search limited to managed groups.
 */
public class RacfERMAContextTest {

	static final String RACF = "com.ibm.erma.jndi.RacfERMAContextFactory";

	@BeforeClass
	public static void host() throws Exception {
		// Tree: SYS1 over DEPT and OTHER, DEPT over DEPT1 and DEPT2, DEPT1 over DEPT11, DEPT2 over
		// DEPT21. U1 is owned by and connected to DEPT11, U2 is owned by DEPT2 and connected to
		// DEPT1, and U3 is owned by and connected to OTHER.
		ERMAContextTest.data("GROUP SYS1; GROUP_SUBGROUP_NAME=DEPT; GROUP_SUBGROUP_NAME=OTHER\n"
				+ "GROUP DEPT; OWNER=SYS1; GROUP_SUBGROUP_NAME=DEPT1; GROUP_SUBGROUP_NAME=DEPT2\n"
				+ "GROUP DEPT1; OWNER=DEPT; GROUP_SUBGROUP_NAME=DEPT11\n"
				+ "GROUP DEPT11; OWNER=DEPT1\n"
				+ "# owned from outside its parent: DEPT2 and all below it are not managed\n"
				+ "GROUP DEPT2; OWNER=SYS1; GROUP_SUBGROUP_NAME=DEPT21\n"
				+ "GROUP DEPT21; OWNER=DEPT2\n"
				+ "GROUP OTHER; OWNER=SYS1\n"
				+ "USER U1; OWNER=DEPT11; CONNECT_GROUP=DEPT11\n"
				+ "USER U2; OWNER=DEPT2; CONNECT_GROUP=DEPT1\n"
				+ "USER U3; OWNER=OTHER; CONNECT_GROUP=OTHER\n");
	}

	static Hashtable managed(String roots) {
		Hashtable env = ERMAContextTest.ftp(RACF);
		env.put("ERMAWrapper.RACF_GROUP_MANAGED", roots);
		return env;
	}

	static TreeSet names(Hashtable env) throws Exception {
		// TreeSet sorts the names, so the expected strings in the tests are in alphabetical order.
		return new TreeSet(ERMAContextTest.search(new InitialDirContext(env)).keySet());
	}

	@Test
	public void connectEntryConnectsToTheGroup() throws Exception {
		DirContext ctx = new InitialDirContext(managed("DEPT"));
		Attributes attrs = new BasicAttributes("OWNER", "DEPT1");
		attrs.put("CONNECT_ENTRY",
				"<CONNECT_ENTRY name=\"DEPT1\"><UACC>READ</UACC><SPECIAL>TRUE</SPECIAL></CONNECT_ENTRY>");
		ctx.createSubcontext("erUid=JSMITH,o=example", attrs);

		Hashtable found = ERMAContextTest.search(ctx);
		// JSMITH, owned by the managed group DEPT1, is included; SYS1, OTHER, DEPT2, DEPT21, U2
		// and U3 stay out under root DEPT.
		assertEquals("[DEPT, DEPT1, DEPT11, JSMITH, U1]", new TreeSet(found.keySet()).toString());
		// Read back, the elements are sorted by name and a REVOKED FALSE element is added, though
		// only UACC and SPECIAL were written.
		assertEquals("<CONNECT_ENTRY name=\"DEPT1\"><REVOKED>FALSE</REVOKED><SPECIAL>TRUE</SPECIAL>"
				+ "<UACC>READ</UACC></CONNECT_ENTRY>",
				((Attributes) found.get("JSMITH")).get("CONNECT_ENTRY").get());
		ctx.destroySubcontext("erUid=JSMITH,o=example");
	}

	@Test
	public void connectEntryExpansion() throws Exception {
		DirContext ctx = new InitialDirContext(ERMAContextTest.ftp(RACF));
		String dn = "erUid=CUSER,o=example";
		// AUDIT is AUDITOR, FALSE flags are NOxxx, DATE is read only, a lone revoke date starts resumed
		BasicAttribute connects = new BasicAttribute("CONNECT_ENTRY",
				"<CONNECT_ENTRY name=\"DEPT2\"><UACC>CONTROL</UACC><AUDIT>TRUE</AUDIT><SPECIAL>FALSE</SPECIAL>"
						+ "<DATE>01/01/20</DATE><REVOKE_DATE>03/15/24</REVOKE_DATE></CONNECT_ENTRY>");
		connects.add("<CONNECT_ENTRY name=\"OTHER\"><REVOKED>TRUE</REVOKED></CONNECT_ENTRY>");
		ctx.createSubcontext(dn, attrs(connects));

		// Expected: AUDIT comes back as AUDITOR, DATE is dropped, REVOKED FALSE sits next to the
		// lone REVOKE_DATE, and the elements are sorted by name; the OTHER connect returns
		// unchanged.
		BasicAttribute expected = new BasicAttribute("CONNECT_ENTRY",
				"<CONNECT_ENTRY name=\"DEPT2\"><AUDITOR>TRUE</AUDITOR><REVOKED>FALSE</REVOKED>"
						+ "<REVOKE_DATE>03/15/24</REVOKE_DATE><SPECIAL>FALSE</SPECIAL><UACC>CONTROL</UACC></CONNECT_ENTRY>");
		expected.add("<CONNECT_ENTRY name=\"OTHER\"><REVOKED>TRUE</REVOKED></CONNECT_ENTRY>");
		// Both attributes are unordered BasicAttributes, so equality compares their ids and value
		// sets regardless of the order the values came in.
		assertEquals(expected, ((Attributes) ERMAContextTest.search(ctx).get("CUSER")).get("CONNECT_ENTRY"));

		// removing a connect needs only its group
		ctx.modifyAttributes(dn, DirContext.REMOVE_ATTRIBUTE,
				attrs(new BasicAttribute("CONNECT_ENTRY", "<CONNECT_ENTRY name=\"OTHER\"/>")));
		// Removing OTHER leaves only the DEPT2 connect.
		assertEquals(1, ((Attributes) ERMAContextTest.search(ctx).get("CUSER")).get("CONNECT_ENTRY").size());

		try {
			ctx.modifyAttributes(dn, DirContext.ADD_ATTRIBUTE,
					attrs(new BasicAttribute("CONNECT_ENTRY", "<CONNECT_ENTRY name=\"NOGROUP\"/>")));
			fail("connected to a group that does not exist");
		} catch (AttributeModificationException e) {
			// An unknown group fails with an AttributeModificationException whose first unexecuted
			// item is keyed CONNECT_GROUP, not CONNECT_ENTRY.
			assertEquals("CONNECT_GROUP", e.getUnexecutedModifications()[0].getAttribute().getID());
		}
	}

	static Attributes attrs(BasicAttribute attr) {
		Attributes attrs = new BasicAttributes();
		attrs.put(attr);
		return attrs;
	}

	@Test
	public void managedGroupWalk() throws Exception {
		// a group is managed below a root while each owner is its parent; users by owner
		assertEquals("[DEPT, DEPT1, DEPT11, U1]", names(managed("DEPT")).toString());
		// Adding OTHER as a second root brings in OTHER itself and U3, which OTHER owns.
		assertEquals("[DEPT, DEPT1, DEPT11, OTHER, U1, U3]", names(managed("DEPT,OTHER")).toString());
		// or, when owners do not decide, users by connect
		Hashtable env = managed("DEPT");
		// U2 is connected to DEPT1, so it joins even though its owner DEPT2 is not managed.
		env.put("ERMAWrapper.RACF_OWNER_MANAGED", "false");
		assertEquals("[DEPT, DEPT1, DEPT11, U1, U2]", names(env).toString());
	}
}
