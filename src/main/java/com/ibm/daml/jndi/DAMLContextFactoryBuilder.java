package com.ibm.daml.jndi;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;

/**
 * DAML implementation of javax.naming.spi.InitialContextFactoryBuilder.
 * Returns an instance of DAMLContextFactory object defined in this package.
 *
 * @see javax.naming.spi.InitialContextFactoryBuilder
 * @see com.ibm.daml.jndi.DAMLContextFactory
 */
public class DAMLContextFactoryBuilder
 implements InitialContextFactoryBuilder {

  /**
   * The environment is ignored; every call builds a new factory, and the environment is read later
   * in getInitialContext.
   */
  public InitialContextFactory createInitialContextFactory(Hashtable environment)
    throws NamingException {

    return new DAMLContextFactory();
  }
}
