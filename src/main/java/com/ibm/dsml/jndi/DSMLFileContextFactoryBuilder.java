package com.ibm.dsml.jndi;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;

/**
 * Builder that supplies DSMLFileContextFactory instances.
 */
public class DSMLFileContextFactoryBuilder implements InitialContextFactoryBuilder {
    
	public DSMLFileContextFactoryBuilder() {
		super();
	}

    /**
     * Creates an initial context factory.
     *
     * @param  env  Environment for the context.
     */
    public InitialContextFactory createInitialContextFactory (Hashtable env) throws NamingException {
        // env is ignored. A new factory is returned on every call, and the environment is applied
        // later in getInitialContext.
        return new DSMLFileContextFactory();
    }
}
