package com.ibm.erma.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * JNDI InitialContextFactory that builds a RacfERMAContext.
 */
public class RacfERMAContextFactory implements InitialContextFactory {
  /*
   * Create an ERMA connection and return an ERMAContext object for RACF.  
   * Checks the "Context.NO_CONNECT_PING" JNDI environment and if it is unset
   * or set to FALSE, performs a ping operation to establish the connection.
   * Returns the new context object.
   */
  public Context getInitialContext(Hashtable environment) throws NamingException {
    RacfERMAContext ermaContext = new RacfERMAContext(environment);

    String noConnectPing = (String) environment.get("Context.NO_CONNECT_PING");
    // Any value other than "FALSE" (case ignored), including "TRUE" or an empty string, skips the
    // ping; the connection is then not set up at this point.
    if (noConnectPing == null || noConnectPing.equalsIgnoreCase("FALSE")) {
      ermaContext.ping();
    }

    return ermaContext;
  }
}
