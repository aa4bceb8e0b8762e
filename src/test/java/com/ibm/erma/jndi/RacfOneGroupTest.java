/*
 * Reseeds the host with one group, DEPT, and two users connected to it. A managed search from root
 * DEPT keeps only U1, which DEPT owns, and drops U2, which OTHER owns.
 */
package com.ibm.erma.jndi;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The managed-group search on a host with one group.
 */
public class RacfOneGroupTest {

	@BeforeClass
	public static void host() throws Exception {
		ERMAContextTest.data("GROUP DEPT; OWNER=SYS1\n"
				+ "USER U1; OWNER=DEPT; CONNECT_GROUP=DEPT\n"
				+ "USER U2; OWNER=OTHER; CONNECT_GROUP=DEPT\n");
	}

	@Test
	public void oneGroupIsFilteredToo() throws Exception {
		assertEquals("[DEPT, U1]", RacfERMAContextTest.names(RacfERMAContextTest.managed("DEPT")).toString());
	}
}
