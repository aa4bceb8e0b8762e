package com.ibm.daml.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * DAML implementation of javax.naming.spi.InitialContextFactory.  Returns an
 * instance of the DAMLContext object defined in this package.
 *
 * @see javax.naming.spi.InitialContextFactory
 * @see com.ibm.daml.jndi.DAMLContext
 */
public class DAMLContextFactory implements InitialContextFactory {

  public Context getInitialContext(Hashtable environment)
    throws NamingException {
    DAMLContext context = new DAMLContext(environment);

    //	If the caller isn't requesting that we avoid connecting
    //     at this time then attempt to bind with the server.
    String skipConnectPing = (String)environment.get("Context.NO_CONNECT_PING");
    // Binds at once unless the flag is set to anything other than FALSE, ignoring case; leaving
    // the key out also binds.
    if ((skipConnectPing == null) || (skipConnectPing.equalsIgnoreCase("FALSE")))
	context.doBindRequest();

    // When the bind is skipped, the context comes back without having contacted the server.
    return context;
  }

}
