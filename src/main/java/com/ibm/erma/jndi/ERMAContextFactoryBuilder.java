/*
 * Gives JNDI a new ERMAContextFactory on every call and ignores the environment here, since the
 * factory reads it later.
 */
package com.ibm.erma.jndi;

import javax.naming.spi.InitialContextFactoryBuilder;

public class ERMAContextFactoryBuilder implements InitialContextFactoryBuilder {
	public javax.naming.spi.InitialContextFactory createInitialContextFactory(
			java.util.Hashtable environment) throws javax.naming.NamingException {
		
		return new ERMAContextFactory();
		
	}
}
