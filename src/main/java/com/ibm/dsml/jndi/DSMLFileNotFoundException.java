/*
 * ConfigurationException subtype for a DSML file that does not exist; its message is the file
 * name.
 */
package com.ibm.dsml.jndi;

import javax.naming.ConfigurationException;

class DSMLFileNotFoundException extends ConfigurationException {	
	DSMLFileNotFoundException ( String fileName ) {
		super ( fileName );
	}
}
