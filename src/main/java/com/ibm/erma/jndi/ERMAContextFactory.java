/*
 * Builds an ERMAContext for each JNDI initial-context request and normally pings it before
 * returning it.
 */
package com.ibm.erma.jndi;

import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class ERMAContextFactory implements InitialContextFactory {

    public javax.naming.Context getInitialContext(java.util.Hashtable environment) throws NamingException {
        ERMAContext theContext = new ERMAContext(environment);
        String noping = (String) environment.get("Context.NO_CONNECT_PING");
        // The ping is skipped only when the key holds a string other than FALSE, in any letter
        // case; an absent key means ping.
        if (noping == null || noping.equalsIgnoreCase("FALSE")) {
            theContext.ping();
        }
        return theContext;
    }

}
