/*
 * DSMLNamingException subtype for failures while reading the DSML file, optionally keeping the
 * underlying cause.
 */
package com.ibm.dsml.jndi;

class DSMLFileNamingException extends DSMLNamingException {	
	DSMLFileNamingException ( String message ) {
		super ( message );
	}
	
	DSMLFileNamingException ( String message, Throwable t ) {
		super ( message, t );
	}
}
