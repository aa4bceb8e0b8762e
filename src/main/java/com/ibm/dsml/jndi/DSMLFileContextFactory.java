package com.ibm.dsml.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Factory to produce a DSMLFileContext object.
 *
 */
public class DSMLFileContextFactory implements InitialContextFactory {
    
	public DSMLFileContextFactory() {
		super();
	}

    /**
     * Creates an initial directory context.
     *
     * @param  env  Environment for the context.
     */
    public Context getInitialContext ( Hashtable env ) throws NamingException {
        try {
            // Construction followed by test() means a missing or unreadable file fails here, when
            // the initial context is created, rather than at the first search.
            DSMLFileContext context = new DSMLFileContext ( env );
            //  Test DSML file lookup
            context.test ();
            return context;
        }
        catch ( NamingException ne ) {
            throw ne;
        }
        catch ( Exception e ) {
            throw new DSMLFileNamingException ( e.getMessage (), e );
		}
    }
}
